package com.elverel.domain.caching;

/**
 * Starts the configured caches and hands them out.
 */
public interface ICacheInitializer {

    void initializeCaches();

    /**
     * Returns the shared cache, which initializeCaches may replace.
     */
    ICacheService<String, byte[]> getCacheService();

    /** @return the cache of the given feature, or the shared cache where there is none. */
    ICacheService<String, byte[]> getPrivateCacheService(String featureId);
}
