/*
 * Runs AES/CBC/PKCS5Padding encryption and decryption over a shared pool of Cipher objects, while
 * a caller-supplied IStrategy decides where the IV, the key bytes and the ciphertext come from and
 * how results are packaged. Each operation takes a cipher from the pool, re-initialises it with
 * the strategy's key and IV, runs doFinal, and returns the cipher in a finally block. The pool is
 * filled once in the constructor and is bounded, so concurrent callers share up to that many
 * ciphers and create extra ones only when the pool stays empty past a timeout.
 */
package com.elverel.core.encryption;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides a generic pattern for running standard crypto operations with the end-to-end AES/CBC/PKCS5Padding
 * encryption/decryption. Those space-specific operations are provided by instances of {@link IStrategy}.
 */
class AEGEncryptionOperations {

    /**
     * Bounded queue of reusable ciphers; a Cipher holds mode and key state, so each one must be
     * used by only one thread between poll and offer.
     */
    protected BlockingQueue<Cipher> m_aegCipherPool;

    /**
     * Supplies the format-specific parts: encrypt asks it only for a fresh IV, while decrypt asks
     * it to split the stored text into IV and ciphertext.
     */
    public interface IStrategy {
        byte[] getEncryptionIV();

        byte[] getDecryptionIV(String encryptedText);

        byte[] getEncryptedMessage(String encryptedText) throws UnsupportedEncodingException;

        byte[] getAssetKeyBytes(AssetKey assetKey);

        EncryptedAttributeMetaData createEncryptedMetaData(
                byte[] encryptedMessage, byte[] iv, AssetKey assetKey) throws UnsupportedEncodingException;
    }

    public AEGEncryptionOperations() {
        try {
            // Capacity is MAX_POOL_SIZE, and DEFAULT_POOL_SIZE ciphers are pre-created; if the
            // default were larger, add would throw and surface as the wrapped RuntimeException.
            m_aegCipherPool = new LinkedBlockingQueue<Cipher>(EncryptionAlgorithmSelector.MAX_POOL_SIZE);
            for (int i = 0; i < EncryptionAlgorithmSelector.DEFAULT_POOL_SIZE; i++) {
                m_aegCipherPool.add(createNewCipherInstance());
            }
        }
        catch (Exception e) {
            throw new RuntimeException("EncryptionAlgAESwCBCwPKCS5 initialized incorrectly", e);
        }
    }

    public EncryptedAttributeMetaData encrypt(
            UnencryptedAttributeMetaData unencryptedAttribute, IStrategy strategy)  {

        try {
            Cipher cipher = getCipherFromPool();
            try {
                AssetKey assetKey = unencryptedAttribute.getAssetKey();
                // The same IV goes to the cipher and to createEncryptedMetaData, so the strategy
                // can store it alongside the ciphertext for later decryption.
                byte[] iv = strategy.getEncryptionIV();
                cipher.init(Cipher.ENCRYPT_MODE,
                        new SecretKeySpec(strategy.getAssetKeyBytes(assetKey), "AES"),
                        new IvParameterSpec(iv));
                byte[] encryptedMessage = cipher.doFinal(unencryptedAttribute.getPlainText().getBytes("UTF-8"));
                return strategy.createEncryptedMetaData(encryptedMessage, iv, assetKey);
            }
            finally {
                // offer never blocks; if the pool is already full, for example because extra
                // ciphers were created under load, the returned cipher is simply dropped.
                m_aegCipherPool.offer(cipher);
            }
        } catch (Exception e) {
            throw new RuntimeException("Error attempting to perform AEG encryption operations: " + e, e);
        }
    }

    public UnencryptedAttributeMetaData decrypt(
            EncryptedAttributeMetaData encryptedAttribute, IStrategy strategy) {
        try {
            Cipher cipher = getCipherFromPool();
            try {
                String encryptedText = encryptedAttribute.getEncryptedText();
                // getDecryptionIV and getEncryptedMessage both parse the same encryptedText, so
                // the strategy must split it the same way its createEncryptedMetaData joined it.
                byte[] iv = strategy.getDecryptionIV(encryptedText);
                byte[] encryptedMessage = strategy.getEncryptedMessage(encryptedText);
                cipher.init(Cipher.DECRYPT_MODE,
                        new SecretKeySpec(strategy.getAssetKeyBytes(encryptedAttribute.getAssetKey()), "AES"),
                        new IvParameterSpec(iv));
                byte[] decryptedMessage = cipher.doFinal(encryptedMessage);
                String plainText = new String(decryptedMessage, "UTF-8");
                return new UnencryptedAttributeMetaData(plainText, encryptedAttribute.getAssetKey());
            }
            finally {
                m_aegCipherPool.offer(cipher);
            }
        } catch (Exception e) {
            throw new RuntimeException("Error attempting to perform AEG decryption operations: " + e, e);
        }
    }

    private Cipher getCipherFromPool() throws NoSuchPaddingException, NoSuchAlgorithmException {
        Cipher cipher = null;
        try {
            // Waits up to CIPHER_POOL_TIMEOUT_MS for a free cipher; poll returns null on timeout.
            cipher = m_aegCipherPool.poll(EncryptionAlgorithmSelector.CIPHER_POOL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it, then proceeds as on a
            // timeout.
            Thread.currentThread().interrupt();
            // Fall through and create a new cipher below.
        }
        // A timeout or an interrupt both leave cipher null, so a new, unpooled instance is built,
        // and it joins the pool on return only if there is room.
        if (cipher == null) {
            cipher = createNewCipherInstance();
        }
        return cipher;
    }

    private Cipher createNewCipherInstance() throws NoSuchPaddingException, NoSuchAlgorithmException {
        return Cipher.getInstance("AES/CBC/PKCS5Padding");
    }
}
