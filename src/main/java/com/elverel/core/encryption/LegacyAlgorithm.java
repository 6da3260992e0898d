/*
 * Adapts the shared encryption operations to a legacy format: encrypt and decrypt delegate to one
 * operations object with a single static strategy that supplies a fixed key and IV whatever the
 * asset key, reads ciphertext as plain Base64, and writes it back as Base64 text with no IV
 * stored.
 */
package com.elverel.core.encryption;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

/**
 * Legacy algorithm for encrypting and decrypting content.
 */
class LegacyAlgorithm implements IEncryptionAlgorithm {
    /**
     * Fixed 32-byte key returned for every asset key, so all legacy content shares one key.
     */
    protected static final byte[] LEGACY_SK = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Fixed 16-byte IV used both ways; since it is never stored with the text, decryption relies
     * on this same value.
     */
    public static final byte[] LEGACY_IV = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    private AEGEncryptionOperations m_aegEncryptionOperations = new AEGEncryptionOperations();

    public LegacyAlgorithm() {
    }

    @Override
    public EncryptedAttributeMetaData encrypt(UnencryptedAttributeMetaData unencryptedAttribute) {
        return m_aegEncryptionOperations.encrypt(unencryptedAttribute, s_component);
    }

    @Override
    public UnencryptedAttributeMetaData decrypt(EncryptedAttributeMetaData encryptedKeychain) {
        return m_aegEncryptionOperations.decrypt(encryptedKeychain, s_component);
    }

    private static final class LegacyComponent implements AEGEncryptionOperations.IStrategy {

        @Override
        public byte[] getEncryptionIV() {
            return LEGACY_IV;
        }

        @Override
        public byte[] getDecryptionIV(String encryptedText) {
            return LEGACY_IV;
        }

        // For the legacy algorithm the encrypted text is just a
        // base64-encoded string, with no iv stored alongside it
        @Override
        public byte[] getEncryptedMessage(String encryptedText) throws UnsupportedEncodingException {
            return Base64.decodeBase64(encryptedText);
        }

        @Override
        public EncryptedAttributeMetaData createEncryptedMetaData(byte[] encryptedMessage, byte[] iv, AssetKey assetKey)
                throws UnsupportedEncodingException {
            // Base64 output is ASCII, so UTF-8 decoding yields exactly the text
            // getEncryptedMessage later decodes.
            String encryptedText = new String(Base64.encodeBase64(encryptedMessage), "UTF-8");
            return new EncryptedAttributeMetaData(encryptedText, assetKey);
        }

        @Override
        public byte[] getAssetKeyBytes(AssetKey assetKey) {
            return LEGACY_SK;
        }
    }

    /**
     * One strategy with no fields, shared by every LegacyAlgorithm instance.
     */
    private static LegacyComponent s_component = new LegacyComponent();

}
