/*
 * Registers reencryptable assets by name at construction, with two of them gated by configuration
 * flags. runKeychainReencryption reads the current key ID once and asks each asset to reencrypt
 * its keychains to that key in batches. It logs each asset's row count and returns the sum.
 */
package com.elverel.core.encryption;

import com.tableau.core.config.IAppConfig;
import com.elverel.domain.content.IReencryptable;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Runs keychain reencryption over all registered reencryptable assets.
 *
 */
@Service
public class KeychainReencryptionRunner
{
    /**
     * Batch size used by the no-argument overload.
     */
    private static final int BATCH_SIZE = 10;
    /**
     * Both flags are read only in the constructor, so changing them has no effect on an existing
     * instance.
     */
    private static final String CREDENTIALS_SERVICE_DEPLOYMENT_FEATURE_FLAG = "features.DeployCredentialsService";
    public static final String CENTRALIZED_CONNECTION_MANAGEMENT_FEATURE_FLAG = "features.CentralizedConnectionManagement";

    private final IAppConfig m_appConfig;
    /**
     * Used only to look up the current key ID before each run.
     */
    private EncryptedAttributesService m_encryptionAttributesService;

    // List of all reencryptables to run reencryption on
    private final Map<String, IReencryptable> m_reencryptableAssets;
    private Logger m_logger = LoggerFactory.getLogger(getClass());

    @Autowired
    public KeychainReencryptionRunner(
            EncryptedAttributesService encryptService,
            IAppConfig appConfig,
            @Qualifier("reencryptableDatasource") IReencryptable datasource,
            @Qualifier("reencryptableFlow") IReencryptable flow,
            @Qualifier("reencryptableSystemUser") IReencryptable systemUser,
            @Qualifier("reencryptableManagedKeychain") IReencryptable managedKeychain,
            @Qualifier("reencryptableWorkbook") IReencryptable workbook,
            @Qualifier("reencryptableAnalyticsExtensionsConfig") IReencryptable analyticsExtensionsConfig,
            @Qualifier("reencryptableInternalCredential") IReencryptable internalCredential,
            @Qualifier("reencryptablePublishedConnectionRevision") IReencryptable publishedConnectionRevision,
            @Qualifier("reencryptableSiteKeychain") IReencryptable siteKeychain,
            @Qualifier("reencryptableKeychainEntry") IReencryptable keychainEntry)
    {
        m_encryptionAttributesService = encryptService;
        m_appConfig = appConfig;
        // A HashMap keyed by fixed names, so each asset is run once per call but in no defined
        // order.
        m_reencryptableAssets = new HashMap<>();
        m_reencryptableAssets.put("datasource", datasource);
        m_reencryptableAssets.put("flow", flow);
        m_reencryptableAssets.put("systemUser", systemUser);
        m_reencryptableAssets.put("managedKeychain", managedKeychain);
        m_reencryptableAssets.put("workbook", workbook);
        m_reencryptableAssets.put("analyticsExtensionsConfig", analyticsExtensionsConfig);
        // When the flag is off, the injected bean is still required but is never run.
        if(m_appConfig.getBool(CREDENTIALS_SERVICE_DEPLOYMENT_FEATURE_FLAG)) {
            m_reencryptableAssets.put("internalCredential", internalCredential);
        }
        if(m_appConfig.getBool(CENTRALIZED_CONNECTION_MANAGEMENT_FEATURE_FLAG)) {
            m_reencryptableAssets.put("publishedConnectionRevision", publishedConnectionRevision);
        }
        m_reencryptableAssets.put("siteKeychain", siteKeychain);
        m_reencryptableAssets.put("keychainEntry", keychainEntry);
        
        if ( m_logger.isDebugEnabled() ) 
        	m_logger.debug( "ReencryptKeychainsService initialized" );
    }

    /**
     * A batch size of zero or less throws before any asset is touched.
     */
    public int runKeychainReencryption(int batchSize) {
        if (batchSize <= 0) {
            throw new IllegalArgumentException("Invalid Batch Size (must be greater than 0): " + batchSize);
        }
        m_logger.info("starting reencryption of keychains using ReencryptKeychainsService");

        int totalUpdates = 0;
        // Computed once before the loop so every asset targets the same key. An exception from one
        // asset stops the loop, but assets already processed keep their updates.
        EncryptionProperty currentId = new EncryptionProperty(m_encryptionAttributesService.getCurrentKeyID());
        for (Map.Entry<String, IReencryptable> entry : m_reencryptableAssets.entrySet()) {
            int updateCount = entry.getValue().reencryptEncryptedKeychains(batchSize,currentId);
            m_logger.info("completed reencryption of columns in " + entry.getKey() + ". Rows updated: " + updateCount);
            // The total is the plain sum of the asset counts; for example, counts 3, 0 and 5
            // return 8.
            totalUpdates += updateCount;
        }
        m_logger.info("reencryption of all keychains is complete. A total of " + totalUpdates + " rows were modified");
        return totalUpdates;
    }

    public int runKeychainReencryption() {
        // Runs with the default batch size of 10.
        return runKeychainReencryption(BATCH_SIZE);
    }
}
