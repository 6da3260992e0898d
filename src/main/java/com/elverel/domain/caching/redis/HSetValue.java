/*
 * Writes field-value pairs into one Redis hash, either directly on a connection, returning the
 * reply count, or queued inside a transaction.
 */
package com.elverel.domain.caching.redis;

import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Transaction;

public class HSetValue implements IRedisCallback<Long> {

    private final byte[] m_key;
    private final Map<byte[], byte[]> m_hash;

    public HSetValue(byte[] key, Map<byte[], byte[]> hash) {
        m_key = key.clone();
        // The hash map is kept by reference rather than copied like the key.
        m_hash = hash;
    }

    @Override
    public Long doAction(Jedis instance) {
        return instance.hset(m_key, m_hash);
    }

    @Override
    public void doAction(Transaction transaction) {
        transaction.hset(m_key, m_hash);
    }

}
