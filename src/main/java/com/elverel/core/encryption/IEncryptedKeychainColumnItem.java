/*
 * Row contract used by reencryptKeychainList: the old encrypted value, a settable replacement, the
 * row id, and whether it changed.
 */
package com.elverel.core.encryption;

import com.elverel.domain.user.auth.EncryptedAttribute;

public interface IEncryptedKeychainColumnItem {
    public EncryptedAttribute getOldEncryptedAttribute();
    public EncryptedAttribute getNewEncryptedAttribute();
    public void setNewEncryptedAttribute(EncryptedAttribute attr);
    public Integer getId();
    public boolean hasUpdate();
}
