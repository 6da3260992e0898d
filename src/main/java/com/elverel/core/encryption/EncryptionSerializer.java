/*
 * Serialises ciphertext and IV as two Base64 strings joined by "-". retrieveMessage and retrieveIV
 * split on that delimiter to recover each part, which works because "-" is not in the standard
 * Base64 alphabet the encoder produces.
 */
package com.elverel.core.encryption;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

class EncryptionSerializer {
	
	public static final String DELIMITER = "-";
	
	public EncryptionSerializer() {	
	}
	
	public String appendIVToEncryptedBytes(byte[] bytes, byte[] randomIV ) throws UnsupportedEncodingException {
		byte[] init = Base64.encodeBase64(bytes);
		
	    byte[] encodedIV = Base64.encodeBase64(randomIV);

	    String message = new String( init, "UTF-8");
	    String iv = new String( encodedIV, "UTF-8");
	  
	    return message + DELIMITER + iv;
	}
	
	public byte[] retrieveMessage(String encryptedKeychain) {
		// Component 0 is always the message, and retrieveIV reads component 1.
		String[] components = encryptedKeychain.split(DELIMITER);
		return Base64.decodeBase64( components[0] );
	}
	
	public byte[] retrieveIV(String encryptedKeychain) {
		String[] components = encryptedKeychain.split(DELIMITER);
		return Base64.decodeBase64( components[1] );
	}

}
