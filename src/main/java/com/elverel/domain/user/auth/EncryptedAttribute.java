package com.elverel.domain.user.auth;

/**
 * An encrypted value as stored in the database, with the id of the asset key it was encrypted with.
 */
public class EncryptedAttribute
{
    /**
     * Boxed, so it may be null, and unboxing a null id throws NullPointerException.
     */
    private final Integer m_assetKeyId;
    private final String m_encryptedText;

    public EncryptedAttribute(Integer assetKeyId, String encryptedText)
    {
        m_assetKeyId = assetKeyId;
        m_encryptedText = encryptedText;
    }

    public Integer getAssetKeyId()
    {
        return m_assetKeyId;
    }

    public String getEncryptedText()
    {
        return m_encryptedText;
    }
}
