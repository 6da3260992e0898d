package com.elverel.domain.caching.redis;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

/**
 * Acquires the lock when it is free, or renews its time to live when the given owner holds it.
 */
public class AcquireOrRenewLockCallback implements IRedisCallback<Boolean> {

    /** Renews the time to live only while the key holds the owner, in one step on the server. */
    private static final byte[] s_renewScript = ("if redis.call('get', KEYS[1]) == ARGV[1] then "
            + "return redis.call('pexpire', KEYS[1], ARGV[2]) else return 0 end").getBytes(StandardCharsets.UTF_8);

    private final byte[] m_key;
    private final byte[] m_owner;
    private final long m_ttlMs;

    public AcquireOrRenewLockCallback(byte[] key, byte[] owner, long ttlMs) {
        // Copied so that later changes to the caller's arrays cannot alter the lock.
        m_key = key.clone();
        m_owner = owner.clone();
        m_ttlMs = ttlMs;
    }

    @Override
    public Boolean doAction(Jedis instance) {
        // SET with NX and PX answers OK only when the key was absent; the lock is then taken with
        // the given time to live.
        if ("OK".equals(instance.set(m_key, m_owner, SetParams.setParams().nx().px(m_ttlMs)))) {
            return true;
        }
        // Otherwise the script renews only while this owner holds the lock. It yields 0 when
        // another owner holds it or it expired in between. The TTL is sent as decimal text, e.g.
        // 30000 as "30000".
        return (Long) instance.eval(s_renewScript, Collections.singletonList(m_key),
                Arrays.asList(m_owner, String.valueOf(m_ttlMs).getBytes(StandardCharsets.UTF_8))) == 1;
    }
}
