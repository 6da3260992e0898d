package com.elverel.domain.caching.redis;

import java.util.Arrays;

import redis.clients.jedis.Jedis;

/**
 * Removes the key if its current value matches the given owner.
 *
 */
public class ReleaseIfOwnerCallback implements IRedisCallback<Boolean>
{
    private final byte[] m_key;
    
    private final byte[] m_owner;
    
    public ReleaseIfOwnerCallback(byte[] key, byte[] owner)
    {
        m_key = key.clone();
        m_owner = owner.clone();
    }

    @Override
    public Boolean doAction(Jedis instance)
    {
        byte[] current = instance.get(m_key);
        if (current == null || !Arrays.equals(current, m_owner))
        {
            return false;
        }
        return instance.del(m_key) > 0;
    }

}
