/*
 * Deletes one Redis key; the delete count is discarded and the result is always null.
 */
package com.elverel.domain.caching.redis;

import redis.clients.jedis.Jedis;

public class DropValue implements IRedisCallback<Object> {

    private final byte[] m_key;

    public DropValue(byte[] key) {
        m_key = key.clone();
    }

    @Override
    public Object doAction(Jedis instance) {
        instance.del(m_key);
        return null;
    }
}
