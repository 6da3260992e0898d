/*
 * An immutable JedisClientConfig built from fixed values. The two public constructors choose plain
 * or TLS connections and both funnel into the private one, which stores every setting. The getters
 * then hand these settings back to Jedis unchanged. Credentials are fixed at construction, so the
 * supplier always returns the same object.
 */
package com.elverel.redis.utils;

import java.util.function.Supplier;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;

import redis.clients.jedis.JedisClientConfig;
import redis.clients.jedis.RedisCredentials;

/**
 * Jedis client settings: credentials, timeouts and optional TLS.
 */
public final class IAMJedisClientConfig implements JedisClientConfig {

    private final RedisCredentials m_credentials;
    private final int m_connectionTimeoutMs;
    private final int m_socketTimeoutMs;
    private final boolean m_ssl;
    private final SSLSocketFactory m_sslSocketFactory;
    private final SSLParameters m_sslParameters;
    private final HostnameVerifier m_hostnameVerifier;

    /** Plain connections. */
    public IAMJedisClientConfig(RedisCredentials credentials, int connectionTimeoutMs, int socketTimeoutMs) {
        // Sets ssl to false and leaves the socket factory, parameters and hostname verifier null.
        this(credentials, connectionTimeoutMs, socketTimeoutMs, false, null, null, null);
    }

    /** TLS connections; a null socket factory means the default one. */
    public IAMJedisClientConfig(RedisCredentials credentials, int connectionTimeoutMs, int socketTimeoutMs,
                                SSLSocketFactory sslSocketFactory, SSLParameters sslParameters,
                                HostnameVerifier hostnameVerifier) {
        // Sets ssl to true and stores the factory, parameters and verifier exactly as given, nulls
        // included.
        this(credentials, connectionTimeoutMs, socketTimeoutMs, true, sslSocketFactory, sslParameters,
             hostnameVerifier);
    }

    private IAMJedisClientConfig(RedisCredentials credentials, int connectionTimeoutMs, int socketTimeoutMs,
                                 boolean ssl, SSLSocketFactory sslSocketFactory, SSLParameters sslParameters,
                                 HostnameVerifier hostnameVerifier) {
        m_credentials = credentials;
        m_connectionTimeoutMs = connectionTimeoutMs;
        m_socketTimeoutMs = socketTimeoutMs;
        m_ssl = ssl;
        m_sslSocketFactory = sslSocketFactory;
        m_sslParameters = sslParameters;
        m_hostnameVerifier = hostnameVerifier;
    }

    @Override
    public int getConnectionTimeoutMillis() {
        return m_connectionTimeoutMs;
    }

    @Override
    public int getSocketTimeoutMillis() {
        return m_socketTimeoutMs;
    }

    @Override
    public Supplier<RedisCredentials> getCredentialsProvider() {
        // The supplier captures the stored credentials, so every call yields the same object and
        // nothing is refreshed after construction.
        return () -> m_credentials;
    }

    @Override
    public boolean isSsl() {
        return m_ssl;
    }

    @Override
    public SSLSocketFactory getSslSocketFactory() {
        return m_sslSocketFactory;
    }

    @Override
    public SSLParameters getSslParameters() {
        return m_sslParameters;
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return m_hostnameVerifier;
    }

    @Override
    public boolean isAutoNegotiateProtocol() {
        // Always returns false, whatever the constructor received.
        return false;
    }
}
