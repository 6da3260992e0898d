package com.elverel.domain.caching;

import com.google.common.base.Optional;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A key-value cache service. The sorted-set and lock members have defaults for caches that have no such support.
 *
 * @param <K> Key type
 * @param <V> Value type
 */
public interface ICacheService<K, V> {

    void initialize();

    void shutdown();

    void store(K key, V val);

    /** Stores a value that expires after the given number of seconds. */
    void store(K key, V val, int ttlSeconds);

    /** @return the value stored for the key, or absent. */
    Optional<V> load(K key);

    void drop(K key);

    Map<V, V> loadMap(K key);

    Set<V> loadSet(K key);

    List<V> loadList(K key);

    /**
     * The default does nothing, so caches without sorted sets drop this data without error.
     */
    default void storeSortedSet(K key, Map<V, Double> scoreMembers) {
    }

    /** @return the members ranked from start to end, inclusive. */
    default List<V> loadSortedSet(K key, long start, long end) {
        // The default always returns an empty list.
        return Collections.emptyList();
    }

    /** Stores the sorted set and the hashes in one transaction. */
    default void storeSortedSetAndHashes(K sortedSetKey, Map<V, Double> scoreMembers,
            Map<K, Map<V, V>> hashEntries) {
    }

    /**
     * Callers must expect UnsupportedOperationException from caches that keep this default.
     */
    default ILockService getLockService() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " has no lock service");
    }
}
