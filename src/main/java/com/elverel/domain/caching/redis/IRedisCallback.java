package com.elverel.domain.caching.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Transaction;

// This is an interface for Redis connection actions like LoadMap, etc
public interface IRedisCallback<ResultType> {

    // Action to perform an operation on the Jedis instance
    ResultType doAction(Jedis instance);

    // Action to perform an operation on the Transaction
    default void doAction(Transaction transaction) {
        // Only callbacks that override this can be part of a MultiExecTransaction.
        throw new UnsupportedOperationException(getClass().getSimpleName()
                + " does not support transactional execution");
    }
}
