/*
 * Checks the lower-level cryptography behind the asset keys. This covers IEncryptionProvider's
 * symmetric keys with an algorithm prefix, RSA wrapping of such keys for legacy keychains, salted
 * SHA-1 password hashes, and the two asset key stores with the factory that picks between them.
 * Settings come from AssetKeyTest.config, so a test can build a provider or store with its own
 * configuration alongside the context beans.
 */
package com.elverel.core.encryption;

import static com.elverel.core.encryption.AssetKeyTest.KEY_1001;
import static com.elverel.core.encryption.AssetKeyTest.config;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.ServerContext;
import com.elverel.core.encryption.IEncryptionProvider.SymmetricEncryptionAlgorithm;
import com.elverel.domain.user.auth.PrivateKey;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The symmetric key service, RSA unwrapping, the password hash and the asset key stores, on the program's own beans.
 */
class EncryptionTest {

    /**
     * A key string in the provider's format: the algorithm name, a colon and the key bytes as hex.
     * The 48 hex digits are the 24 bytes that createSymmetricKey receives below.
     */
    private static final String DES_ZERO_KEY = "DES:" + "0".repeat(48);

    private final IEncryptionProvider m_provider = ServerContext.bean(IEncryptionProvider.class);
    private final EncryptedAttributesService m_service = ServerContext.bean(EncryptedAttributesService.class);

    @Test
    void encryptsWithSymmetricKeys() throws Exception {
        // Both algorithms are enabled by default and are listed in this order.
        assertEquals(List.of(SymmetricEncryptionAlgorithm.AES256GCM, SymmetricEncryptionAlgorithm.DES),
                     List.copyOf(m_provider.getSupportedSymmetricAlgorithms()));
        assertEquals(DES_ZERO_KEY, m_provider.createSymmetricKey(SymmetricEncryptionAlgorithm.DES, new byte[24]));
        // DES output is bare lowercase hex. The 16 digits are a single 8-byte block for the five
        // bytes of "hello".
        assertEquals("5a2542ea615d4c2a", m_provider.encryptSymmetric(DES_ZERO_KEY, "hello"));
        // Decryption accepts a leading "0x" on the cipher text, and a key without an algorithm
        // prefix is taken as DES.
        assertEquals("hello", m_provider.decryptSymmetric(DES_ZERO_KEY, "0x5a2542ea615d4c2a"));
        assertEquals("hello", m_provider.decryptSymmetric("0".repeat(48), "5a2542ea615d4c2a"));
        // The service's byte-array overloads give the same result as the provider does with the
        // equivalent DES key string.
        assertEquals("5a2542ea615d4c2a", m_service.encryptSymmetric(new byte[24], "hello"));
        assertEquals("hello", m_service.decryptSymmetric(new byte[24], "5a2542ea615d4c2a"));

        String aesKey = m_provider.generateSymmetricKey(SymmetricEncryptionAlgorithm.AES256GCM);
        assertTrue(aesKey.matches("AES256GCM:[0-9a-f]{64}"), aesKey);
        String sealed = m_provider.encryptSymmetric(aesKey, "Grüße €");
        // The sealed text is hex, two digits per byte. "Grüße €" is 11 bytes in UTF-8 (ü and ß
        // take two bytes each, € takes three), so the total is 12 + 11 + 16 = 39 bytes, or 78
        // digits.
        assertEquals(2 * (12 + "Grüße €".getBytes("UTF-8").length + 16), sealed.length());
        assertEquals("Grüße €", m_provider.decryptSymmetric(aesKey, sealed));
    }

    @Test
    void refusesUnknownAndDisabledSymmetricAlgorithms() {
        IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class,
                () -> m_provider.encryptSymmetric("XYZ:00", "hello"));
        // The name before the colon is looked up, and an unknown name is reported in the message.
        assertEquals("Invalid input algorithm specified XYZ", unknown.getMessage());

        // Names in the setting match regardless of case, and an unknown entry such as "nope" is
        // dropped, which leaves only DES enabled.
        IEncryptionProvider desOnly = new EncryptionProvider(config("encryption.symmetric_encryption_algorithm", "des,nope"));
        assertEquals(List.of(SymmetricEncryptionAlgorithm.DES), List.copyOf(desOnly.getSupportedSymmetricAlgorithms()));
        // An algorithm that is known but disabled fails with a different exception and message
        // than an unknown one.
        RuntimeException disabled = assertThrows(RuntimeException.class,
                () -> desOnly.encryptSymmetric("AES256GCM:" + "0".repeat(64), "hello"));
        assertEquals("Symmetric encryption algorithm is not supported", disabled.getMessage());
    }

    @Test
    void unwrapsLegacyKeychainsWithRsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        RSAPrivateKey rsa = (RSAPrivateKey) pair.getPrivate();
        // The DES key string is wrapped with the public key. decryptKeychain takes the private
        // modulus and exponent as decimal strings, unwraps the key, and decrypts the DES cipher
        // text with it.
        String wrappedKey = m_service.encryptRsaValue(pair.getPublic(), DES_ZERO_KEY);

        assertEquals("hello", m_service.decryptKeychain(rsa.getModulus().toString(), rsa.getPrivateExponent().toString(),
                                                        wrappedKey, "5a2542ea615d4c2a"));
        // The anonymous PrivateKey supplies the same decimal modulus and exponent strings that
        // decryptKeychain received above.
        PrivateKey stored = new PrivateKey() {
            public String getPrivateKeyMod() { return rsa.getModulus().toString(); }
            public String getPrivateKeyExp() { return rsa.getPrivateExponent().toString(); }
        };
        assertEquals("Grüße €", m_service.decryptRsaValue(stored, m_service.encryptRsaValue(pair.getPublic(), "Grüße €")));
    }

    @Test
    void hashesPasswordsWithSalt() {
        // The expected value is a 40-digit hex SHA-1 of the password with the salt. A null
        // password throws NullPointerException.
        assertEquals("5a00fe912456f680b221a9266fd60f90f63020a9", m_service.sha1Hash("pw", "salt"));
        String salt = m_service.generateSalt();
        // A salt is 16 bytes in Base64 (22 characters plus "==") and differs on each call.
        assertTrue(salt.matches("[A-Za-z0-9+/]{22}=="), salt);
        assertFalse(salt.equals(m_service.generateSalt()));
        assertThrows(NullPointerException.class, () -> m_service.sha1Hash(null, "salt"));
    }

    @Test
    void parsesTheAssetKeysSetting() {
        // The context's service is configured with the config-based store.
        assertInstanceOf(ConfigBasedAssetKeyStore.class, m_service.m_assetKeyStore);

        // The value must be wrapped in braces. Spaces around ids, "=" and commas are ignored, and
        // each value is Base64-decoded, here to 32 and 16 bytes.
        Map<Integer, byte[]> keys = ConfigBasedAssetKeyStore.parseAssetKeysFromConfig(
                "{ 1001 = " + KEY_1001 + " , 1002=AAAAAAAAAAAAAAAAAAAAAA==}");
        assertEquals(2, keys.size());
        assertEquals(32, keys.get(1001).length);
        assertEquals(1, keys.get(1001)[0]);
        assertEquals(16, keys.get(1002).length);

        // Without braces the setting yields an empty map rather than an error, while a missing
        // (null) setting throws.
        assertTrue(ConfigBasedAssetKeyStore.parseAssetKeysFromConfig("1001=" + KEY_1001).isEmpty());
        RuntimeException missing = assertThrows(RuntimeException.class,
                () -> ConfigBasedAssetKeyStore.parseAssetKeysFromConfig(null));
        assertEquals("Configuration does not contain a property named 'AssetKeys'", missing.getMessage());
    }

    @Test
    void choosesAndReadsTheKeyStore(@TempDir File dir) throws Exception {
        File keyFile = new File(dir, "asset_keys.txt");
        String path = keyFile.getPath();
        // Each case below sets all four flags. Only the second case (public.enabled and
        // SecureAssetKeys false) gets the config-based store; the other two read the file named by
        // ASSET_KEY_FILEPATH_PROPERTY.
        String[] flags = {"public.enabled", "features.AssetKeysNotInPodSettingsInTOL", "saas.enabled", "features.SecureAssetKeys"};
        assertInstanceOf(FileBasedAssetKeyStore.class, AssetKeyStoreFactory.getAssetKeyStore(config(
                flags[0], true, flags[1], true, flags[2], true, flags[3], true, AssetKeyStoreFactory.ASSET_KEY_FILEPATH_PROPERTY, path)));
        assertInstanceOf(ConfigBasedAssetKeyStore.class, AssetKeyStoreFactory.getAssetKeyStore(config(
                flags[0], false, flags[1], true, flags[2], true, flags[3], false, "AssetKeys", "{}")));
        assertInstanceOf(FileBasedAssetKeyStore.class, AssetKeyStoreFactory.getAssetKeyStore(config(
                flags[0], false, flags[1], false, flags[2], true, flags[3], true, AssetKeyStoreFactory.ASSET_KEY_FILEPATH_PROPERTY, path)));

        // Each line has the form "id:Base64". The blank line, the non-numeric "key" line and the
        // three-field 1002 line are skipped without error, so only 1001 loads.
        Files.writeString(keyFile.toPath(), "1001:" + KEY_1001 + "\n\nkey:AAAA\n1002:AAAA:AAAA\n");
        FileBasedAssetKeyStore store = new FileBasedAssetKeyStore(keyFile);
        assertEquals(32, store.getKey(1001).length);
        AssetKeyStoreException e = assertThrows(AssetKeyStoreException.class, () -> store.getKey(1002));
        assertEquals("No asset key found under that id", e.getMessage());

        // a key added to the file later is read on the next miss
        Files.writeString(keyFile.toPath(), "1002:AAAAAAAAAAAAAAAAAAAAAA==\n", StandardOpenOption.APPEND);
        assertEquals(16, store.getKey(1002).length);
    }
}
