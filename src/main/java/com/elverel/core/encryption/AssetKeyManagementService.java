/*
 * Checks and maintains the asset key metadata stored in the database against the key store.
 * validateAssetKeys decrypts each in-use key's stored test string and reports the keys that fail.
 * The save and set-current operations first validate the key in the key store, then check whether
 * its id already exists before persisting it or moving the current-key marker, all in one
 * transaction that rolls back on any exception.
 */
package com.elverel.core.encryption;

import com.elverel.domain.user.auth.EncryptedAttribute;
import com.elverel.domain.user.auth.UnencryptedAttribute;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AssetKeyManagementService {

    private IAssetKeyMetaDataDao m_assetKeyDao;

    private EncryptedAttributesService m_encryptedAttributeService;

    @Autowired
    public AssetKeyManagementService(
            EncryptedAttributesService encryptedAttributeService, IAssetKeyMetaDataDao assetKeyDao) {
        m_encryptedAttributeService = encryptedAttributeService;
        m_assetKeyDao = assetKeyDao;
    }

    /**
     * Returns the keys that fail, not just their ids; an empty list means every in-use key
     * decrypted its test string correctly.
     */
    public List<AssetKeyMetaData> validateAssetKeys() {
        List<AssetKeyMetaData> metaDataList = m_assetKeyDao.getAllInUseKeys();
        List<AssetKeyMetaData> invalidKeyIds = new LinkedList<>();
        for (AssetKeyMetaData keyData : metaDataList) {
            // The key id doubles as the attribute's key reference, so decryption uses exactly the
            // key under test.
            EncryptedAttribute encryptedAttribute = new EncryptedAttribute(keyData.getId(), keyData.getTestString());
            try {
                UnencryptedAttribute decryptedAttribute = m_encryptedAttributeService.decryptAttribute(encryptedAttribute);
                // A key passes only if its test string decrypts to exactly "Hello World!"; any
                // other text or any exception marks it invalid.
                if (!"Hello World!".equals(decryptedAttribute.getPlainText())) {
                    // report id of any key that doesn't decrypt or if it decrypts to the wrong value.
                    invalidKeyIds.add(keyData);
                }
            } catch (Exception e) {
                // If exception is thrown, try the next one.
                invalidKeyIds.add(keyData);
            }
        }
        return invalidKeyIds;
    }

    /**
     * rollbackFor Exception also rolls back on the checked IOException and AssetKeyStoreException,
     * so persist and setAsCurrentKey either both apply or neither does.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void saveAssetKeyMetadata(final AssetKeyMetaData assetKeyMetaData) throws IOException, AssetKeyStoreException {
        m_encryptedAttributeService.validateAssetKeyInKeyStore(assetKeyMetaData);
        // Only a new id is accepted; an id already in the database stops the save before anything
        // is written.
        if (!doesAssetKeyExist(assetKeyMetaData.getId())) {
            m_assetKeyDao.persist(assetKeyMetaData);
            // The new key becomes current right away by repointing the single marker row.
            m_assetKeyDao.setAsCurrentKey(assetKeyMetaData);

        } else {
            throw new RuntimeException("The asset key file and the database are inconsistent" +
                    "fix the inconsistencies and try again");
        }
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void setCurrentAssetKeyMarker(final AssetKeyMetaData assetKeyMetaData) throws IOException, AssetKeyStoreException {
        m_encryptedAttributeService.validateAssetKeyInKeyStore(assetKeyMetaData);
        if (doesAssetKeyExist(assetKeyMetaData.getId())) {
            // Requires an existing metadata row, the reverse of the check in saveAssetKeyMetadata.
            m_assetKeyDao.setAsCurrentKey(assetKeyMetaData);
        } else {
            throw new RuntimeException("The asset key metadata was not found in the database.");
        }
    }

    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public boolean doesAssetKeyExist(int assetKeyId) throws IOException {
        // Existence is tested by whether findById returns a non-null row for the id.
        return this.m_assetKeyDao.findById(assetKeyId) != null;
    }

}
