/*
 * Builds a Jedis connection pool for one Redis host, using app settings and the stored connection
 * info to choose TLS and credentials. TLS is turned on by an explicit setting, or by the SaaS
 * secure-connection rule unless the host resolves to loopback, and it is always on in IAM mode.
 * Credentials are either IAM-based or a plain password. Only the TLS branch gives the client
 * config a socket factory, SSL parameters and a hostname verifier.
 */
package com.elverel.domain.caching.redis;

import com.tableau.core.config.IAppConfig;
import com.elverel.redis.utils.IAMJedisClientConfig;
import com.elverel.redis.utils.RedisIAMCredentials;
import com.elverel.redis.utils.RedisPasswordCredentials;
import com.elverel.utils.FIPS;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.RedisCredentials;

public final class JedisPoolManager {

    private final IAppConfig m_app;
    private final RedisConnectionInfo m_connectionInfo;
    private final Logger m_logger;

    public JedisPoolManager(IAppConfig app, RedisConnectionInfo connectionInfo) {
        m_app = app;
        m_connectionInfo = connectionInfo;
        m_logger = LoggerFactory.getLogger(getClass());
    }

    public JedisPool createJedisPool(JedisPoolConfig poolConfig, String host, int port, String password) {
        // Starts false, so the connection stays plain when the explicit setting is absent and SaaS
        // is off.
        Boolean enableSSL = false;
        // If the user explicitly enabled SSL in the server configuration, we enable it.
        if (m_app.getProperty("external_cache.ssl_tls_enabled", Boolean.class).orElse(false)) {
            enableSSL = true;
        } else if (m_app.getProperty("external_cache.enforce_secure_offnode_connection_in_online", Boolean.class).orElse(true)
                && m_app.getProperty("saas.enabled", Boolean.class).orElse(false)) {
            // If the SaaS feature is enabled and secure off-node connections are enforced,
            // then we enable SSL, except for a connection with a local instance of Redis.
            enableSSL = true;
            // The name lookup runs here; if it fails, a warning is logged and TLS stays on.
            try {
                InetAddress address = InetAddress.getByName(host);
                if (address.isLoopbackAddress()) {
                    m_logger.info("Disabling SSL for a local Redis server.");
                    enableSSL = false;
                }
            } catch (UnknownHostException | SecurityException e) {
                m_logger.warn("Error while resolving host name", e);
            }
        }

        // The match is exact and case-sensitive, so a null or "IAM" mode falls back to password
        // authentication.
        boolean useIAM = "iam".equals(m_connectionInfo.authenticationMode);
        RedisCredentials credentials;

        // This comes after the loopback check and overrides it, so a local server still gets TLS
        // under IAM.
        if(useIAM) {
          // IAM authentication always uses TLS.
          enableSSL = true;

          credentials = new RedisIAMCredentials(
            m_connectionInfo.userName,
            m_connectionInfo.clusterName,
            m_connectionInfo.regionName,
            m_connectionInfo.iamRoleArn); // May be null when no cross-account IAM role is configured.

          m_logger.info(String.format("Redis IAM authentication is enabled: username = %s, cluster name = %s, region = %s, cross-account IAM role = %s",
                                      m_connectionInfo.userName,
                                      m_connectionInfo.clusterName,
                                      m_connectionInfo.regionName,
                                      m_connectionInfo.iamRoleArn == null ? "None" : m_connectionInfo.iamRoleArn));

          // The password is not passed to the IAM credentials, so it is only reported.
          if(m_connectionInfo.password != null) {
            m_logger.warn("An unnecessary password is configured under IAM authentication.");
          }

        } else {
          // A null password is handed over as it is; the warning below reports the unauthenticated
          // setup.
          credentials = new RedisPasswordCredentials(m_connectionInfo.password);

          if(m_connectionInfo.password == null) {
            m_logger.warn("Redis is not configured to require authentication!");
          } else {
            m_logger.info("Redis password authentication is enabled for the default user.");
          }
        }

        m_logger.info("Redis SSL/TLS is " + (enableSSL ? "enabled" : "disabled"));

        IAMJedisClientConfig clientConfig;

        if (enableSSL) {
            // Hostname validation is on by default but can be disabled by configuration.
            boolean useHostnameValidation = m_app.getProperty("security.client.tls_hostname_validation", Boolean.class).orElse(true);
            // With validation off, the no-op verifier accepts any host name in the server
            // certificate.
            HostnameVerifier hostnameVerifier = useHostnameValidation ? SSLConnectionSocketFactory.getDefaultHostnameVerifier()
                                                                      : NoopHostnameVerifier.INSTANCE;

            // Default parameters; nothing is set on them here.
            SSLParameters sslParameters = new SSLParameters();
            SSLSocketFactory sslSocketFactory = null;

            // Create an FIPS-compliant SSLFactory object without parameters to use the default truststore.
            try {
              SSLContext sslContext = FIPS.getSSLContext("TLSv1.2");
              // Null key managers, trust managers and random source make the JSSE defaults apply.
              sslContext.init(null, null, null);
              sslSocketFactory = sslContext.getSocketFactory();
            } catch (Exception e) {
              // The failure is only logged, so the pool is still built in TLS mode with a null
              // socket factory.
              m_logger.warn("Error while creating an SSLSocketFactory", e);
            }
            clientConfig = new IAMJedisClientConfig(credentials,
                                                    m_connectionInfo.connectionTimeoutMs,
                                                    m_connectionInfo.operationsTimeoutMs,
                                                    sslSocketFactory,
                                                    sslParameters,
                                                    hostnameVerifier);
        } else {
            // Without TLS, only the credentials and the two timeouts are given.
            clientConfig = new IAMJedisClientConfig(credentials,
                                                    m_connectionInfo.connectionTimeoutMs,
                                                    m_connectionInfo.operationsTimeoutMs);
        }

        // Host and port come from the arguments; the connection info supplies only credentials and
        // timeouts.
        return new JedisPool(poolConfig, new HostAndPort(host, port), clientConfig);
    }
}
