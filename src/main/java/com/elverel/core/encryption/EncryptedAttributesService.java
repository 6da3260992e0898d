package com.elverel.core.encryption;

import com.google.common.annotations.VisibleForTesting;
import com.tableau.core.config.IAppConfig;
import com.elverel.core.encryption.EncryptionAlgorithmSelector.Algorithm;
import com.elverel.domain.content.IEncryptionProperty;
import com.elverel.domain.user.auth.EncryptedAttribute;
import com.elverel.domain.user.auth.UnencryptedAttribute;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.util.List;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.binary.StringUtils;
import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service that encrypts and decrypts stored attributes with AES asset keys, falling back to the
 * legacy algorithm under key id 0.
 */
@Service
/*
 * A service to encrypt/decrypt attributes that are stored in the database
 * We will encrypt and decrypt via AEG.  Some data may already have been encrypted, using a previous
 * algorithm of RSA.  We'll retain the ability to decrypt that type of data.
 */
public class EncryptedAttributesService implements IEncryptedAttributesService
{
    /**
     * Every new non-legacy encryption uses this algorithm. A key's stored algorithm name is used
     * only when decrypting or validating.
     */
    public final static Algorithm CURRENT_ENCRYPTION_ALG = Algorithm.AES_CBC_P5;
    /**
     * Round-tripped by validateAssetKeyInKeyStore; the key passes only if decryption returns
     * exactly this text.
     */
    public static final String TEST_STRING = "Hello World!";

    public static final String IAPP_PROPERTY_NAME_FOR_FILE = "vizqlserver.encryption_asset_key_file";

    private Logger m_logger = LoggerFactory.getLogger(getClass());

    private final IEncryptionProvider m_encryptionProvider;
    private IAssetKeyMetaDataDao m_assetKeyDao;

    /**
     * Id 0 marks data encrypted with the legacy algorithm. On decrypt, a null id is treated the
     * same way.
     */
    public static final int LEGACY_ASSET_KEY_ID = 0;
    public static final AssetKeyMetaData LEGACY_ASSET_KEY_META_DATA = new AssetKeyMetaData(LEGACY_ASSET_KEY_ID,
            Algorithm.LEGACY_ENC, "L9AnEScoPcfNSz6gqt7xXw==", "none");

    @VisibleForTesting
    IAppConfig m_app;

    @VisibleForTesting
    IAssetKeyStore m_assetKeyStore;

    @VisibleForTesting
    EncryptionAlgorithmSelector m_algorithmSelector;


    /**
     * Initialize.
     * @param algorithmFactory
     * @param assetKeyDao
     * @param app
     * @param encryptionProvider
     */
    @Autowired
    public EncryptedAttributesService(EncryptionAlgorithmSelector algorithmFactory,
                                      IAssetKeyMetaDataDao assetKeyDao,
                                      IAppConfig app,
                                      IEncryptionProvider encryptionProvider)
    {
        m_algorithmSelector = algorithmFactory;
        m_assetKeyDao = assetKeyDao;
        m_app = app;
        m_encryptionProvider = encryptionProvider;
        // The key store is chosen from the app config once, at construction.
        m_assetKeyStore = AssetKeyStoreFactory.getAssetKeyStore(m_app);
    }


    @Override
    public void reInitializeSymmetricEncryptionParameters()
    {
        // No-op by default; subclasses may override
    }

    @Override
    public List<AssetKeyMetaData> getAllInUseKeys()
    {
        return m_assetKeyDao.getAllInUseKeys();
    }

    /**
     * Decrypt an EncryptedAttribute and return that data, as well as the asset key with which the passwords were
     * encrypted, in a wrapping UnencryptedAttribute object.  If the assetKeyID field is null or the legacy id,
     * the data will be decrypted with the legacy algorithm.
     *
     * @param encryptedAttribute
     *            attribute to decrypt
     * @return Unencrypted attribute
     */
    @Override
    public UnencryptedAttribute decryptAttribute(EncryptedAttribute encryptedAttribute)
    {
        // Null input, null text and empty text all yield an attribute with neither key id nor
        // text, the same result as a failed decrypt.
        if (encryptedAttribute == null
                || encryptedAttribute.getEncryptedText() == null
                || encryptedAttribute.getEncryptedText().isEmpty())
        {
            return new UnencryptedAttribute(null, null);
        }

        try
        {
            AssetKey finalAssetKey = null;
            Integer assetKeyID = encryptedAttribute.getAssetKeyId();

            // The null check comes first because the comparison unboxes assetKeyID.
            if (assetKeyID != null && assetKeyID != LEGACY_ASSET_KEY_ID)
            {
                // The database row supplies the algorithm name, while the key bytes come from the
                // key store; both must exist for a non-legacy id.
                AssetKeyMetaData result = m_assetKeyDao.getAssetKey(assetKeyID);

                if (null == result)
                {
                    m_logger.error("Unable to decrypt keychain, asset key not found in database: " +
                            assetKeyID + "  " + m_assetKeyDao.getClass().toString() + "  " +
                            m_app.getString(IAPP_PROPERTY_NAME_FOR_FILE) + getCurrentKeyID());
                    throw new RuntimeException("Unable to decrypt keychain, asset key not found in database");
                }

                try
                {
                    byte[] assetKeyBytes = m_assetKeyStore.getKey(encryptedAttribute.getAssetKeyId());
                    finalAssetKey = new AssetKey(assetKeyBytes, result.getAlgorithmName(), assetKeyID);
                }
                catch (Exception e)
                {
                    throw new RuntimeException("problem finding asset key in file: " +
                            m_app.getString(IAPP_PROPERTY_NAME_FOR_FILE), e);
                }
            }
            else
            {
                // The incoming id, null or 0, is kept, so the result carries back whatever id the
                // attribute had.
                finalAssetKey = new AssetKey(LegacyAlgorithm.LEGACY_IV,
                        Algorithm.LEGACY_ENC, assetKeyID);
            }

            UnencryptedAttributeMetaData unencryptedMetaData = m_algorithmSelector.decrypt(
                    new EncryptedAttributeMetaData(encryptedAttribute.getEncryptedText(), finalAssetKey));

            return new UnencryptedAttribute(unencryptedMetaData.getAssetKey().getAssetKeyId(), unencryptedMetaData.getPlainText());

        }
        catch (Exception e)
        {
            // Every failure, including a missing key, is logged and swallowed. Callers get an
            // empty attribute and must check hasValue, as reencryptKeychainList does.
            m_logger.error("failure to decrypt keychain - returning null keychain: " + e, e);

            return new UnencryptedAttribute(null, null);
        }
    }

    /**
     * Encrypt the given attribute, and return it in a wrapping EncryptedAttribute object so that the assetKeyId
     * will be stored along with it
     *
     * @param attributeValue
     * @return EncryptedAttribute
     */
    @Override
    public EncryptedAttribute encryptAttribute(String attributeValue)
    {
        return encryptAttribute(attributeValue, null);
    }

    /**
     * Encrypt an attribute, but optionally using a specific asset key.  Falls back to the legacy encryption
     * method, should something go wrong.
     *
     * @param attributeValue
     *              attribute value to encrypt
     * @param assetKeyId
     *              identifier of the asset key to use to encrypt the data, or null to use the current asset key
     * @return encrypted result of the given attribute and asset key if non-null
     */
    private EncryptedAttribute encryptAttribute(String attributeValue, Integer assetKeyId)
    {
        // Null and empty input both give a null id and null text, which decryptAttribute maps back
        // to its empty result.
        if (attributeValue == null || attributeValue.isEmpty())
        {
            return new EncryptedAttribute(null, null);
        }

        EncryptedAttributeMetaData result = null;
        AssetKey currentAssetKey = null;

        try
        {
                // A null id means the current key from the database. If no current key is marked,
                // getCurrentKeyID throws and encryption falls back to the legacy path below.
                Integer currentKeyID = assetKeyId == null ? getCurrentKeyID() : assetKeyId;

            // For key id 0, result stays null and the legacy encryption below is used.
            if (currentKeyID != LEGACY_ASSET_KEY_ID)
            {
                currentAssetKey = new AssetKey(m_assetKeyStore.getKey(currentKeyID), CURRENT_ENCRYPTION_ALG,
                        currentKeyID);
                // Encrypts with CURRENT_ENCRYPTION_ALG whatever algorithm name is recorded for
                // that key.
                result = m_algorithmSelector.encrypt(new UnencryptedAttributeMetaData(attributeValue, currentAssetKey));
            }
        }
        catch (Exception e)
        {
            // Failures are logged, not rethrown; the value is still encrypted, but under legacy
            // key id 0.
            if (m_logger.isErrorEnabled())
                m_logger.error("Encryption using  non-legacy process failed", e);
        }

        // The legacy encrypt is not wrapped in a try, so an exception here reaches the caller.
        if (result == null)
        {
            currentAssetKey = new AssetKey(LegacyAlgorithm.LEGACY_IV,
                    Algorithm.LEGACY_ENC, LEGACY_ASSET_KEY_ID);
            result = m_algorithmSelector.encrypt(new UnencryptedAttributeMetaData(attributeValue, currentAssetKey));
        }

        // The caller must store the returned key id with the text, because decryptAttribute uses
        // it to choose the key and algorithm.
        return new EncryptedAttribute(result.getAssetKey().getAssetKeyId(), result.getEncryptedText());
    }



    /**
     * Retrieves the current asset key id from the database.
     *
     * @return the current key id
     */
    @Override
    public Integer getCurrentKeyID()
    {
        AssetKeyMetaData assetKeyCurrentKey = m_assetKeyDao.getCurrentKey();

        // A null here means no "current_key" marker row points at an existing key.
        if (assetKeyCurrentKey == null)
        {
            throw new RuntimeException("no current asset key is established in the database");
        }

        return assetKeyCurrentKey.getId();
    }

    @Override
    public void validateAssetKeyInKeyStore(AssetKeyMetaData assetKeyMetaData) throws AssetKeyStoreException
    {
        // Proves the key works by an encrypt/decrypt round trip. Only a text mismatch throws
        // AssetKeyStoreException; key store and cipher errors propagate as they are thrown.
        int assetKeyId = assetKeyMetaData.getId();

        AssetKey assetKey = null;
        if (assetKeyId == LEGACY_ASSET_KEY_ID)
        {
            assetKey = new AssetKey(LegacyAlgorithm.LEGACY_IV,
                    Algorithm.LEGACY_ENC, LEGACY_ASSET_KEY_ID);
        }
        else
        {
            byte[] assetKeyBytes = m_assetKeyStore.getKey(assetKeyId);
            assetKey = new AssetKey(assetKeyBytes, assetKeyMetaData.getAlgorithmName(), assetKeyId);
        }

        EncryptedAttributeMetaData encryptedMetaData = m_algorithmSelector.encrypt(new UnencryptedAttributeMetaData(TEST_STRING,
                assetKey));
        UnencryptedAttributeMetaData decryptedMetaData = m_algorithmSelector.decrypt(new EncryptedAttributeMetaData(
                encryptedMetaData.getEncryptedText(), assetKey));

        if (!TEST_STRING.equals(decryptedMetaData.getPlainText()))
            throw new AssetKeyStoreException("Asset key is invalid, encryption string mismatch found.");
    }

    /**
     * Decrypt an entire keychain, which will perform a full decrypt of an encrypted, legacy keychain blob.
     */
    @Override
    public String decryptKeychain(String modulus, String exponent, String keychainKey, String encryptedKeychain)
            throws Exception
    {
        // first we'll decrypt the keychainKey to get our symmetric key
        String symmetricKey = decryptRsaValue(new BigInteger(modulus), new BigInteger(exponent), keychainKey);

        // now we can decrypt the keychain
        return m_encryptionProvider.decryptSymmetric(symmetricKey, encryptedKeychain);
    }

    @Override
    public String encryptSymmetric(byte[] symmetricKey, String plainText) throws Exception
    {
        return m_encryptionProvider.encryptSymmetric(m_encryptionProvider.createSymmetricKey(
                IEncryptionProvider.SymmetricEncryptionAlgorithm.DES, symmetricKey), plainText);
    }

    @Override
    public String decryptSymmetric(byte[] symmetricKey, String encryptedText) throws Exception
    {
        return m_encryptionProvider.decryptSymmetric(m_encryptionProvider.createSymmetricKey(
                IEncryptionProvider.SymmetricEncryptionAlgorithm.DES, symmetricKey), encryptedText);
    }

    @Override
    public String decryptRsaValue(BigInteger n, BigInteger d, String crypted) throws Exception
    {
        if (crypted == null) return null;

        // generate a pair of keys using the modulus and private/public exponent
        RSAPrivateKeySpec privKey = new RSAPrivateKeySpec(n, d);

        // BigInteger(String) parses decimal, so the modulus and exponent must be decimal strings.
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey pKey = keyFactory.generatePrivate(privKey);

        return decryptRsaValue(pKey, crypted);
    }

    @Override
    public String decryptRsaValue(PrivateKey privateKey, String crypted) throws Exception
    {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);

        // The ciphertext is read as hex, and the decrypted bytes are read as UTF-8.
        byte[] decryptedValueBytes = cipher.doFinal(EncryptionProvider.encryptedHex2Bytes(crypted));
        return StringUtils.newStringUtf8(decryptedValueBytes);
    }

    /**
     * Decrypt a hex-encoded RSA-encrypted value using the modulus and exponent of the given private key.
     * @param privateKey
     * @param crypted
     * @return the decrypted value, or null if crypted is null
     * @throws Exception
     */
    @Override
    public String decryptRsaValue(com.elverel.domain.user.auth.PrivateKey privateKey, String crypted) throws Exception
    {
        if (crypted == null) return null;

        // The stored modulus and exponent are parsed as decimal strings.
        BigInteger mod = new BigInteger(privateKey.getPrivateKeyMod());
        BigInteger exp = new BigInteger(privateKey.getPrivateKeyExp());

        // generate a pair of keys using the modulus and private/public exponent
        RSAPrivateKeySpec privKey = new RSAPrivateKeySpec(mod, exp);

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");

        PrivateKey pKey = keyFactory.generatePrivate(privKey);

        return decryptRsaValue(pKey, crypted);
    }

    protected String encryptRsaValue(PublicKey publicKey, String value) throws Exception
    {
        if (value == null) return null;

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        // Produces lowercase hex, the form the hex-reading decryptRsaValue accepts.
        return Hex.encodeHexString(cipher.doFinal(value.getBytes("UTF-8")));
    }

    /**
     * Re-encrypt a whole column of encrypted values with the given asset key id.
     * This will modify the items in the list, which was passed in.
     *
     * @param keychainList the keychain list
     * @param encryptToKeyId the asset key id to encrypt with
     */
    @Override
    public void reencryptKeychainList(List<IEncryptedKeychainColumnItem> keychainList, IEncryptionProperty encryptToKeyId)
    {
        // Modifies the items in place. An item that fails to decrypt is skipped and gets no new
        // attribute.
        for (IEncryptedKeychainColumnItem data : keychainList)
        {
            EncryptedAttribute encryptedAttribute = data.getOldEncryptedAttribute();

            UnencryptedAttribute unencryptedAttribute = decryptAttribute(encryptedAttribute);

            if (!unencryptedAttribute.hasValue())
            {
                m_logger.warn("Failed to decrypt keychain for entity with id " + data.getId() + ". Asset key " +
                        (encryptedAttribute == null ? null : encryptedAttribute.getAssetKeyId()) + " not found. Skipping.");
                continue;
            }

            // Encrypt unencrypted values using the requested asset key
            EncryptedAttribute updatedEncryptedAttribute = encryptAttribute(unencryptedAttribute.getPlainText(), Integer.valueOf(encryptToKeyId.getEncryptToKeyId()));

            data.setNewEncryptedAttribute(updatedEncryptedAttribute);
        }
    }

    /**
     * Computes the hex SHA-1 hash of the password, a fixed infix and the salt.
     *
     * @param plaintextPassword the password to hash
     * @param salt the salt to append
     * @return the hex-encoded SHA-1 hash
     */
    public String sha1Hash(String plaintextPassword, String salt)
    {
        // Hashes the password, then the fixed infix, then the salt: password "pw" with salt "s"
        // hashes "pwfnords". Changing the infix or the order invalidates every stored hash. A null
        // password throws from the StringBuilder constructor.
        String preHash = new StringBuilder(plaintextPassword)
                .append("fnord")
                .append(salt).toString();

        return DigestUtils.sha1Hex(preHash);
    }

    public String generateSalt()
    {
        // 16 bytes encode to a 24-character Base64 salt, including two padding characters.
        byte[] salt = EncryptionAlgorithmSelector.generateIV(16);

        return new String(Base64.encodeBase64(salt));
    }
}
