/*
 * Holds the asset key id that re-encryption should write to.
 */
package com.elverel.core.encryption;

import com.elverel.domain.content.IEncryptionProperty;

import java.util.Objects;

public class EncryptionProperty implements IEncryptionProperty {
    private final int m_encryptToAssetKeyId;

    public EncryptionProperty(int assetKeyId) {
        m_encryptToAssetKeyId = assetKeyId;
    }

    @Override
    public int getEncryptToKeyId() {
        return m_encryptToAssetKeyId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Any IEncryptionProperty implementation can be equal to this one, since only the target
        // key id is compared.
        if (!(o instanceof IEncryptionProperty)) return false;
        IEncryptionProperty that = (IEncryptionProperty) o;
        return m_encryptToAssetKeyId == that.getEncryptToKeyId();
    }

    @Override
    public int hashCode() {
        // Hashes the same single id that equals compares.
        return Objects.hash(m_encryptToAssetKeyId);
    }
}
