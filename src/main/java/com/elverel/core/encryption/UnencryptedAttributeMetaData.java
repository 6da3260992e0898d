package com.elverel.core.encryption;

/**
 * UnencryptedAttributeMetaData represents an unencrypted string
 * and the asset key by which to encrypt it.  This is the basic unit
 * of input to the encrypt function.
 */
public class UnencryptedAttributeMetaData {

    private final String m_plainText;
    private final AssetKey m_assetKey;

    /**
     * Neither argument is checked, so a null plain text or asset key is handed as-is to encrypt.
     */
    public UnencryptedAttributeMetaData(String plainText, AssetKey assetKey) {
        m_plainText = plainText;
        m_assetKey = assetKey;
    }

    public String getPlainText() {
        return m_plainText;
    }

    public AssetKey getAssetKey() {
        return m_assetKey;
    }

}
