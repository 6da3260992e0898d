package com.elverel.core.encryption;

import com.elverel.core.util.EncodingUtils;
import com.elverel.domain.user.auth.EncryptedAttribute;
import com.elverel.domain.user.auth.UnencryptedAttribute;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AssetKeyManagementService {
    private IAssetKeyMetaDataDao m_assetKeyDao;
    private EncryptedAttributesService m_encryptedAttributeService;

    @Autowired
    public AssetKeyManagementService(EncryptedAttributesService encryptedAttributeService, IAssetKeyMetaDataDao assetKeyDao) {
        m_encryptedAttributeService = encryptedAttributeService;
        m_assetKeyDao = assetKeyDao;
    }

    /**
     * Checks the status of asset keys returning a list of invalidated keys, or an empty list if all keys are valid
     * @return List a list of asset key metadata objects
     */
    public List<AssetKeyMetaData> validateAssetKeys() {
        // Only keys referenced by a user, datasource, managed keychain or workbook are checked. If
        // no key is in use, the result is an empty list.
        List<AssetKeyMetaData> metaDataList = m_assetKeyDao.getAllInUseKeys();
        List<AssetKeyMetaData> invalidKeyIds = new LinkedList<AssetKeyMetaData>();
        for (AssetKeyMetaData keyData : metaDataList) {
            EncryptedAttribute encryptedAttribute = new EncryptedAttribute(keyData.getId(), keyData.getTestString());
            try {
                UnencryptedAttribute attribute = m_encryptedAttributeService.decryptAttribute(encryptedAttribute);
                // A key is valid only if its stored test string decrypts to exactly "Hello
                // World!". Case and whitespace must match.
                if (!"Hello World!".equals(attribute.getPlainText())) {
                    invalidKeyIds.add(keyData);
                }
            }
            catch (Exception e) {
                // Any exception from decryption marks this key invalid instead of ending the loop,
                // so one bad key does not hide the others.
                invalidKeyIds.add(keyData);
            }
        }
        return invalidKeyIds;
    }

    /**
     * Resolves a passphrase against the given assetKey metadata, then adds it to the set of asset keys
     * @param assetKey
     *            The metadata of the key to resolve
     * @param passPhrase
     *            The passphrase, identical to the one used in creation of the given keyMetaData
     * @return boolean indicating if the insertion of the asset key into the file was successful
     */
    public boolean resolve(AssetKeyMetaData assetKey, String passPhrase){
            return m_encryptedAttributeService.insertAssetKeyIntoFile(assetKey, passPhrase);
    }

    public void addAssetKeyIntoFileFromFile(String pathOfFileContainingPassphrase) throws IOException {
            byte[] encoded = Files.readAllBytes(Paths.get(pathOfFileContainingPassphrase));
            // The whole file is decoded with the platform default charset and nothing is trimmed,
            // so a trailing newline becomes part of the passphrase.
            String passPhrase = Charset.defaultCharset().decode(ByteBuffer.wrap(encoded)).toString();
            addAssetKeyIntoFile(passPhrase);
    }

    /**
     * Adds a passphrase to the set of asset keys, saving meta data into database
     * @param passPhrase the passphrase the new asset key is created from
     * @throws IOException declared for callers working with the asset key file
     */
    @Transactional
    public void addAssetKeyIntoFile(String passPhrase) throws IOException {
            addAssetKeyIntoFileBody(this, passPhrase);
    }

    // body of addAssetKeyIntoFile, run inside the transaction
    static final void addAssetKeyIntoFileBody(AssetKeyManagementService service, String passPhrase) {
            // The key is added to the file first. The id it comes back with is the one checked
            // against and stored in the database.
            AssetKeyMetaData assetKeyMetaData = service.m_encryptedAttributeService.addAssetKeyIntoFile(passPhrase);
            // the id assigned from the file must not already exist in the database
            if (service.m_assetKeyDao.findById(assetKeyMetaData.getId()) == null) {
                // Persisted before being marked current, so the marker update refers to a row
                // already written in this transaction.
                service.m_assetKeyDao.persist(assetKeyMetaData);
                service.m_assetKeyDao.setAsCurrentKey(assetKeyMetaData);
            }
            else {
                throw new RuntimeException("The asset key file and the database are inconsistent, run the validateoption, fix the inconsistancies and try again");
            }
    }

    /**
     * Generates a suggestion of a secure passphrase to be used when encrypting asset keys
     * @return String suggestion
     */
    public String suggestPassphrase(int len){
            // Base64 gives 4 characters for every 3 bytes, so len bytes always yield at least len
            // characters. For example, 12 bytes give 16 characters, cut to 12. A len of 0 returns
            // an empty string, and a negative len throws when the array is created.
            SecureRandom random = new SecureRandom();
            byte[] bytes = new byte[len];
            random.nextBytes(bytes);
            return new String(EncodingUtils.base64Encode(bytes)).substring(0, len);
    }


}
