/*
 * Exercises asset-key encryption end to end against the workgroup database:
 * EncryptedAttributesService encrypts and decrypts attributes under the key that the current-key
 * marker names, AssetKeyManagementService registers keys and moves that marker, and
 * KeychainReencryptionRunner rewrites stored keychains to the current key. Every test depends on
 * the setup, which empties the datasources, site_keychains and key metadata tables and then
 * registers key 1001, and that registration also makes 1001 current. A test that swaps the
 * service's key store puts the original back in a finally block, because the beans come from the
 * shared context and other test classes use them too.
 */
package com.elverel.core.encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.ServerContext;
import com.elverel.core.configuration.spring.AppConfigSpringEnvironmentAdapter;
import com.elverel.core.encryption.EncryptionAlgorithmSelector.Algorithm;
import com.elverel.domain.user.auth.EncryptedAttribute;
import com.tableau.core.config.IAppConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The asset key jobs on the program's own beans, over the workgroup database. Each test starts with sample key 1001
 * (from config/app.properties) registered and current, and leaves both asset key tables as it found them (empty).
 */
class AssetKeyTest {

    /**
     * The tests expect key 1001 to decrypt this ciphertext to "Hello World!"; it also serves as
     * the test string stored with each registered key.
     */
    static final String TEST_1001 = "aEmD03yMZH5ZLG+Xc5Kkfg==-EBESExQVFhcYGRobHB0eHw==";
    /**
     * Legacy encryption (key id 0) of "abc". Legacy encryption always gives the same text, so
     * encrypting "abc" with no current key yields exactly this value.
     */
    static final String LEGACY_ABC = "k3nBefZLfyFTjUOuYwSDjg==";
    /**
     * Base64 key material for id 1001, used where a test builds its own config-based key store; it
     * parses to 32 bytes.
     */
    static final String KEY_1001 = "AQIDBAUGBwgJCgsMDQ4PEBESExQVFhcYGRobHB0eHyA=";

    private final EncryptedAttributesService m_service = ServerContext.bean(EncryptedAttributesService.class);
    private final AssetKeyManagementService m_keys = ServerContext.bean(AssetKeyManagementService.class);
    private final JdbcTemplate m_db = ServerContext.jdbc();

    @BeforeEach
    void registerSampleKey() throws Exception {
        // Clearing first keeps a row left behind by an aborted earlier run from making the save
        // below fail as a duplicate.
        clear();
        // Saving the metadata also points the current-key marker at the saved id, so every test
        // starts with 1001 current.
        m_keys.saveAssetKeyMetadata(new AssetKeyMetaData(1001, Algorithm.AES_CBC_P5, TEST_1001, "none"));
    }

    /**
     * The setup calls this method as well, so a test begins with empty tables even if an earlier
     * run ended before its cleanup.
     */
    @AfterEach
    void clear() {
        m_db.update("DELETE FROM datasources");
        m_db.update("DELETE FROM site_keychains");
        m_db.update("DELETE FROM asset_key_meta_data");
        clearMarker();
    }

    private void clearMarker() {
        // The marker row is kept and only its key id is set to null. With no current key,
        // encryption falls back to legacy id 0.
        m_db.update("UPDATE asset_key_marker SET asset_key_id = NULL WHERE marker_name = 'current_key'");
    }

    /**
     * Builds an IAppConfig from alternating key and value arguments. Values pass through
     * String.valueOf, so config("a", true) stores "true", and an odd number of arguments fails
     * with ArrayIndexOutOfBoundsException on the last key. The map source is added first, so it
     * overrides the system properties and environment variables of the StandardEnvironment.
     */
    static IAppConfig config(Object... keysAndValues) {
        Map<String, Object> settings = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            settings.put((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
        }
        StandardEnvironment environment = new StandardEnvironment();
        environment.getPropertySources().addFirst(new MapPropertySource("test", settings));
        return new AppConfigSpringEnvironmentAdapter(environment);
    }

    @Test
    void encryptsWithTheCurrentKeyAndDecrypts() {
        EncryptedAttribute first = m_service.encryptAttribute("s3cr3t");
        EncryptedAttribute second = m_service.encryptAttribute("s3cr3t");

        assertEquals(1001, first.getAssetKeyId());
        // The encrypted text is Base64 ciphertext, a dash, and a 24-character Base64 block (16
        // bytes). That block differs on each call, which is why two encryptions of the same value
        // are unequal.
        assertTrue(first.getEncryptedText().matches("[A-Za-z0-9+/]+=*-[A-Za-z0-9+/]{22}=="), first.getEncryptedText());
        assertFalse(first.getEncryptedText().equals(second.getEncryptedText()));
        assertEquals("s3cr3t", m_service.decryptAttribute(first).getPlainText());
        // Decrypting a fixed ciphertext checks that key 1001's material matches the key that
        // produced TEST_1001.
        assertEquals("Hello World!", m_service.decryptAttribute(new EncryptedAttribute(1001, TEST_1001)).getPlainText());
        // Key id 0 and a null key id both select legacy decryption.
        assertEquals("abc", m_service.decryptAttribute(new EncryptedAttribute(0, LEGACY_ABC)).getPlainText());
        assertEquals("abc", m_service.decryptAttribute(new EncryptedAttribute(null, LEGACY_ABC)).getPlainText());

        // An empty plain text produces neither a key id nor a text, so nothing would be stored for
        // it.
        EncryptedAttribute empty = m_service.encryptAttribute("");
        assertNull(empty.getAssetKeyId());
        assertNull(empty.getEncryptedText());
    }

    @Test
    void refusesAnUnknownKeyAndFallsBackToLegacyWithoutCurrentKey() {
        // The text is encrypted under 1001 but labelled with the unregistered id 1005. Decryption
        // then returns an attribute without a value instead of throwing.
        EncryptedAttribute unknown = new EncryptedAttribute(1005, m_service.encryptAttribute("s3cr3t").getEncryptedText());
        assertFalse(m_service.decryptAttribute(unknown).hasValue());

        // With the marker cleared there is no current key, so encryption uses legacy id 0.
        clearMarker();
        EncryptedAttribute legacy = m_service.encryptAttribute("abc");
        assertEquals(0, legacy.getAssetKeyId());
        assertEquals(LEGACY_ABC, legacy.getEncryptedText());
    }

    @Test
    void reencryptsAKeychainListToTheRequestedKey() {
        clearMarker(); // the requested key is used, not the current one
        // Item 7 holds legacy text and can be re-encrypted. Item 8 is labelled with the
        // unregistered id 1005, so it cannot be decrypted and stays unchanged. Item 9 has no
        // attribute at all; it comes first in the list, and item 7 still being updated shows that
        // it does not stop the loop.
        EncryptedKeychainColumnItem legacy = new EncryptedKeychainColumnItem(7, new EncryptedAttribute(0, LEGACY_ABC));
        EncryptedKeychainColumnItem unknown = new EncryptedKeychainColumnItem(8, new EncryptedAttribute(1005, TEST_1001));
        EncryptedKeychainColumnItem none = new EncryptedKeychainColumnItem(9, null);

        // The items are changed in place: each converted item records a new attribute, and
        // hasUpdate tells which items got one.
        m_service.reencryptKeychainList(List.of(none, legacy, unknown), new EncryptionProperty(1001));

        assertTrue(legacy.hasUpdate());
        assertEquals(1001, legacy.getNewEncryptedAttribute().getAssetKeyId());
        assertEquals("abc", m_service.decryptAttribute(legacy.getNewEncryptedAttribute()).getPlainText());
        assertFalse(unknown.hasUpdate());
        assertFalse(none.hasUpdate());
    }

    @Test
    void runnerReencryptsTheKeychainsOfTheContentServicesToTheCurrentKey() {
        String unknown = m_service.encryptAttribute("s3cr3t").getEncryptedText();
        // Row 1 has a null key id and legacy text, row 2 carries text under the unknown id 1005,
        // row 3 is legacy id 0, and row 4 is already on key 1001 with no keychain. The site
        // keychain is legacy as well.
        m_db.update("INSERT INTO datasources (id, asset_key_id, keychain) VALUES (1, NULL, ?), (2, 1005, ?), (3, 0, ?), (4, 1001, NULL)",
                    LEGACY_ABC, unknown, LEGACY_ABC);
        m_db.update("INSERT INTO site_keychains (id, asset_key_id, keychain) VALUES (1, 0, ?)", LEGACY_ABC);

        KeychainReencryptionRunner runner = ServerContext.bean(KeychainReencryptionRunner.class);
        // With a batch size of 1 the runner still handles all three convertible rows (datasources
        // 1 and 3 plus the site keychain), so it keeps taking batches until none remain. Rows 2
        // and 4 are not counted.
        assertEquals(3, runner.runKeychainReencryption(1));

        for (Map<String, Object> row : m_db.queryForList("SELECT asset_key_id, keychain FROM datasources WHERE id IN (1, 3)"
                                                         + " UNION ALL SELECT asset_key_id, keychain FROM site_keychains")) {
            assertEquals(1001, row.get("asset_key_id"));
            assertEquals("abc", m_service.decryptAttribute(new EncryptedAttribute(1001, (String) row.get("keychain"))).getPlainText());
        }
        assertEquals(Map.of("asset_key_id", 1005, "keychain", unknown),
                     m_db.queryForMap("SELECT asset_key_id, keychain FROM datasources WHERE id = 2"));
        // A second run finds nothing left to convert, and the no-argument form returns 0.
        assertEquals(0, runner.runKeychainReencryption());
        // A batch size of zero is refused with this exact message.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> runner.runKeychainReencryption(0));
        assertEquals("Invalid Batch Size (must be greater than 0): 0", e.getMessage());
    }

    @Test
    void validatesTheKeysInUse() {
        m_db.update("INSERT INTO datasources (id, asset_key_id) VALUES (1, 1001)");
        // Key 1001 is both in the key store and in use, so nothing is reported.
        assertTrue(m_keys.validateAssetKeys().isEmpty());

        // a key that is registered and in use but not in the key store
        m_db.update("INSERT INTO asset_key_meta_data (id, algorithm_name, salt, test_string) VALUES (1002, 'AES_CBC_P5', 'none', ?)",
                    TEST_1001);
        // Key 1002 is inserted directly, because saveAssetKeyMetadata refuses an id that is
        // missing from the store (see the 1003 case in the next test). Once 1002 is also in use,
        // validation lists 1002 and not 1001.
        m_db.update("INSERT INTO datasources (id, asset_key_id) VALUES (2, 1002)");
        List<AssetKeyMetaData> invalid = m_keys.validateAssetKeys();
        assertEquals(1, invalid.size());
        assertEquals(1002, invalid.get(0).getId());
    }

    @Test
    void savesAKeyAndMakesItCurrent() {
        // The setup's save made 1001 current and stored its test string.
        assertEquals(1001, m_service.getCurrentKeyID());
        assertEquals(TEST_1001, m_db.queryForObject("SELECT test_string FROM asset_key_meta_data WHERE id = 1001", String.class));

        // Registering an id that already has metadata fails with the inconsistency message, and an
        // id absent from the key store (1003) fails with AssetKeyStoreException. Neither failure
        // moves the marker.
        RuntimeException again = assertThrows(RuntimeException.class, () -> m_keys.saveAssetKeyMetadata(
                new AssetKeyMetaData(1001, Algorithm.AES_CBC_P5, TEST_1001, "none")));
        assertTrue(again.getMessage().startsWith("The asset key file and the database are inconsistent"));
        assertThrows(AssetKeyStoreException.class, () -> m_keys.saveAssetKeyMetadata(
                new AssetKeyMetaData(1003, Algorithm.AES_CBC_P5, TEST_1001, "none")));
        assertEquals(1001, m_service.getCurrentKeyID());
    }

    @Test
    void switchesTheCurrentKey() throws Exception {
        IAssetKeyStore store = m_service.m_assetKeyStore;
        // Replaces the shared service's store with one that holds 1001, 1002 and 1003, so that
        // 1002 can be registered.
        m_service.m_assetKeyStore = new ConfigBasedAssetKeyStore(config("AssetKeys",
                "{1001=" + KEY_1001 + ",1002=AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=,1003=AAAAAAAAAAAAAAAAAAAAAA==}"));
        try {
            AssetKeyMetaData key1001 = new AssetKeyMetaData(1001, Algorithm.AES_CBC_P5, TEST_1001, "none");
            // Saving 1002 makes it current in place of 1001.
            m_keys.saveAssetKeyMetadata(new AssetKeyMetaData(1002, Algorithm.AES_CBC_P5, TEST_1001, "none"));
            assertEquals(1002, m_service.getCurrentKeyID());

            // Moving the marker back to 1001 leaves the metadata for 1002 in place.
            m_keys.setCurrentAssetKeyMarker(key1001);
            assertEquals(1001, m_service.getCurrentKeyID());
            assertTrue(m_keys.doesAssetKeyExist(1002));

            // Key 1003 is in the swapped-in store but has no metadata row. The marker therefore
            // cannot point at it, and doesAssetKeyExist reports false.
            RuntimeException e = assertThrows(RuntimeException.class, () -> m_keys.setCurrentAssetKeyMarker(
                    new AssetKeyMetaData(1003, Algorithm.AES_CBC_P5, TEST_1001, "none")));
            assertEquals("The asset key metadata was not found in the database.", e.getMessage());
            assertFalse(m_keys.doesAssetKeyExist(1003));
        } finally {
            m_service.m_assetKeyStore = store;
        }
    }
}
