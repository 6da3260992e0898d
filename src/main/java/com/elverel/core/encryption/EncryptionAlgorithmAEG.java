/*
 * Adapts the shared AEGEncryptionOperations routine to one fixed strategy. On encrypt, the
 * strategy supplies a fresh random IV and the serializer joins that IV to the cipher bytes in one
 * string. On decrypt, the strategy pulls the IV and the message back out of that string. Key bytes
 * come straight from the asset key. The strategy and its serializer are static, so every instance
 * shares them, while each instance has its own operations object.
 */
package com.elverel.core.encryption;

import java.io.UnsupportedEncodingException;

/**
 * Implements the AEG encryption algorithm.
 *
 */
final class EncryptionAlgorithmAEG implements IEncryptionAlgorithm
{

    /**
     * Length in bytes of each IV generated for encryption.
     */
    public final static int IV_SIZE = 16;

    private AEGEncryptionOperations m_aegEncryptionOperations = new AEGEncryptionOperations();
    private static DefaultAEGComponent s_component = new DefaultAEGComponent();

    private static final class DefaultAEGComponent implements AEGEncryptionOperations.IStrategy
    {
        private static EncryptionSerializer s_keychainSerializer =
                new EncryptionSerializer();

        @Override
        public byte[] getEncryptionIV()
        {
            // A new random IV is made on every call, so encrypting the same text twice gives
            // different output; generateIV returns null only for a negative length.
            return EncryptionAlgorithmSelector.generateIV(IV_SIZE);
        }

        @Override
        public byte[] getDecryptionIV(String encryptedText)
        {
            // Decryption never generates an IV; it reads back the one stored inside the encrypted
            // text.
            return s_keychainSerializer.retrieveIV(encryptedText);
        }

        @Override
        public byte[] getEncryptedMessage(String encryptedText)
        {
            return s_keychainSerializer.retrieveMessage(encryptedText);
        }

        @Override
        public EncryptedAttributeMetaData createEncryptedMetaData(byte[] encryptedMessage,
                byte[] iv, AssetKey assetKey)
                throws UnsupportedEncodingException
        {
            // The IV travels inside the returned text, which is why the decrypt side can recover
            // it from the text alone.
            return new EncryptedAttributeMetaData(s_keychainSerializer.appendIVToEncryptedBytes(encryptedMessage,
                    iv), assetKey);
        }

        @Override
        public byte[] getAssetKeyBytes(AssetKey assetKey)
        {
            return assetKey.getAssetKeyBytes();
        }
    }

    public EncryptionAlgorithmAEG()
    {
    }

    /**
     * Encrypt an attribute.
     *
     * @param unencryptedAttribute the attribute to encrypt
     * @return the encrypted data
     */
    @Override
    public EncryptedAttributeMetaData encrypt(UnencryptedAttributeMetaData unencryptedAttribute)
    {
        return m_aegEncryptionOperations.encrypt(unencryptedAttribute, s_component);
    }

    /**
     * Decrypt an attribute.
     *
     * @param encryptedKeychain the encrypted attribute to decrypt
     * @return the decrypted attribute
     */
    @Override
    public UnencryptedAttributeMetaData decrypt(EncryptedAttributeMetaData encryptedKeychain)
    {
        return m_aegEncryptionOperations.decrypt(encryptedKeychain, s_component);
    }

}
