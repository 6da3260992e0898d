/*
 * Takes a Redis lock by storing the owner bytes under the key only if the key is absent, with an
 * expiry in milliseconds.
 */
package com.elverel.domain.caching.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class AcquireLockCallback implements IRedisCallback<Boolean> {

    private final byte[] m_key;
    private final byte[] m_owner;
    private final long m_ttlMs;

    public AcquireLockCallback(byte[] key, byte[] owner, long ttlMs) {
        m_key = key.clone();
        m_owner = owner.clone();
        m_ttlMs = ttlMs;
    }

    @Override
    public Boolean doAction(Jedis instance) {
        String result = instance.set(m_key, m_owner, SetParams.setParams().nx().px(m_ttlMs));
        // When NX blocks the write because the lock is held, the reply is not "OK", so the result
        // is false.
        return ("OK".equals(result));
    }
}
