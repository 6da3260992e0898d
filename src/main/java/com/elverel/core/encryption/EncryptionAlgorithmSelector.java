package com.elverel.core.encryption;

import java.security.SecureRandom;

import org.springframework.stereotype.Component;

/**
 * Implements encryption via a concrete IEncryptionAlgorithm derived class.
 *
 */
@Component
public final class EncryptionAlgorithmSelector
{
    public static final int DEFAULT_POOL_SIZE = 2;
    public static final int MAX_POOL_SIZE = 100;
    public static final int CIPHER_POOL_TIMEOUT_MS = 1000;

    public static enum Algorithm
    {
        LEGACY_ENC,
        AES_CBC_P5;
    }

    private static SecureRandom s_randomByteGenerator = new SecureRandom();
    private EncryptionAlgorithmAEG m_aeg;
    private LegacyAlgorithm m_legacy;
    private final Object m_legacyLock = new Object();
    private final Object m_aegLock = new Object();

    /**
     * Determine the algorithm implementation per the (algorithm) enumeration, creating it lazily.
     */
    private IEncryptionAlgorithm selectAlgorithm(Algorithm algorithm)
    {
        // Each algorithm has its own lock, so creating one never waits on the other. The same
        // instance is reused for every later call.
        switch (algorithm)
        {

        case AES_CBC_P5:
            synchronized (m_aegLock)
            {
                if (m_aeg == null)
                {
                    m_aeg = new EncryptionAlgorithmAEG();
                }
            }

            return m_aeg;

        // Any enum value without its own case falls through to the legacy algorithm. A null
        // algorithm throws NullPointerException at the switch instead.
        default:
        case LEGACY_ENC:
            synchronized (m_legacyLock)
            {
                if (m_legacy == null)
                {
                    m_legacy = new LegacyAlgorithm();
                }
            }

            return m_legacy;
        }

    }

    /**
     * Encrypts an attribute.  This determines the algorithm from the algorithm of the passed
     * asset key, defaulting to the legacy algorithm.
     *
     * @param attribute the unencrypted attribute
     * @return EncryptedAttributeMetaData result
     * @throws IllegalArgumentException
     */
    public EncryptedAttributeMetaData encrypt(UnencryptedAttributeMetaData attribute) throws IllegalArgumentException
    {
        // The attribute and its asset key must be non-null. The key's algorithm decides which
        // implementation is used.
        IEncryptionAlgorithm selection = selectAlgorithm(attribute.getAssetKey().getAlgorithm());
        return selection.encrypt(attribute);
    }

    /**
     * Decrypts an attribute.  This determines the algorithm from the algorithm of the passed
     * asset key, defaulting to the legacy algorithm.
     *
     * @param attribute encrypted attribute to decrypt
     * @return Unencrypted attribute
     * @throws IllegalArgumentException
     */
    public UnencryptedAttributeMetaData decrypt(EncryptedAttributeMetaData attribute) throws IllegalArgumentException
    {
        // Decryption must select the same algorithm that produced the text, and that comes only
        // from the attached asset key.
        IEncryptionAlgorithm selection = selectAlgorithm(attribute.getAssetKey().getAlgorithm());
        return selection.decrypt(attribute);
    }

    /**
     * Generate an IV of the given size.
     *
     * @param length the size in bytes.
     * @return the bytes for an IV, or null if length is negative
     */
    public static byte[] generateIV(int length)
    {
        // A length of zero is allowed and returns an empty array.
        if (length < 0)
        {
            return null;
        }

        byte[] randomByteArray = new byte[length];
        s_randomByteGenerator.nextBytes(randomByteArray);

        return randomByteArray;
    }

}
