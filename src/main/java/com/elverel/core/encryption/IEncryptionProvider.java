/*
 * Names the symmetric algorithms, reports which are enabled, builds key strings, and encrypts or
 * decrypts text with such a key.
 */
package com.elverel.core.encryption;

import java.util.Collection;

/**
 * Component wrapper around encryption algorithms
 *
 */

public interface IEncryptionProvider {
	enum SymmetricEncryptionAlgorithm {
		/**
		 * EncryptionProvider returns this value for names outside the enabled set; it has no
		 * cipher and is rejected when keys are built or used.
		 */
		ALGORITHM_NOT_SUPPORTED,
		DES,
		AES256GCM;
	}
	Collection<SymmetricEncryptionAlgorithm> getSupportedSymmetricAlgorithms();
	SymmetricEncryptionAlgorithm getAlgorithmFromString(String algorithmName);
	String generateSymmetricKey(SymmetricEncryptionAlgorithm algorithm);
	String createSymmetricKey(SymmetricEncryptionAlgorithm algorithm, byte[] symmetricKey);
	String encryptSymmetric( String symmetricKey, String plainText ) throws Exception;
	String decryptSymmetric( String symmetricKey, String encryptedText ) throws Exception;

}
