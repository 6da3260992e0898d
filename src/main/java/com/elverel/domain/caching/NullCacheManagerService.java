/*
 * A cache manager with no caches: initialization does nothing, and both lookups return null for
 * any feature ID.
 */
package com.elverel.domain.caching;

// TODO: Move inside of test boundaries
public class NullCacheManagerService implements ICacheInitializer {
    @Override
    public void initializeCaches() {
    }

    @Override
    public ICacheService<String, byte[]> getCacheService() {
        return null;
    }

    @Override
    public ICacheService<String, byte[]> getPrivateCacheService(final String featureId) {
        return null;
    }
}
