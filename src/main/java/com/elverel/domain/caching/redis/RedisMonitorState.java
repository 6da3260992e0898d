package com.elverel.domain.caching.redis;

import com.elverel.domain.caching.util.health.IMonitorState;
import com.elverel.instrumentation.Instrumentation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisException;

/**
 * this do the job of calling PING and keeping track of whether or not Redis is contactable.
 * It is used by the health monitoring framework to decide whether or not it wants to
 * try to send redis requests there
 *
 */
public class RedisMonitorState implements IMonitorState<JedisPool> {

  private static final String ACTIVE_CONNECTIONS_METRIC            = "redis.pool.connections.active";
  private static final String IDLE_CONNECTIONS_METRIC              = "redis.pool.connections.idle";
  private static final String WAITING_CONNECTIONS_METRIC           = "redis.pool.connections.waiting";
  private static final String MAX_CONNECTIONS_METRIC               = "redis.pool.connections.max";

  /**
   * Volatile so that isOnline callers on other threads see the latest health-check result without
   * locking.
   */
  private volatile boolean m_online;
  private final JedisPool m_pool;
  private final String m_name;

  // if we think that we are offline then we will retry contacting the redis server
  // up to MAX_RETRIES times before we go back to waiting for the next health check
  private static final int MAX_RETRIES = 3;

  protected Logger m_logger = LoggerFactory.getLogger(RedisMonitorState.class);

  public RedisMonitorState(String name, JedisPool pool) {
    m_name = name;
    m_pool = pool;
    // optimistically suppose that we are online
    m_online = true;
  }

  @Override
  public void checkStatus() {
    // Metrics are recorded before the PING so they are still reported when Redis is down. A
    // failure here is only logged and never stops the check.
    recordPoolMetrics();
    // retry a number of times before settling on
    // the offline state
    int tries = 0;
    // While offline this sends at most four PINGs, the first plus MAX_RETRIES retries, because
    // tries passes the bound at 0, 1 and 2. It stops at the first success.
    do {
      checkStatusImpl();
    } while (!m_online && tries++ < MAX_RETRIES);
  }

  /**
   * capture metrics allowing monitoring of the current state of the Redis connection pool
   */
  private void recordPoolMetrics() {
    try {
      // The name suffix keeps the gauges of several pools apart.
      Instrumentation.gauge(ACTIVE_CONNECTIONS_METRIC + "." + m_name, m_pool.getNumActive());
      Instrumentation.gauge(IDLE_CONNECTIONS_METRIC + "." + m_name, m_pool.getNumIdle());
      Instrumentation.gauge(WAITING_CONNECTIONS_METRIC + "." + m_name, m_pool.getNumWaiters());
      Instrumentation.gauge(MAX_CONNECTIONS_METRIC + "." + m_name, m_pool.getMaxTotal());
    } catch (Exception e) {
      m_logger.warn("Error recording Redis pool metrics", e);
    }
  }

  /**
   * Contact Redis and try run a PING. If we succeed we are online,
   * otherwise we will suppose that we are offline until we succeed
   */
  private void checkStatusImpl() {
    // Try-with-resources hands the connection back to the pool. A JedisException while borrowing
    // it also lands in the catch.
    try (Jedis instance = m_pool.getResource()) {
      String pingRet = instance.ping();
      // Any reply other than "PONG", null included, marks Redis offline.
      m_online = "PONG".equals(pingRet);
      if (!m_online) {
        m_logger.warn("jedis ping failed, return={}", pingRet == null ? "NULL" : pingRet);
      }
    } catch (JedisException e) {
      m_logger.warn("jedis threw exception!", e);
      m_online = false;
    }
  }

  @Override
  public boolean isOnline() {
    return m_online;
  }

  @Override
  public JedisPool get() {
    return m_pool;
  }

}
