/*
 * Runs a list of callbacks as one Redis MULTI/EXEC block: each callback queues its command, and
 * exec returns their replies in list order.
 */
package com.elverel.domain.caching.redis;

import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Transaction;

public class MultiExecTransaction implements IRedisCallback<List<Object>> {

    private final List<IRedisCallback<?>> m_callbacks;

    public MultiExecTransaction(List<IRedisCallback<?>> callbacks) {
        m_callbacks = callbacks;
    }

    @Override
    public List<Object> doAction(Jedis instance) {
        try (Transaction transaction = instance.multi()) {
            for (IRedisCallback<?> callback : m_callbacks) {
                // A callback that does not override the transactional doAction throws
                // UnsupportedOperationException here, before exec runs.
                callback.doAction(transaction);
            }
            return transaction.exec();
        }
    }

}
