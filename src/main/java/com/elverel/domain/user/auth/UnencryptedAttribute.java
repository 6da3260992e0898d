package com.elverel.domain.user.auth;

/**
 * A decrypted value, with the id of the asset key it had been encrypted with.
 */
public class UnencryptedAttribute
{
    private final Integer m_assetKeyId;
    private final String m_plainText;

    public UnencryptedAttribute(Integer assetKeyId, String plainText)
    {
        m_assetKeyId = assetKeyId;
        m_plainText = plainText;
    }

    public String getPlainText()
    {
        return m_plainText;
    }

    /**
     * @return true when there is a plain text, false when decryption gave nothing
     */
    public boolean hasValue()
    {
        // Only null counts as no value; an empty plain text still returns true.
        return m_plainText != null;
    }
}
