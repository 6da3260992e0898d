package com.elverel.redis.utils;

import redis.clients.jedis.RedisCredentials;

/**
 * The password of the default Redis user; none when null.
 */
public final class RedisPasswordCredentials implements RedisCredentials {

    private final String m_password;

    public RedisPasswordCredentials(String password) {
        m_password = password;
    }

    @Override
    public char[] getPassword() {
        // toCharArray makes a new array on each call, so a caller that clears it leaves the stored
        // password intact; a null password stays null.
        return m_password == null ? null : m_password.toCharArray();
    }
}
