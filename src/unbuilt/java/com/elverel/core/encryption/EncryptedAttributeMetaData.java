package com.elverel.core.encryption;

/**
 * Simple class that includes the encrypted data along with the metadata needed
 * to decrypt it
 */
class EncryptedAttributeMetaData {
    /**
     * How the attribute will be stored in the database. It contains the IV if
     * applicable.
     */
    private final String m_encryptedAttribute;

    /**
     * The assetKey that was used to encrypt the attribute
     */
    private final AssetKey m_assetKey;

    /**
     * Instantiates this object
     *
     * from constructor: this does NOT do any base64 decoding or whatever to the inputs
     *
     * @param encryptedText
     *            Contains the initialization vector the encrypted text
     * @param assetKey
     *            The assetKey that was used to encrypt the attribute
     */
    public EncryptedAttributeMetaData(String encryptedText, AssetKey assetKey) {
        // Both values are stored exactly as passed, with no decoding or checks. The text keeps any
        // IV the caller included.
        m_encryptedAttribute = encryptedText;
        m_assetKey = assetKey;
    }

    /**
     * The encrypted text to store into the database
     * @return The base 64 representation of the encrypted byte[] (including the IV if appropriate)
     */
    public String getEncryptedText() {
        // Returned unchanged, in whatever encoding the constructor was given.
        return m_encryptedAttribute;
    }

    /**
     * The assetKey that was used to encrypt the attribute
     * @return
     *     the private m_assetKey variable
     */
    public AssetKey getAssetKey() {
       return m_assetKey;
    }
}
