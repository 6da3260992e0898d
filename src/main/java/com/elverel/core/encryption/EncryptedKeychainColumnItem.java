package com.elverel.core.encryption;

import com.elverel.domain.user.auth.EncryptedAttribute;

/**
 * Default implementation of IEncryptedKeychainColumnItem.
 */
public class EncryptedKeychainColumnItem implements IEncryptedKeychainColumnItem
{
    private final Integer m_id;
    private final EncryptedAttribute m_oldEncryptedAttribute;
    /**
     * Stays null until setNewEncryptedAttribute is called, and hasUpdate depends on that null. The
     * old attribute is never replaced, so both versions stay available for writing back by id.
     */
    private EncryptedAttribute m_newEncryptedAttribute;

    /**
     * Initialize an item for which to perform keychain re-encryption.
     *
     * @param id id associated with the old encrypted attribute
     * @param encryptedAttributeData encrypted attribute to be re-encrypted
     */
    public EncryptedKeychainColumnItem(Integer id, EncryptedAttribute encryptedAttributeData)
    {
        m_id = id;
        m_oldEncryptedAttribute = encryptedAttributeData;
    }

    /**
     * The attribute to be re-encrypted.
     */
    @Override
    public EncryptedAttribute getOldEncryptedAttribute()
    {
        return m_oldEncryptedAttribute;
    }

    /**
     * The result of re-encrypting the attribute to be re-encryped.
     */
    @Override
    public EncryptedAttribute getNewEncryptedAttribute()
    {
        return m_newEncryptedAttribute;
    }

    /**
     * Returns the id associated with the old encrypted attribute
     */
    @Override
    public Integer getId()
    {
        return m_id;
    }

    /**
     * Set the newly-encrypted attribute.
     */
    @Override
    public void setNewEncryptedAttribute(EncryptedAttribute newEncryptedAttribute)
    {
        m_newEncryptedAttribute = newEncryptedAttribute;
    }

    /**
     * Returns true if the result attribute has changed
     *
     * @return true if a call has been made to set the newly-encrypted attribute
     */
    @Override
    public boolean hasUpdate()
    {
        // Passing null to setNewEncryptedAttribute makes this false again.
        return getNewEncryptedAttribute() != null;
    }

}
