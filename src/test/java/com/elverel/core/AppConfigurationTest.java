/*
 * Reads core-test.properties in two ways: through the beans of the program's context, and through
 * an AppConfigSpringEnvironmentAdapter built over a fresh Environment. It checks typed reads, list
 * splitting and the FeatureFlags helpers on those values, and that an unset flag or a missing key
 * is refused with the message expected.
 */
package com.elverel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.ServerContext;
import com.elverel.core.configuration.IApp;
import com.elverel.core.configuration.spring.AppConfigSpringEnvironmentAdapter;
import com.tableau.core.config.IAppConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.io.support.ResourcePropertySource;

/**
 * The settings file as read by AppImpl and by the Environment adapter, and the feature flags over it.
 */
class AppConfigurationTest {

    private static IAppConfig testConfig() throws Exception {
        StandardEnvironment environment = new StandardEnvironment();
        // addFirst gives the test file precedence over the system-property and
        // environment-variable sources already in the Environment.
        environment.getPropertySources().addFirst(new ResourcePropertySource("classpath:core-test.properties"));
        return new AppConfigSpringEnvironmentAdapter(environment);
    }

    @Test
    void theProgramReadsItsSettingsFile() {
        // Both interfaces, taken from the same context, answer the same key with the same value.
        assertEquals("node-a", ServerContext.bean(IApp.class).getString("worker.customname"));
        assertEquals("node-a", ServerContext.bean(IAppConfig.class).getString("worker.customname"));
    }

    @Test
    void typedReadsAndFeatureFlags() throws Exception {
        IAppConfig config = testConfig();
        // The comma-separated worker.hosts value comes back as two entries in order.
        assertEquals(Arrays.asList("hostA", "hostB"), config.getPropertyAsList("worker.hosts", String.class));
        assertEquals(0, config.getInt("worker_id"));

        Map<String, Boolean> flags = new HashMap<>();
        flags.put("FastFailover", false);
        flags.put("DataSync", true);
        // The flag map is keyed by the short flag name, without the "features." prefix.
        // isFeatureFlagSet takes the full key, whereas verifyFeatureFlagSet takes the short name.
        assertEquals(flags, FeatureFlags.getFeatureFlags(config, true));
        assertTrue(FeatureFlags.isFeatureFlagSet(config, "features.DataSync"));
        FeatureFlags.verifyFeatureFlagSet(config, "DataSync");
    }

    @Test
    void unsetFlagsAndMissingKeysAreRefused() throws Exception {
        IAppConfig config = testConfig();
        // A flag that is present but false is refused with IllegalStateException, not treated as
        // missing.
        IllegalStateException off = assertThrows(IllegalStateException.class,
                () -> FeatureFlags.verifyFeatureFlagSet(config, "FastFailover"));
        assertEquals("Feature Flag [FastFailover] must be set to 'true'.", off.getMessage());
        // A missing key throws NoSuchElementException, and the message names the requested type.
        NoSuchElementException missing = assertThrows(NoSuchElementException.class, () -> config.getBool("nope"));
        assertEquals("Reading non-existent java.lang.Boolean key: nope", missing.getMessage());
    }
}
