package com.elverel.domain.caching;

import com.tableau.core.config.IAppConfig;
import com.elverel.domain.caching.redis.RedisCacheService;
import com.elverel.domain.caching.redis.RedisConnectionInfo;
import com.elverel.service.discovery.ServiceDiscoveryClient;

import javax.annotation.PreDestroy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Manages initialization, access and shutdown of external caches.
 * This is a singleton instance, meaning that access to the underlying
 * cache service should be thread-safe (that is, implement ICacheService
 * as a singleton too.)
 */
@Service
public class ExternalCacheManagerService implements ICacheInitializer {
    // Set once by a configuration setting.
    private ICacheService<String, byte[]> m_sharedService;

    // A list of private cache service objects keyed by Feature ID. This is
    // used for the Public/SaaS flavors of Tableau Server.
    private Map<String, ICacheService<String, byte[]>> m_privateServices;

    // Used during initialization, allows access to configurations.
    private final IAppConfig m_app;

    private final Logger m_logger;

    private final ServiceDiscoveryClient m_discoveryClient;

    /* An instance field to lock on. */
    private final Object m_lock;

    // NOTE: Spring Boot will configure @Autowired constructors. This may cause
    // unexpected results if you forget to apply the annotation and create other
    // non-default constructors.
    @Autowired
    public ExternalCacheManagerService(final IAppConfig app,
                                       final ICacheService<String, byte[]> service,
                                       final ServiceDiscoveryClient discoveryClient) {
        m_lock = new Object();
        m_app = app;
        // Stays the shared cache unless initializeCaches creates a replacement.
        m_sharedService = service;

        m_discoveryClient = discoveryClient;
        m_logger = LoggerFactory.getLogger(ExternalCacheManagerService.class);

        // A concurrent map, so lookups in getPrivateCacheService need no lock; only insertion
        // takes m_lock.
        m_privateServices = new ConcurrentHashMap<>();
    }

    /**
     * Call this before destroying this object.
     */
    @PreDestroy
    public void shutdown() {
        m_sharedService.shutdown();
        for (final ICacheService<String, byte[]> privateService : m_privateServices.values()) {
            privateService.shutdown();
        }
        // Emptied so that a later lookup creates a fresh service instead of returning a stopped
        // one.
        m_privateServices.clear();
    }

    /**
     * Returns null when external caching is disabled or no Redis connection info is found. Returns
     * a no-op cache when Jedis is off for this process or no hosts are listed. Throws for any
     * other cache type. A non-null result is wrapped and is already initializing.
     */
    private ICacheService<String, byte[]> createCacheService(final String featureId) {
        ICacheService<String, byte[]> service;

        if (m_app.getBool("native_api.external_cache_disable")) {
            // External caches disabled
            m_logger.info("All external caching disabled.");
            return null;
        } else {
            // Type matching ignores case; for example, "Redis" selects the Redis branch.
            final String type = m_app.getString("external_cache.cache_type").toLowerCase();
            switch (type) {
                case "inprocess_unbounded":
                    m_logger.info("Using an unbounded in-memory cache.");
                    service = new ThreadsafeUnboundedCacheService<>();
                    break;
                case "redis": {
                    final String process = m_app.getString("process_type");

                    // The switch is read per process type; for example, process "vizqlserver"
                    // reads "vizqlserver.jedis.external_cache.enabled".
                    if (m_app.getBool(process + ".jedis.external_cache.enabled")) {
                        // Attempt to establish a connection by obtaining the connection info.
                        // If nothing can be found, we'll bail and drop to the next level out.
                        final RedisConnectionInfo connectionInfo;
                        // A null featureId means the shared cache; a private cache uses the
                        // feature's own connection info.
                        if (null == featureId) {
                            connectionInfo = RedisConnectionInfo.loadSharedConnectionInfo(
                                    m_logger, m_app, m_discoveryClient);
                        } else {
                            connectionInfo = RedisConnectionInfo.loadPrivateConnectionInfo(
                                    m_logger, m_app, featureId);
                        }
                        if (connectionInfo == null) {
                            return null;
                        } else if (!connectionInfo.hosts.isEmpty()) {
                            // At least one host entry was found. Proceed with creating the service.
                            m_logger.info("initializing redis cache service for {}.", process);
                            service = new RedisCacheService(m_app, connectionInfo);
                            // Leaves the switch with the Redis service; every other path in this
                            // case falls through to the no-op service below.
                            break;
                        } else { // There has to be at least one host entry.
                            m_logger.info("No cacheserver hosts provided in the configuration."); // FIXME: Consider raising an exception?
                        }
                    } else {
                        m_logger.info("Jedis deactivated.");
                    }
                    // Otherwise create a no-op service.
                    service = new NullCacheService<>();
                    break;
                }
                case "cassandra":
                    throw new IllegalStateException("Cassandra cache support has been removed.");
                default:
                    throw new IllegalStateException("Did not specify valid cache type: " + type);
            }
        }

        // Every created service, including the in-memory and no-op ones, is wrapped. Callers then
        // block until its initialization ends or this timeout passes; a negative value waits
        // forever.
        final long timeout = m_app.getLong("external_cache.init_timeout_in_seconds");
        final ICacheService<String, byte[]> delegateService
                = new DelegateCacheServiceInitializer<>(service, timeout);
        delegateService.initialize();
        return delegateService;
    }

    /**
     * Initializes all configured caches.
     */
    public void initializeCaches() {
        final ICacheService<String, byte[]> service = createCacheService(null);
        // On null, the shared cache remains the one given to the constructor.
        if (service != null) {
            m_sharedService = service;
        }
    }

    /**
     * Convenience method to get the default cache process layer configured by
     * the application configuration. This may still return null if no cache
     * was configured.
     */
    public ICacheService<String, byte[]> getCacheService() {
        return m_sharedService;
    }

    /**
     * Convenience method to get the private cache service layer configured by
     * the application configuration. The given feature ID is used as access key.
     * This may still return null if no cache was configured.
     */
    public ICacheService<String, byte[]> getPrivateCacheService(final String featureId) {
        // On-prem only when neither SaaS nor public is enabled; in that case every feature shares
        // one cache.
        final boolean isOnPrem = (!m_app.getBool("saas.enabled")) && (!m_app.getBool("public.enabled"));
        if (isOnPrem) {
            // For on-prem environments, just return the shared cache, since a single tenant process
            // layer makes sense here.
            return m_sharedService;
        } else {
            final ICacheService<String, byte[]> service = m_privateServices.get(featureId);
            if (service != null) {
                return service;
            } else {
                // Created outside the lock, so concurrent first calls for one feature may each
                // build a service; the locked block below keeps only the first.
                final ICacheService<String, byte[]> newService = createCacheService(featureId);
                // In case we cannot create a new private instance of the cache service,
                // fall back to the shared one.
                if (newService == null) {
                    // This indicates there is no dedicated Redis cluster available.
                    m_logger.warn("Using the shared Redis instance for feature ID {}.", featureId);
                    // Nothing is stored for the feature, so each later call tries to create a
                    // private service again.
                    return m_sharedService;
                } else {
                    m_logger.info("Created a private cache service for feature ID '{}'.", featureId);
                    final ICacheService<String, byte[]> oldService;
                    synchronized (m_lock) {
                        // Re-checked under the lock, because another thread may have stored its
                        // service since the lookup above.
                        oldService = m_privateServices.get(featureId);
                        if (oldService == null) {
                            m_privateServices.put(featureId, newService);
                            return newService;
                        }
                    }
                    m_logger.warn("Destroying a secondary cache service object for feature ID {}.", featureId);
                    // The surplus service is discarded; its shutdown first waits for its own
                    // initialization to finish.
                    newService.shutdown();
                    return oldService;
                }
            }
        }
    }
}
