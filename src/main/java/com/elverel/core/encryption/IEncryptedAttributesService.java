package com.elverel.core.encryption;

import com.elverel.domain.content.IEncryptionProperty;
import com.elverel.domain.user.auth.EncryptedAttribute;
import com.elverel.domain.user.auth.PrivateKey;
import com.elverel.domain.user.auth.UnencryptedAttribute;

import java.math.BigInteger;
import java.util.List;

/**
 * Entities throughout Tableau Server have various Encrypted values in them that are encrypted in the same
 * way all across the application, so this interface provides consumers the ability to do encryption 
 * on them in a centralized manner.
 *
 */
public interface IEncryptedAttributesService
{
    /**
     * This API should be called from every place where the encryption parameters changes (listeners)
     * so that the encryption algorithm instances can refresh their copies.
     * 
     */
    void reInitializeSymmetricEncryptionParameters();
            
    /**
     * Verifies that the asset key represented by the input meta data object is available
     * in the AssetKeyStore.
     * 
     * @param assetKeyMetaData
     * @throws AssetKeyStoreException
     */
    public void validateAssetKeyInKeyStore( AssetKeyMetaData assetKeyMetaData ) throws AssetKeyStoreException;
    
    /**
     * Finds a list of all keys that are currently being used to encrypt values in the database.
     * 
     * @return list of keys
     */
    public List<AssetKeyMetaData> getAllInUseKeys();
    
    /**
     * Decrypt the EncryptedAttribute and return an UnencryptedAttribute object
     * 
     * @param encryptedAttribute
     */
    public UnencryptedAttribute decryptAttribute( EncryptedAttribute encryptedAttribute );
    
    /**
     * Encrypt the value using the current internal encryption parameters and return an EncryptedAttribute containing
     * the encrypted value.
     * 
     * @param unencryptedValue
     */
    public EncryptedAttribute encryptAttribute( String unencryptedValue );

    public void reencryptKeychainList(List< IEncryptedKeychainColumnItem > rows, IEncryptionProperty currentKeyID);

    public Integer getCurrentKeyID();

    /**
     * The modulus and exponent arrive as strings here. The overloads below take BigInteger values,
     * a domain PrivateKey or a java.security.PrivateKey instead.
     */
    public String decryptKeychain( String modulus, String exponent, String keychainKey, String encryptedKeychain) throws Exception;
    
    public String decryptRsaValue(BigInteger modulus, BigInteger exponent, String value) throws Exception;
    
    public String decryptRsaValue(PrivateKey currentKey, String value ) throws Exception;

	  public String decryptRsaValue(final java.security.PrivateKey key, final String value) throws Exception;
    
    /**
     * These take raw key bytes, unlike IEncryptionProvider's symmetric methods, which take the
     * "NAME:hex" string form.
     */
    public String encryptSymmetric( byte[] symmetricKey, String plainText ) throws Exception;
    
    public String decryptSymmetric( byte[] symmetricKey, String encryptedText ) throws Exception;
}
