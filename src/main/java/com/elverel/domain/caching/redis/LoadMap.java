package com.elverel.domain.caching.redis;

import java.util.Map;

import redis.clients.jedis.Jedis;

/**
 * Fetches every field and value of one Redis hash in a single HGETALL; a missing key gives an
 * empty map.
 */
public class LoadMap implements IRedisCallback<Map<byte[], byte[]>> {

    private byte[] m_key;

    public LoadMap(byte[] key) {
        m_key = key;
    }

    @Override
    public Map<byte[], byte[]> doAction(Jedis instance) {
        return instance.hgetAll(m_key);
    }
}
