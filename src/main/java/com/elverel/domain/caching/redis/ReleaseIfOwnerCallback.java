package com.elverel.domain.caching.redis;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import redis.clients.jedis.Jedis;

/**
 * Removes the key if its current value matches the given owner.
 *
 */
public class ReleaseIfOwnerCallback implements IRedisCallback<Boolean>
{
    /** Deletes the key only while it holds the owner, in one step on the server. */
    private static final byte[] s_releaseScript = ("if redis.call('get', KEYS[1]) == ARGV[1] then "
            + "return redis.call('del', KEYS[1]) else return 0 end").getBytes(StandardCharsets.UTF_8);

    private final byte[] m_key;
    
    private final byte[] m_owner;
    
    public ReleaseIfOwnerCallback(byte[] key, byte[] owner)
    {
        // Copies are taken, so later writes to the caller's arrays do not change which key or
        // owner is used.
        m_key = key.clone();
        m_owner = owner.clone();
    }

    @Override
    public Boolean doAction(Jedis instance)
    {
        // The script returns DEL's count only when the stored bytes equal the owner, and 0
        // otherwise. True means the key was deleted.
        return (Long) instance.eval(s_releaseScript, Collections.singletonList(m_key),
                                    Collections.singletonList(m_owner)) > 0;
    }

}
