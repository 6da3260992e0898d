package com.elverel.domain.caching.redis;

import java.util.Set;

import redis.clients.jedis.Jedis;

/**
 * Fetches every member of one Redis set with SMEMBERS; a missing key gives an empty set.
 */
public class LoadSet implements IRedisCallback<Set<byte[]>> {

    private byte[] m_key;

    public LoadSet(byte[] key) {
        m_key = key;
    }

    @Override
    public Set<byte[]> doAction(Jedis instance) {
        return instance.smembers(m_key);
    }
}
