/*
 * Reads a whole Redis list, because the range 0 to -1 runs from the first element to the last.
 */
package com.elverel.domain.caching.redis;

import java.util.List;

import redis.clients.jedis.Jedis;

public class LoadList implements IRedisCallback<List<byte[]>> {

    private byte[] m_key;

    public LoadList(byte[] key) {
        m_key = key;
    }

    @Override
    public List<byte[]> doAction(Jedis instance) {
        return instance.lrange(m_key, 0, -1);
    }

}
