/*
 * Reads sorted-set members by rank, lowest score first, from start to end inclusive.
 */
package com.elverel.domain.caching.redis;

import java.util.List;

import redis.clients.jedis.Jedis;

public class LoadZSet implements IRedisCallback<List<byte[]>> {

    private final byte[] m_key;
    private final long m_start;
    private final long m_end;

    /**
     * Negative indices count from the end, so a start of 0 and an end of -1 select every member.
     */
    public LoadZSet(byte[] key, long start, long end) {
        m_key = key;
        m_start = start;
        m_end = end;
    }

    @Override
    public List<byte[]> doAction(Jedis instance) {
        return instance.zrange(m_key, m_start, m_end);
    }

}
