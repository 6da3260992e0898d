/*
 * Tests the cache manager that the server start initializes, and holds helpers that
 * RedisCacheServiceTest imports: manager builds an uninitialized manager over the start's settings
 * plus overrides, node opens a Redis connection, and bytes and string convert UTF-8. The tests
 * cover storing through the shared Redis cache, an invalid cache type, calls refused after a
 * failed initialization, per-feature caches in public mode, the in-process cache, and shutdown
 * when a Spring context closes.
 */
package com.elverel.domain.caching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.elverel.ServerContext;
import com.elverel.core.configuration.spring.AppConfigSpringEnvironmentAdapter;
import com.elverel.service.discovery.ServiceDiscoveryClient;
import com.tableau.core.config.IAppConfig;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

import redis.clients.jedis.Jedis;

/**
 * The external cache that the start initializes, and the caches other settings choose.
 */
public class ExternalCacheManagerServiceTest {

    /** A manager, not yet initialized, over the start's settings with the given key, value, ... overrides. */
    public static ExternalCacheManagerService manager(String... overrides) {
        // Overrides come in key, value pairs, so an odd count fails with an index past the end;
        // for example ("a","1","b") reads overrides[3].
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < overrides.length; i += 2) {
            values.put(overrides[i], overrides[i + 1]);
        }
        StandardEnvironment environment = new StandardEnvironment();
        // addFirst gives the overrides precedence over every source copied from the running
        // server, which are appended after them in their own order.
        environment.getPropertySources().addFirst(new MapPropertySource("test", values));
        ServerContext.get().getEnvironment().getPropertySources().forEach(environment.getPropertySources()::addLast);
        IAppConfig app = new AppConfigSpringEnvironmentAdapter(environment);
        return new ExternalCacheManagerService(app, new NullCacheService<>(), new ServiceDiscoveryClient(app));
    }

    /** A connection to a Redis node of the tests; 6393 needs the password. */
    public static Jedis node(int port) {
        Jedis jedis = new Jedis("127.0.0.1", port);
        // Only the node on port 6393 gets an AUTH call; the other nodes are used without
        // authenticating.
        if (port == 6393) {
            jedis.auth("cachepw");
        }
        return jedis;
    }

    public static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String string(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    @Test
    void startStoresAndLoadsThroughRedis() {
        ICacheInitializer start = ServerContext.bean(ICacheInitializer.class);
        ICacheService<String, byte[]> cache = start.getCacheService();
        // The start hands out its cache as a DelegateCacheServiceInitializer, and this is the type
        // that callers see.
        assertInstanceOf(DelegateCacheServiceInitializer.class, cache);

        cache.store("ecm:k1", bytes("v1"));
        assertEquals("v1", string(cache.load("ecm:k1").get()));
        try (Jedis a = node(6391); Jedis b = node(6392)) {
            // The key lives on one of the two shared nodes, so the check reads whichever node has
            // it.
            assertEquals("v1", a.exists("ecm:k1") ? a.get("ecm:k1") : b.get("ecm:k1"));
        }
        // on-prem (neither SaaS nor Public): every feature gets the shared cache
        assertSame(cache, start.getPrivateCacheService("feature1"));
    }

    @Test
    void unknownCacheTypeFailsTheStart() {
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> manager("external_cache.cache_type", "memcached").initializeCaches());
        assertEquals("Did not specify valid cache type: memcached", e.getMessage());
    }

    @Test
    void failedInitializationRefusesCalls() {
        // a negative timeout waits without limit, until the initialization ends
        for (String timeout : List.of("1", "-1")) {
            // With the iam authentication mode the initialization is expected to fail. Both the
            // one-second timeout and the unlimited wait must end with the manager refusing loads.
            ExternalCacheManagerService manager = manager("redis.authentication_mode", "iam",
                                                          "external_cache.init_timeout_in_seconds", timeout);
            manager.initializeCaches();
            // assertTimeoutPreemptively aborts after 10 seconds, so a load that blocked forever
            // under the -1 timeout fails the test instead of hanging it.
            IllegalStateException e = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(
                    IllegalStateException.class, () -> manager.getCacheService().load("ecm:k1")));
            assertEquals("Not initialized yet.", e.getMessage());
        }
    }

    @Test
    void publicModeGivesEachFeatureItsOwnCache() {
        // With public.enabled, each feature reads its own hosts and password keys: feature1 points
        // at node 6393, and feature2 at a host without a port.
        ExternalCacheManagerService manager = manager("public.enabled", "true",
                                                      "cacheserver.feature1.hosts", "127.0.0.1:6393",
                                                      "redis.feature1.password", "cachepw",
                                                      "cacheserver.feature2.hosts", "127.0.0.1");
        manager.initializeCaches();
        try (Jedis privateNode = node(6393)) {
            ICacheService<String, byte[]> cache = manager.getPrivateCacheService("feature1");
            assertNotSame(manager.getCacheService(), cache);
            // A second lookup returns the same instance, so the private cache is built at most
            // once per feature.
            assertSame(cache, manager.getPrivateCacheService("feature1"));
            cache.store("ecm:pk", bytes("pv"));
            assertEquals("pv", privateNode.get("ecm:pk"));

            // A feature with no hosts setting falls back to the shared cache.
            assertSame(manager.getCacheService(), manager.getPrivateCacheService("nofeature"));

            // a host without a port leaves the feature a no-op cache
            ICacheService<String, byte[]> noop = manager.getPrivateCacheService("feature2");
            noop.store("ecm:pk2", bytes("pv"));
            assertFalse(noop.load("ecm:pk2").isPresent());
        } finally {
            // shutdown in finally runs even when an assertion fails, so the manager's caches are
            // stopped either way.
            manager.shutdown();
        }
    }

    @Test
    void inProcessCacheKeepsValuesOnly() {
        // inprocess_unbounded keeps plain values only. The map, set, list and sorted-set loads
        // come back empty, and asking for the lock service throws.
        ExternalCacheManagerService manager = manager("external_cache.cache_type", "inprocess_unbounded");
        manager.initializeCaches();
        ICacheService<String, byte[]> cache = manager.getCacheService();

        cache.store("u", bytes("1"));
        assertEquals("1", string(cache.load("u").get()));
        cache.drop("u");
        assertFalse(cache.load("u").isPresent());
        // None of the four sizes can be negative, so a zero sum shows that all of them are zero in
        // a single assertion.
        assertEquals(0, cache.loadMap("u").size() + cache.loadSet("u").size() + cache.loadList("u").size()
                        + cache.loadSortedSet("u", 0, -1).size());
        assertThrows(UnsupportedOperationException.class, cache::getLockService);
    }

    @Test
    void closingTheContextShutsTheCachesDown() throws InterruptedException {
        ExternalCacheManagerService manager = manager();
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // Registering the existing instance lets the closing of the context drive the
            // manager's shutdown.
            context.registerBean(ExternalCacheManagerService.class, () -> manager);
            context.refresh();
            manager.initializeCaches();
            manager.getCacheService().store("ecm:k2", bytes("v2"));
        }
        // the shutdown runs on a background thread
        for (int i = 0; i < 50 && isServing(manager.getCacheService()); i++) {
            Thread.sleep(100);
        }
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> manager.getCacheService().load("ecm:k2"));
        assertEquals("Not initialized yet.", e.getMessage());
    }

    /**
     * A stopped manager throws IllegalStateException from load. A missing key alone still counts
     * as serving.
     */
    private static boolean isServing(ICacheService<String, byte[]> cache) {
        try {
            cache.load("ecm:k2");
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }
}
