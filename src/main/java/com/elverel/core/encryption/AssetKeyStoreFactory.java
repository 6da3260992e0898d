/*
 * Chooses which asset key store to build from configuration flags, returning either a file-based
 * store read from the configured key file path or a config-based store. The checks run in a fixed
 * order and the first match wins, so public.enabled overrides every feature flag.
 */
package com.elverel.core.encryption;

import com.tableau.core.config.IAppConfig;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AssetKeyStoreFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(AssetKeyStoreFactory.class);

    static final String ASSET_KEY_FILEPATH_PROPERTY = "vizqlserver.encryption_asset_key_file";
    static final String CONFIG_BASED_FEATURE_FLAG = "features.AssetKeysNotInPodSettingsInTOL";
    static final String SECURE_ASSETKEYS_ONPREM_FEATURE_FLAG = "features.SecureAssetKeys";

    /**
     * Trace: public.enabled false, saas.enabled true and the config-based flag true give the
     * config-based store; with the flag false, and saas.enabled still true, the on-prem branch is
     * skipped and the file-based default applies.
     */
    public static IAssetKeyStore getAssetKeyStore(IAppConfig config) {
        if (isTableauPublic(config)) {
            LOGGER.debug("Creating file-based asset key store.");
            return new FileBasedAssetKeyStore(new File(config.getString(AssetKeyStoreFactory.ASSET_KEY_FILEPATH_PROPERTY)));
        } else if (isConfigBasedAssetKeysFeatureEnabled(config) && isTableauOnline(config)) {
            LOGGER.debug("Creating config-based asset key store.");
            return new ConfigBasedAssetKeyStore(config);
        } else if (isSecuringAssetKeysInOnPremEnabled(config) && !isTableauOnline(config)) {
            LOGGER.debug("Creating config-based asset key store.");
            return new ConfigBasedAssetKeyStore(config);
        } else {
            LOGGER.debug("Creating file-based asset key store.");
            return new FileBasedAssetKeyStore(new File(config.getString(AssetKeyStoreFactory.ASSET_KEY_FILEPATH_PROPERTY)));
        }
    }

    private static boolean isSecuringAssetKeysInOnPremEnabled(IAppConfig config) {
        return config.getBool(SECURE_ASSETKEYS_ONPREM_FEATURE_FLAG);
    }

    private static boolean isTableauOnline(IAppConfig config) {
        return config.getBool("saas.enabled");
    }

    private static boolean isTableauPublic(IAppConfig config) {
        return config.getBool("public.enabled");
    }

    private static boolean isConfigBasedAssetKeysFeatureEnabled(IAppConfig config) {
        return config.getBool(AssetKeyStoreFactory.CONFIG_BASED_FEATURE_FLAG);
    }
}
