package com.elverel.core.encryption;

/**
 * A means of encryption for a given instance of unencryptedKeychainMetaData.
 * 
 *
 */
interface IEncryptionAlgorithm {
    /**
     * Converts between unencrypted and encrypted attribute metadata in both directions.
     */
    EncryptedAttributeMetaData encrypt( UnencryptedAttributeMetaData unencryptedKeychainMetaData );
    UnencryptedAttributeMetaData decrypt( EncryptedAttributeMetaData encryptedAttributeMetaData );
}
