package com.elverel.domain.content;

/**
 * Names the asset key that values are to be re-encrypted to.
 */
public interface IEncryptionProperty
{
    /**
     * Id of the asset key that re-encrypted values are to use.
     */
    int getEncryptToKeyId();
}
