package com.elverel.core.encryption;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A Cipher is not thread-safe, so each call borrows one from the pool exclusively and returns it
 * afterwards.
 */
class AEGEncryptionOperations {

    protected BlockingQueue<Cipher> m_aegCipherPool;

    /** allocate a pool of 2 ciphers */
    public AEGEncryptionOperations() {
        try {
            // The capacity equals the number of ciphers added. Each borrowed cipher is put back
            // once, so put never waits.
            m_aegCipherPool = new ArrayBlockingQueue<>(2);

            for (int i = 0; i < 2; i++) {
                m_aegCipherPool.add(Cipher.getInstance("AES/CBC/PKCS5Padding"));
            }
        } catch (Exception e) {
            throw new RuntimeException("EncryptionAlgAESwCBCwPKCS5 initialized incorrectly", e);
        }
    }

    /**
     * The strategy decides how the IV and ciphertext are packed into the stored text; this class
     * only runs the cipher.
     */
    public interface IStrategy {
        // for (un)encryption with AES
        byte[] getEncryptionIV();

        byte[] getDecryptionIV(String encryptedAttr);

        byte[] getEncryptedMessage(String encryptedAttr) throws UnsupportedEncodingException;

        // for retrieval of asset key
        byte[] getAssetKeyBytes(AssetKey assetKey);

        // for object creation, corresponds to encrypt/decrypt
        EncryptedAttributeMetaData createEncryptedMetaData(byte[] encrypted, byte[] eIv, AssetKey assetKey) throws UnsupportedEncodingException;
    }

    /**
     * Encrypts a given string using the asset key and IV supplied by the strategy
     * @param unencryptedAttribute
     *            Contains the plaintext to encrypt and its asset key
     * @param component
     *            Supplies the IV, the asset key bytes and builds the result
     * @return the encrypted attribute
     */
    public EncryptedAttributeMetaData encrypt(UnencryptedAttributeMetaData unencryptedAttribute, IStrategy component) {
        try {
            // At most two operations run at once. A third waits up to one second and then fails.
            Cipher cipher = m_aegCipherPool.poll(1000, TimeUnit.MILLISECONDS);
            if (cipher == null) {
                throw new Exception("The aesCipherPool poll timeout (1000 ms) was reached before returning an available cipher instance.");
            }

            try {
                AssetKey assetKey = unencryptedAttribute.getAssetKey();
                byte[] randomIV = component.getEncryptionIV();

                // Re-initialising discards state left from any earlier key or IV. AES-CBC needs a
                // 16-byte IV and a 16-, 24- or 32-byte key.
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(component.getAssetKeyBytes(assetKey), "AES"), new IvParameterSpec(randomIV));

                // PKCS5 padding rounds up to the next multiple of 16 bytes: 5 bytes become 16, and
                // 16 become 32.
                byte[] encryptedMessage = cipher.doFinal(unencryptedAttribute.getPlainText().getBytes("UTF-8"));

                return component.createEncryptedMetaData(encryptedMessage, randomIV, assetKey);
            } finally {
                // The cipher is returned even when init or doFinal throws, so a failed call never
                // shrinks the pool.
                m_aegCipherPool.put(cipher);
            }
        }
        catch (Exception e) {
            // Every failure, including a poll timeout, surfaces as RuntimeException.
            throw new RuntimeException("Error attempting to perform AEG encryption operations: " + e, e);
        }
    }

    /**
     * Decrypts a given string using the Key given by the asset key and the IV taken from the encrypted text
     * @param encryptedAttribute
     *            The attribute to decrypt
     * @param component
     *            Supplies the IV, the encrypted message and the asset key bytes
     * @return the decrypted attribute
     */
    public UnencryptedAttributeMetaData decrypt(EncryptedAttributeMetaData encryptedAttribute, IStrategy component) {
        try {
            Cipher cipher = m_aegCipherPool.poll(1000, TimeUnit.MILLISECONDS);
            if (cipher == null) {
                throw new Exception("The aesCipherPool poll timeout (1000 ms) was reached before returning an available cipher instance.");
            }

            try {
                String encryptedText = encryptedAttribute.getEncryptedText();
                byte[] randomIV = component.getDecryptionIV(encryptedText);
                byte[] encryptedMessage = component.getEncryptedMessage(encryptedText);

                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(component.getAssetKeyBytes(encryptedAttribute.getAssetKey()), "AES"), new IvParameterSpec(randomIV));

                // A wrong key or IV, or corrupted text, usually fails here with a padding error.
                byte[] decryptedMessage = cipher.doFinal(encryptedMessage);

                // Decoded as UTF-8 to mirror the encoding used in encrypt.
                String plainText = new String(decryptedMessage, "UTF-8");

                // Return unencrypted attribute meta data containing the plainText and the requested asset key
                return new UnencryptedAttributeMetaData(plainText, encryptedAttribute.getAssetKey());
            } finally {
                m_aegCipherPool.put(cipher);
            }
        } catch (Exception e) {
            throw new RuntimeException("Error attempting to perform AEG decryption operations" + e, e);
        }
    }
}
