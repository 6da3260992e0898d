package com.elverel.core;

import com.newrelic.api.agent.Trace;
import com.tableau.core.config.IAppConfig;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * Convenience functions for working with feature flags (boolean configuration
 * properties using a naming convention)
 */
public final class FeatureFlags {
    private FeatureFlags() {
        // Util class
    }

    public static final String FEATURES_PREFIX = "features.";

    @Trace
    public static boolean isFeatureFlagSet(IAppConfig config, String flagName) {
        // A flag that is absent counts as false.
        return getFeatureFlag(config, flagName, false);
    }

    /**
     * Lookup feature flag, allowing for explicit default value
     */
    public static boolean getFeatureFlag(IAppConfig config, String flagName, boolean defaultValue) {
        // Names that already carry the prefix are used as given, so "x" and "features.x" read the
        // same property instead of "features.features.x".
        if (flagName.startsWith(FEATURES_PREFIX)) {
            return config.getProperty(flagName, Boolean.class).orElse(defaultValue);
        } else {
            return config.getProperty("features." + flagName, Boolean.class).orElse(defaultValue);
        }
    }

    /**
     * Returns Map keyed by feature flag name with boolean values.
     * If trimFeaturesPrefix is true, then the 'features.' prefix will be trimmed.
     */
    public static Map<String, Boolean> getFeatureFlags(IAppConfig config, boolean trimFeaturesPrefix) {
        // Every key shares the prefix, so trimming cannot create duplicate keys. A value that
        // converts to null makes toMap throw.
        return config.getMatchingKeys(s -> s.startsWith(FEATURES_PREFIX)).stream()
                .collect(Collectors.toMap(k -> trimFeaturesPrefix ? k.substring(FEATURES_PREFIX.length()) : k, config::getBool));
    }

    /** If a feature flag is not set to true, an IllegalStateException is thrown */
    public static void verifyFeatureFlagSet(IAppConfig config, String featureFlag) {
        if (!isFeatureFlagSet(config, featureFlag)) {
            throw new IllegalStateException("Feature Flag [" + featureFlag + "] must be set to 'true'.");
        }
    }
}
