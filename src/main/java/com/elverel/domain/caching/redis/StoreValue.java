/*
 * Writes a key and value to Redis with no expiry; doAction returns null.
 */
package com.elverel.domain.caching.redis;

import redis.clients.jedis.Jedis;

/**
 * Stores a value to the redis service.
 */
public class StoreValue implements IRedisCallback<Object>
{
    private final byte[] m_key;
    private final byte[] m_val;

    public StoreValue(byte[] key, byte[] val)
    {
        // Clones keep later edits to the caller's arrays out of the write.
        m_key = key.clone();
        m_val = val.clone();
    }

    @Override
    public Object doAction(Jedis instance)
    {
        instance.set(m_key, m_val);
        return null;
    }
}
