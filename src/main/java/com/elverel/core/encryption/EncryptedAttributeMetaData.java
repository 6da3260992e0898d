package com.elverel.core.encryption;

/**
 * Pairs the ciphertext with the asset key used to produce it; decryption picks its algorithm from
 * that key.
 */
public class EncryptedAttributeMetaData
{
    private final String m_encryptedAttribute;
    private final AssetKey m_assetKey;

    /**
     * Container for Encrypted Attribute Data.
     *
     * @param encryptedText
     * @param assetKey
     */
    public EncryptedAttributeMetaData(String encryptedText, AssetKey assetKey)
    {
        m_encryptedAttribute = encryptedText;
        m_assetKey = assetKey;
    }

    /**
     *  return the encrypted text.
     */
    public String getEncryptedText()
    {
        return m_encryptedAttribute;
    }

    /**
     *  returns The assets encryption metadata.
     */
    public AssetKey getAssetKey()
    {
        return m_assetKey;
    }

}
