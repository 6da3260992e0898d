/*
 * Exercises the shared Redis cache that the server start builds over nodes 6391 and 6392. It
 * covers lifetimes, the map, set, list and sorted-set loads, a transaction over a sorted set and
 * hashes, the lock service, the spread of keys over both nodes, and failover when one node stops.
 * The helpers read key lifetimes straight from both nodes and turn byte values into strings. The
 * tests that share the start's cache use "rcs:" keys and drop or overwrite them first.
 */
package com.elverel.domain.caching.redis;

import static com.elverel.domain.caching.ExternalCacheManagerServiceTest.bytes;
import static com.elverel.domain.caching.ExternalCacheManagerServiceTest.manager;
import static com.elverel.domain.caching.ExternalCacheManagerServiceTest.node;
import static com.elverel.domain.caching.ExternalCacheManagerServiceTest.string;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.ServerContext;
import com.elverel.domain.caching.ExternalCacheManagerService;
import com.elverel.domain.caching.ICacheInitializer;
import com.elverel.domain.caching.ICacheService;
import com.elverel.domain.caching.ILockService;
import com.elverel.domain.caching.util.health.HealthChecker;
import com.tableau.core.config.IAppConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.params.ShutdownParams;

/**
 * The start's shared cache on the Redis nodes 6391 and 6392.
 */
class RedisCacheServiceTest {

    private static ICacheService<String, byte[]> cache() {
        return ServerContext.bean(ICacheInitializer.class).getCacheService();
    }

    /** Milliseconds the key has left on whichever shared node holds it; negative when none does. */
    private static long pttl(String key) {
        try (Jedis a = node(6391); Jedis b = node(6392)) {
            // PTTL answers -2 for a missing key and -1 for a key without expiry. The max therefore
            // picks the node that holds the key with a lifetime, and the result is negative when
            // neither node does.
            return Math.max(a.pttl(key), b.pttl(key));
        }
    }

    private static List<String> strings(Collection<byte[]> values) {
        return values.stream().map(v -> string(v)).collect(Collectors.toList());
    }

    @Test
    void storeLoadAndDropWithLifetimeClamp() {
        ICacheService<String, byte[]> cache = cache();
        cache.store("rcs:k1", bytes("v1")); // seven days, clamped to the 1440 minutes of the settings
        long ttl = pttl("rcs:k1");
        // 1440 minutes is 86,400,000 ms; the lower bound leaves ten seconds between the store and
        // the read.
        assertTrue(ttl > 86_390_000 && ttl <= 86_400_000, "ttl " + ttl);
        // The 30,000 ms upper bound shows that this third argument is a lifetime in seconds.
        cache.store("rcs:k2", bytes("v2"), 30);
        ttl = pttl("rcs:k2");
        assertTrue(ttl > 25_000 && ttl <= 30_000, "ttl " + ttl);
        assertEquals("v2", string(cache.load("rcs:k2").get()));

        cache.drop("rcs:k1");
        assertFalse(cache.load("rcs:k1").isPresent());
    }

    @Test
    void loadsMapsSetsListsAndSortedSets() {
        try (Jedis a = node(6391); Jedis b = node(6392)) {
            for (Jedis n : List.of(a, b)) {
                // The data is written straight to both nodes, so the loads find it whichever node
                // the key routes to. The delete first clears values left by earlier runs.
                n.del("rcs:h1", "rcs:s1", "rcs:l1");
                n.hset("rcs:h1", "f", "v");
                n.sadd("rcs:s1", "x", "y");
                n.rpush("rcs:l1", "p", "q", "r");
            }
        }
        ICacheService<String, byte[]> cache = cache();
        Map<byte[], byte[]> map = cache.loadMap("rcs:h1");
        assertEquals("f=v", map.entrySet().stream().map(e -> string(e.getKey()) + "=" + string(e.getValue()))
                                .collect(Collectors.joining()));
        assertEquals(2, cache.loadSet("rcs:s1").size());
        assertEquals(List.of("p", "q", "r"), strings(cache.loadList("rcs:l1")));

        cache.storeSortedSet("rcs:z1", Map.of(bytes("a"), 1.0, bytes("b"), 2.0, bytes("c"), 3.0));
        // The range is inclusive and ordered by ascending score, so 0..1 gives the two lowest
        // members, a and b.
        assertEquals(List.of("a", "b"), strings(cache.loadSortedSet("rcs:z1", 0, 1)));

        // absent keys give empty results, not null
        assertTrue(cache.loadMap("rcs:none").isEmpty() && cache.loadSet("rcs:none").isEmpty()
                   && cache.loadList("rcs:none").isEmpty());
    }

    @Test
    void transactionWritesTheSortedSetAndHashesOnOneNode() {
        ICacheService<String, byte[]> cache = cache();
        cache.drop("rcs:zs");
        for (int i = 0; i < 10; i++) {
            // Each of the ten calls adds one member and one hash, so the sorted set ends with ten
            // members.
            cache.storeSortedSetAndHashes("rcs:zs", Map.of(bytes("m" + i), (double) i),
                                          Map.of("rcs:zh" + i, Map.of(bytes("f"), bytes("x" + i))));
        }
        assertEquals(10, cache.loadSortedSet("rcs:zs", 0, -1).size());
        // the sorted set's key routes the whole transaction
        try (Jedis a = node(6391); Jedis b = node(6392)) {
            // Every hash must sit on the node that holds the sorted set, even though the hash keys
            // differ.
            Jedis home = a.exists("rcs:zs") ? a : b;
            for (int i = 0; i < 10; i++) {
                assertEquals("x" + i, home.hget("rcs:zh" + i, "f"));
            }
        }
    }

    @Test
    void lockIsHeldRenewedAndReleasedByItsOwnerOnly() {
        ICacheService<String, byte[]> cache = cache();
        ILockService locks = cache.getLockService();
        cache.drop("rcs:lk");

        // Once o1 holds the lock, o2 can neither take it, renew it nor release it.
        assertTrue(locks.tryAcquire("rcs:lk", "o1", 5000));
        assertFalse(locks.tryAcquire("rcs:lk", "o2", 5000));
        assertFalse(locks.tryAcquireOrRenew("rcs:lk", "o2", 60000));
        assertFalse(locks.releaseIfOwner("rcs:lk", "o2"));
        // The owner's renewal sets the new 60-second lifetime, which the pttl check sees as above
        // the first 5 seconds.
        assertTrue(locks.tryAcquireOrRenew("rcs:lk", "o1", 60000));
        assertTrue(pttl("rcs:lk") > 5000);
        assertTrue(locks.releaseIfOwner("rcs:lk", "o1"));
        // After the release, another owner can take the lock at once.
        assertTrue(locks.tryAcquire("rcs:lk", "o2", 5000));
        cache.drop("rcs:lk");
    }

    @Test
    void keysAreRoutedOverBothNodes() {
        ICacheService<String, byte[]> cache = cache();
        for (int i = 0; i < 40; i++) {
            cache.store("rcs:r" + i, bytes("v"));
        }
        try (Jedis a = node(6391); Jedis b = node(6392)) {
            int onA = 0;
            int onB = 0;
            for (int i = 0; i < 40; i++) {
                onA += a.exists("rcs:r" + i) ? 1 : 0;
                onB += b.exists("rcs:r" + i) ? 1 : 0;
            }
            // The counts must add up to 40 and both be positive, so the keys are spread over the
            // two nodes.
            assertEquals(40, onA + onB);
            assertTrue(onA > 0 && onB > 0, onA + " on 6391, " + onB + " on 6392");
        }
    }

    @Test
    void callsFailOverWhenANodeStops() throws Exception {
        // The one-second health check delay lets the second round, after 1.5 s of sleep, run once
        // the check has marked the stopped node offline.
        ExternalCacheManagerService manager = manager("redis.health_check_delay_in_s", "1");
        manager.initializeCaches();
        ICacheService<String, byte[]> cache = manager.getCacheService();
        cache.drop("rcs:f");
        List<String> restart = new ArrayList<>(List.of("redis-server", "--bind", "127.0.0.1", "--port", "6392",
                "--save", "", "--appendonly", "no", "--daemonize", "yes"));
        try (Jedis stopped = node(6392)) {
            // Records the stopped node's dir, pidfile and logfile so that the restart brings it
            // back with the same files; empty values are left out.
            stopped.configGet("dir", "pidfile", "logfile").forEach((k, v) -> {
                if (!v.isEmpty()) {
                    restart.addAll(List.of("--" + k, v));
                }
            });
            // nosave stops the node without writing a snapshot.
            stopped.shutdown(ShutdownParams.shutdownParams().nosave());
        }
        try {
            // first by the failed connection, then past the health check that marks the node offline
            for (int round = 0; round < 2; round++) {
                for (int i = 0; i < 20; i++) {
                    // Each round writes new values, so a load that returned the previous round's
                    // value would fail.
                    cache.store("rcs:f" + i, bytes("v" + round));
                    assertEquals("v" + round, string(cache.load("rcs:f" + i).get()));
                }
                Thread.sleep(1500);
            }
            try (JedisPool pool = new JedisPool("127.0.0.1", 6392)) {
                // A separate monitor over a fresh pool confirms that the node reports as offline.
                RedisMonitorState state = new RedisMonitorState("stopped", pool);
                state.checkStatus();
                assertFalse(state.isOnline());
            }
        } finally {
            manager.shutdown();
            // The restart must exit with 0; with --daemonize yes the command returns once the
            // server has forked.
            assertEquals(0, new ProcessBuilder(restart).inheritIO().start().waitFor());
            // Waits up to about five seconds for the node to answer PING before other tests use
            // it.
            for (int i = 0; i < 50 && !isUp(); i++) {
                Thread.sleep(100);
            }
            // let the start's own health check see the node back
            Thread.sleep(1000L * (ServerContext.bean(IAppConfig.class).getInt("redis.health_check_delay_in_s") + 1));
        }
    }

    @Test
    void healthCheckerWithoutMonitorsStops() {
        HealthChecker<JedisPool> checker = new HealthChecker<>(List.of(), 1);
        // The checker with an empty monitor list must stop within 10 seconds instead of blocking.
        assertTimeoutPreemptively(Duration.ofSeconds(10), checker::stop);
    }

    private static boolean isUp() {
        // Any failure to connect or ping counts as down.
        try (Jedis n = node(6392)) {
            return "PONG".equals(n.ping());
        } catch (RuntimeException e) {
            return false;
        }
    }
}
