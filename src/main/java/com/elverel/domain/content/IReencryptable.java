package com.elverel.domain.content;

/**
 * Content whose encrypted keychains can be re-encrypted to another asset key; the larger server's content
 * services implement it.
 */
public interface IReencryptable
{
    /**
     * Re-encrypts the stored keychains, batchSize rows at a time, to the key that encryptTo names.
     *
     * @return the number of rows updated
     */
    int reencryptEncryptedKeychains(int batchSize, IEncryptionProperty encryptTo);
}
