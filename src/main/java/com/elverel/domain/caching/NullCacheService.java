/*
 * A cache service that does nothing: writes, drops, initialize and shutdown are ignored, and every
 * read reports that nothing is stored.
 */
package com.elverel.domain.caching;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * Null cache object that stores nothing and loads nothing.
 * @param <K> Key type
 * @param <V> Value type
 */
@Service
public class NullCacheService <K, V> implements ICacheService<K, V> {

    @Override
    public void initialize() { }

    @Override
    public void shutdown() { }

    @Override
    public void store(K key, V val) { }

    @Override
    public void store(K key, V val, int ttlSeconds) { }

    @Override
    public Optional<V> load(K key) {
        // Returns absent rather than null, so callers can test for a value without a null check.
        return Optional.absent();
    }

    @Override
    public void drop(K key) { }

    @Override
    public Map<V, V> loadMap(K key) {
        // Each collection read returns a new, empty, mutable collection, so changing it has no
        // effect on later calls.
        return Maps.newHashMap();
    }

    @Override
    public Set<V> loadSet(K key) {
        return Sets.newHashSet();
    }

    @Override
    public List<V> loadList(K key) {
        return Lists.newArrayList();
    }
}
