package com.elverel.domain.caching.redis;

import redis.clients.jedis.Jedis;

/**
 * Reads the string value at a cloned key; Jedis returns null when the key is absent.
 */
public class LoadValue implements IRedisCallback<byte[]> {

    private final byte[] m_key;

    public LoadValue(byte[] key) {
        m_key = key.clone();
    }

    @Override
    public byte[] doAction(Jedis instance) {
        return instance.get(m_key);
    }
}
