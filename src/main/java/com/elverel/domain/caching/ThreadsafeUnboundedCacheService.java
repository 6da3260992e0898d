package com.elverel.domain.caching;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Really inefficient cache service using a ConcurrentHashMap.  Does not pay attention to capacity.  Does not
 * expire items.  Don't use this for real work.  This exists only to support not having to set up
 * a memcached or redis or whatever.
 * @param <K> Key type
 * @param <V> Value type
 */
public class ThreadsafeUnboundedCacheService <K, V> implements ICacheService<K, V> {

    /**
     * ConcurrentHashMap rejects null keys and values with NullPointerException.
     */
    private final ConcurrentHashMap<K, V> m_map = new ConcurrentHashMap<>();

    @Override
    public void initialize() { }

    @Override
    public void shutdown() { }

    @Override
    public void store(K key, V val) {
        m_map.put(key, val);
    }

    @Override
    public void store(K key, V val, int ttlSeconds) {
        // The time to live is ignored; entries stay until they are dropped.
        m_map.put(key, val);
    }

    @Override
    public Optional<V> load(K key) {
        // A missing key yields absent.
        return Optional.fromNullable(m_map.get(key));
    }

    @Override
    public void drop(K key) {
        m_map.remove(key);
    }

    @Override
    public Map<V, V> loadMap(K key) {
        // Maps, sets and lists are never stored, so these methods always return new empty
        // collections.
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
