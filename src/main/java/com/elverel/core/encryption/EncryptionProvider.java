/*
 * Encrypts and decrypts UTF-8 text with either DESede in CBC mode or AES-256 in GCM mode, choosing
 * the cipher from the key string itself. A key string is "ALGORITHM:hex", or bare hex, which means
 * DES. decodeSymmetricKey splits the key and passes the name through getAlgorithmFromString. That
 * check is made against the set of algorithms fixed at construction, so a key naming a disabled
 * algorithm comes back as ALGORITHM_NOT_SUPPORTED and makes encryptSymmetric or decryptSymmetric
 * throw. Ciphertext travels as hex, and AES output is the 12-byte nonce followed by ciphertext and
 * tag.
 */
package com.elverel.core.encryption;

import com.tableau.core.config.IAppConfig;
import com.elverel.core.util.Pair;

import java.io.ByteArrayOutputStream;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Component wrapper around encryption algorithms
 *
 */

@Component
public class EncryptionProvider implements IEncryptionProvider {

	private final Logger m_logger = LoggerFactory.getLogger(IEncryptionProvider.class);

	/**
	 * Enabled algorithms in configured order, or AES256GCM then DES by default; read-only after
	 * construction.
	 */
	private final Collection<SymmetricEncryptionAlgorithm> m_enabledKeychainAlgorithms;

	/**
	 * 24 bytes is the three-key DESede key length; generateSymmetricKey uses it, but
	 * createSymmetricKey does not check key lengths.
	 */
	static final public int DES_KEY_LEN = 24;
	static final public int AES256_KEY_LEN = 32;
	static final public int GCM_NONCE_LENGTH = 12; // in bytes
	/**
	 * Multiplied by 8 where the cipher is set up, giving a 128-bit authentication tag.
	 */
	static final public int GCM_TAG_LENGTH = 16; // in bytes
	
	/**
	 * One fixed 8-byte IV shared by every DESede cipher, so decryption always uses the same IV
	 * that encryption used.
	 */
	private AlgorithmParameterSpec m_desParamSpec = new IvParameterSpec(new byte[8]);

	@Autowired
    public EncryptionProvider( IAppConfig appConfig )
	{
		// Wrapped read-only because getSupportedSymmetricAlgorithms hands out this same
		// collection.
		m_enabledKeychainAlgorithms = Collections.unmodifiableCollection(getEnabledKeychainAlgorithms( appConfig ));
		m_logger.info("Enabled keychain encryption algorithms: {}", Arrays.toString(m_enabledKeychainAlgorithms.toArray()));
	}

	/**
	 * An absent or empty property enables every real algorithm. Otherwise each name is matched
	 * case-insensitively and unknown names are dropped, so ["aes256gcm", "foo"] gives [AES256GCM].
	 * If no name matches, nothing is enabled.
	 */
	private List<SymmetricEncryptionAlgorithm> getEnabledKeychainAlgorithms(IAppConfig appConfig) {
		List<String> algorithms = appConfig.getPropertyAsList("encryption.symmetric_encryption_algorithm", String.class);
		if (algorithms == null || algorithms.isEmpty()) {
			List<SymmetricEncryptionAlgorithm> result = Arrays.stream(IEncryptionProvider.SymmetricEncryptionAlgorithm.values())
					.filter(value -> SymmetricEncryptionAlgorithm.ALGORITHM_NOT_SUPPORTED != value)
					.collect(Collectors.toList());

			// The filtered list [DES, AES256GCM] becomes [AES256GCM, DES].
			Collections.reverse(result);
			return result;
		} else {
			return algorithms.stream()
					.map(value -> keychainEncryptionAlgorithm2enum(value))
					.filter(value -> value != null)
					.collect(Collectors.toList());
		}
	}

	/**
	 * Returns null for null, empty or unrecognised names, so callers can tell a bad name from a
	 * valid one; "des" maps to DES.
	 */
	private SymmetricEncryptionAlgorithm keychainEncryptionAlgorithm2enum( String algorithmData )
	{
		if( algorithmData != null && !algorithmData.isEmpty() )
		{
			try {
				return SymmetricEncryptionAlgorithm.valueOf( algorithmData.toUpperCase() );
			}
			catch( IllegalArgumentException ex )
			{
				// fall through
			}
		}
		return null;
	}

	@Override
	public Collection<SymmetricEncryptionAlgorithm> getSupportedSymmetricAlgorithms() {
		return m_enabledKeychainAlgorithms;
	}
	
	private byte[] decryptWithAES256GCM(byte[] symmetricKey, byte[] encryptedBytes) throws Exception {
		if( symmetricKey.length != AES256_KEY_LEN )
		{
			throw new IllegalArgumentException("Incorrect key size for AES256GCM encryption");
		}
		
		// 28 bytes is the smallest valid input: nonce plus tag with empty plaintext.
		if( encryptedBytes.length < GCM_NONCE_LENGTH + GCM_TAG_LENGTH )
		{
			throw new IllegalArgumentException("Incorrect data length");
		}

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The nonce is read straight from the first 12 bytes of the input without copying them.
        cipher.init(Cipher.DECRYPT_MODE, 
        		new SecretKeySpec(symmetricKey, "AES"), 
				new GCMParameterSpec(8 * GCM_TAG_LENGTH, encryptedBytes, 0, GCM_NONCE_LENGTH));

        // Only the bytes after the nonce go to the cipher; doFinal checks the trailing tag and
        // throws if it does not match.
        return cipher.doFinal(Arrays.copyOfRange(encryptedBytes, GCM_NONCE_LENGTH, encryptedBytes.length));
	}

	private byte[] encryptWithAES256GCM(byte[] symmetricKey, byte[] plainBytes) throws Exception {
		// A new nonce is requested on every call, and it must go out with the ciphertext because
		// decryption reads it back from the front.
		byte[] nonce = EncryptionAlgorithmSelector.generateIV(GCM_NONCE_LENGTH);

		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE,
				new SecretKeySpec(symmetricKey, "AES"),
				new GCMParameterSpec(8 * GCM_TAG_LENGTH, nonce));

		byte[] encryptedBytes = cipher.doFinal(plainBytes);
		// Exact size: for a 5-byte plaintext, 12 + (5 + 16) = 33 bytes, which is 66 hex
		// characters.
		ByteArrayOutputStream result = new ByteArrayOutputStream(encryptedBytes.length + GCM_NONCE_LENGTH);
		result.write(nonce);
		result.write(encryptedBytes);
		
		return result.toByteArray();
	}
	
	private Cipher createDESCipher(byte[] symmetricKey, boolean encrypt) throws Exception
	{
		// PKCS5 padding rounds output up to a multiple of 8 bytes.
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init( encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, 
				new SecretKeySpec(symmetricKey, "DESede"),
				m_desParamSpec );
		return cipher;
	}
	
	@Override
	public SymmetricEncryptionAlgorithm getAlgorithmFromString(String algorithmName)
	{
		// A null or empty name means DES. An unknown name throws. A known name that is not enabled
		// returns ALGORITHM_NOT_SUPPORTED; for example, "des" gives that result when only
		// AES256GCM is configured.
		SymmetricEncryptionAlgorithm algorithm = SymmetricEncryptionAlgorithm.DES;
		if( algorithmName != null && !algorithmName.isEmpty() )
		{
			algorithm = keychainEncryptionAlgorithm2enum( algorithmName );
			if( algorithm == null )
			{
				throw new IllegalArgumentException( String.format("Invalid input algorithm specified %s", algorithmName) );
			}
		}

		if( m_enabledKeychainAlgorithms.contains( algorithm ) )
		{
			return algorithm;
		}
		return SymmetricEncryptionAlgorithm.ALGORITHM_NOT_SUPPORTED;
	}

	@Override
	public String generateSymmetricKey(SymmetricEncryptionAlgorithm algorithm) {
		int keyLen;
		switch( algorithm )
		{
			case DES: keyLen = DES_KEY_LEN; break;
			case AES256GCM: keyLen = AES256_KEY_LEN; break;
			default: throw new RuntimeException("Incorrect algorithm type");
		}
		
		// Produces "DES:" plus 48 hex characters, or "AES256GCM:" plus 64.
		return String.format("%s:%s", algorithm.toString(), Hex.encodeHexString( EncryptionAlgorithmSelector.generateIV( keyLen)) );
	}

	@Override
	public String createSymmetricKey(SymmetricEncryptionAlgorithm algorithm,
			byte[] symmetricKey) {
		if( algorithm == SymmetricEncryptionAlgorithm.ALGORITHM_NOT_SUPPORTED )
		{
			throw new RuntimeException("Incorrect algorithm type");			
		}
		
		return String.format("%s:%s", algorithm.toString(), Hex.encodeHexString( symmetricKey) )	;
	}
	
	protected static byte[] encryptedHex2Bytes( String encryptedText ) throws DecoderException
	{
		// The "0x" prefix is optional; for example, "0xABCD" and "abcd" both decode to the bytes
		// AB CD. Odd-length or non-hex text throws DecoderException.
		if( encryptedText.startsWith("0x") ){
			encryptedText = encryptedText.substring(2);
		}

		return Hex.decodeHex( encryptedText.toCharArray() );		
	}	
	
	protected Pair<SymmetricEncryptionAlgorithm, byte[]> decodeSymmetricKey( String symmetricKey ) throws DecoderException
	{
		SymmetricEncryptionAlgorithm algorithm = SymmetricEncryptionAlgorithm.DES;
		// Only the first colon splits, so the remainder is taken as hex. With an empty prefix such
		// as ":ab", the name falls back to DES and then goes through the enabled check.
		if( symmetricKey.contains(":") )
		{
			String[] parts = symmetricKey.split(":", 2);
			algorithm = getAlgorithmFromString(parts[0]);
			symmetricKey = parts[1];
		}
		
		return new Pair<>( algorithm, encryptedHex2Bytes(symmetricKey) );
	}

	@Override
	public String encryptSymmetric(String symmetricKey,
			String plainText) throws Exception {

		Pair<SymmetricEncryptionAlgorithm, byte[]> keyData = decodeSymmetricKey(symmetricKey);
		byte[] plainTextBytes = plainText.getBytes("UTF-8");
		byte[] result;
		switch( keyData.first )
		{
			case DES:  result = createDESCipher(keyData.second, true).doFinal(plainTextBytes); break;
			case AES256GCM: result = encryptWithAES256GCM(keyData.second, plainTextBytes); break;
			default: throw new RuntimeException("Symmetric encryption algorithm is not supported");
		}
		
		// Output is lowercase hex with no "0x" prefix; decryptSymmetric accepts either form.
		return Hex.encodeHexString( result );
	}

	@Override
	public String decryptSymmetric(String symmetricKey,
			String encryptedText) throws Exception {
		
		Pair<SymmetricEncryptionAlgorithm, byte[]> keyData = decodeSymmetricKey(symmetricKey);
		// The key string must resolve to the same algorithm and bytes that encrypted this text, or
		// the cipher fails on padding or tag.
		byte[] encryptedBytes = encryptedHex2Bytes(encryptedText);
		byte[] result;
		switch( keyData.first )
		{
			case DES: result = createDESCipher( keyData.second, false).doFinal(encryptedBytes); break;
			case AES256GCM: result = decryptWithAES256GCM( keyData.second, encryptedBytes); break;
			default: throw new RuntimeException("Symmetric decryption algorithm is not supported");
		}
				
		return new String( result, "UTF-8" );
	}

}
