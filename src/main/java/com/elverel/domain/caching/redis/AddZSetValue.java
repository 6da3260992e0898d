/*
 * Adds scored members to one Redis sorted set, either at once on a connection, returning the reply
 * count, or queued inside a transaction.
 */
package com.elverel.domain.caching.redis;

import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Transaction;

public class AddZSetValue implements IRedisCallback<Long> {

    private final byte[] m_key;
    private final Map<byte[], Double> m_scoreMembers;

    public AddZSetValue(byte[] key, Map<byte[], Double> scoreMembers) {
        m_key = key.clone();
        // Only the key is cloned; the map is kept by reference, so changes made to it later are
        // seen here.
        m_scoreMembers = scoreMembers;
    }

    @Override
    public Long doAction(Jedis instance) {
        return instance.zadd(m_key, m_scoreMembers);
    }

    @Override
    public void doAction(Transaction transaction) {
        transaction.zadd(m_key, m_scoreMembers);
    }
}
