package com.elverel.domain.caching.redis;

import java.util.Arrays;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

/**
 * Acquires the lock when it is free, or renews its time to live when the given owner holds it.
 */
public class AcquireOrRenewLockCallback implements IRedisCallback<Boolean> {

    private final byte[] m_key;
    private final byte[] m_owner;
    private final long m_ttlMs;

    public AcquireOrRenewLockCallback(byte[] key, byte[] owner, long ttlMs) {
        m_key = key.clone();
        m_owner = owner.clone();
        m_ttlMs = ttlMs;
    }

    @Override
    public Boolean doAction(Jedis instance) {
        if ("OK".equals(instance.set(m_key, m_owner, SetParams.setParams().nx().px(m_ttlMs)))) {
            return true;
        }
        if (Arrays.equals(instance.get(m_key), m_owner)) {
            return instance.pexpire(m_key, m_ttlMs) == 1;
        }
        return false;
    }
}
