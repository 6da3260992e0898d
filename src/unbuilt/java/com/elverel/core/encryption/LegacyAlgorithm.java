/*
 * Encrypts and decrypts attribute values by plugging a fixed-key, fixed-IV strategy into
 * AEGEncryptionOperations, which does the cipher work. The strategy ignores per-asset keys and
 * per-message IVs, so the ciphertext is just the base64 form of the encrypted bytes.
 */
package com.elverel.core.encryption;

import com.elverel.core.util.EncodingUtils;

import java.io.UnsupportedEncodingException;

/**
 * Encryption algorithm that uses the legacy secret key and an all-zero IV.
 *
 */
class LegacyAlgorithm implements IEncryptionAlgorithm
{
   // Secret key
   protected final static byte[] LEGACY_SK = {
      0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
   };

   public final static byte[] LEGACY_IV = new byte[16];

   private AEGEncryptionOperations m_aegEncryptionOperations =
         new AEGEncryptionOperations();

   /**
    * Keychain component with the legacy SK & IV.
    */
   private static LegacyComponent s_component = new LegacyComponent();

   /**
    * The decryption IV does not depend on the text, so getEncryptedMessage can treat the whole
    * string as the message.
    */
   private static final  class LegacyComponent implements AEGEncryptionOperations.IStrategy
   {

      @Override
      public byte[] getEncryptionIV() { return LEGACY_IV; }

      @Override
      public byte[] getDecryptionIV(String encryptedText) { return LEGACY_IV; }

      @Override
      public byte[] getEncryptedMessage(String encryptedText) throws UnsupportedEncodingException
      {
         return EncodingUtils.base64Decode(encryptedText);
      }

      @Override
      public EncryptedAttributeMetaData createEncryptedMetaData(byte[] encryptedMessage,
                                                                byte[] iv,
                                                                AssetKey assetKey)
            throws UnsupportedEncodingException
      {
         // The iv argument is unused because there is no IV to store, so only the base64 text and
         // the asset key go into the result.
         String encryptedText = new String(EncodingUtils.base64Encode(encryptedMessage), "UTF-8");
         return new EncryptedAttributeMetaData(encryptedText, assetKey);
      }

      /**
       * Returns the legacy key for any AssetKey, since the argument is never read.
       */
      @Override
      public byte[] getAssetKeyBytes(AssetKey assetKey) { return LEGACY_SK; }
   }

   public LegacyAlgorithm() {}

   @Override
   public EncryptedAttributeMetaData encrypt(UnencryptedAttributeMetaData unencryptedAttribute)
   {
      // One static component serves every instance because it has no fields.
      return m_aegEncryptionOperations.encrypt(unencryptedAttribute, s_component);
   }

   @Override
   public UnencryptedAttributeMetaData decrypt(EncryptedAttributeMetaData encryptedKeychain)
   {
      return m_aegEncryptionOperations.decrypt(encryptedKeychain, s_component);
   }
}
