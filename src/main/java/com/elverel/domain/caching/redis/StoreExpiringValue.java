package com.elverel.domain.caching.redis;

import redis.clients.jedis.Jedis;

/**
 * Stores a value to redis along with the specified time to live.  The value will be removed
 * from redis after the specified number of seconds.
 */
public class StoreExpiringValue implements IRedisCallback<Object>
{
    private final byte[] m_key;
    private final byte[] m_val;
    private final long m_ttl;

    /**
     * The key and value arrays are cloned, so later changes to the caller's arrays do not alter
     * what is stored. A null key or value throws here, not in doAction.
     */
    public StoreExpiringValue(byte[] key, int ttl, byte[] val)
    {
        m_key = key.clone();
        m_val = val.clone();
        m_ttl = ttl;
    }

    @Override
    public Object doAction(Jedis instance)
    {
        // SETEX needs a positive time to live; Redis rejects zero or negative seconds.
        instance.setex(m_key, m_ttl, m_val);
        return null;
    }
}
