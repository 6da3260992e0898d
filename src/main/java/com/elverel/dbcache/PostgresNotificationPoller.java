/*
 * Keeps a PostgreSQL LISTEN on channel table_update and passes each notification's table and id to
 * CacheEvictor for eviction. A single scheduled thread runs each cycle: it opens and subscribes a
 * fresh connection, reads the notifications queued on the current one, then closes the current one
 * and keeps the fresh one. A SQLException while subscribing disables every Ehcache cache, and a
 * successful subscription re-enables them, so caching is on only while invalidations can arrive.
 */
package com.elverel.dbcache;

import com.tableau.core.config.IAppConfig;
import com.elverel.core.spring.ConditionalOnAppConfiguration;
import com.elverel.utils.json.JsonUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.sql.DataSource;

import net.sf.ehcache.CacheManager;

import org.postgresql.PGConnection;
import org.postgresql.PGNotification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnAppConfiguration(key = "hibernate_sql.second_level_cache_enabled")
public class PostgresNotificationPoller {
  /**
   * Seconds that Connection.isValid may take before the listening connection counts as dead.
   */
  private final int m_connectionValidationTimeoutInSeconds = 1;
  private final DataSource m_workgroupDataSource;
  private final IAppConfig m_app;
  private final Logger m_logger = LoggerFactory.getLogger(PostgresNotificationPoller.class);
  private final CacheEvictor m_cacheEvictor;
  private ScheduledExecutorService m_executorService;
  /**
   * Listening connection whose queued notifications the next cycle reads; it is replaced by a
   * fresh one each cycle and closed by stopPolling.
   */
  private Connection m_connection = null;
  private long m_numConnects = 0;

  /**
   * Constructs the PostgresNotificationPoller class
   *
   * @param workgroupDataSource provides a workgroup db connection
   * @param app provides the app config
   * @param cacheEvictor provides the ability to purge an entity from the cache
   */
  @Autowired
  public PostgresNotificationPoller(
      @Qualifier("workgroupDataSource") DataSource workgroupDataSource,
      IAppConfig app, CacheEvictor cacheEvictor) {
    m_app = app;
    m_workgroupDataSource = workgroupDataSource;
    m_cacheEvictor = cacheEvictor;
    if (m_app.getBool("hibernate_sql.second_level_cache_enabled")) {
      try {
        m_logger.info("Subscribing to postgres notification channel");
        m_connection = createConnection();
        m_executorService = Executors.newSingleThreadScheduledExecutor();
        // Zero initial delay, then 500 ms from the end of one run to the start of the next, so
        // runs never overlap on the single thread.
        m_executorService.scheduleWithFixedDelay(this::processNotifications, 0, 500, TimeUnit.MILLISECONDS);
      } catch (SQLException | RuntimeException ex) {
        m_logger.error("Failed to subscribe to postgres notification channel. " +
            "Disabling hibernate second level caching", ex);
        // No executor exists on this path and enableCaching is called from nowhere else, so caches
        // stay disabled for this instance's lifetime.
        disableCaching();
      }
    }
  }

  private void disableCaching() {
    List<CacheManager> managers = CacheManager.ALL_CACHE_MANAGERS;
    for (CacheManager cacheManager : managers) {
      for (String cacheName : cacheManager.getCacheNames()) {
        cacheManager.getCache(cacheName).setDisabled(true);
      }
    }
  }

  private void enableCaching() {
    List<CacheManager> managers = CacheManager.ALL_CACHE_MANAGERS;
    for (CacheManager cacheManager : managers) {
      for (String cacheName : cacheManager.getCacheNames()) {
        cacheManager.getCache(cacheName).setDisabled(false);
      }
    }
  }

  @PreDestroy
  public void stopPolling() {
    // The executor is never created when subscribing failed
    if (m_executorService != null) {
      m_executorService.shutdown();
    }
    closeConnection(m_connection);
  }

  private void closeConnection(Connection conn) {
    try {
      if (conn != null && !conn.isClosed()) {
        try (Statement stmt = conn.createStatement()) {
          // If the data source pools connections, dropping subscriptions first keeps a reused
          // connection from still receiving notifications; finally closes it even when UNLISTEN
          // fails.
          stmt.execute("UNLISTEN *");
        } finally {
          conn.close();
        }
      }
    } catch (SQLException ex) {
      m_logger.warn("Failed while closing connection: " + ex.getMessage(), ex);
    }
  }

  private Connection createConnection() throws SQLException {
    Connection conn = null;
    try {
      conn = m_workgroupDataSource.getConnection();
      try (Statement stmt = conn.createStatement()) {
        stmt.execute("LISTEN table_update");
      }
      // Once we have established a successful connection and registered with the listen
      // channel we can enable hibernate caching.
      enableCaching();
      m_numConnects++;
      m_logger.debug("Postgres polling connection established. num: " + String.valueOf(m_numConnects));
      return conn;
    } catch (SQLException ex) {
      m_logger.error("Failed to create postgres polling connection");
      // Disables caching, then rethrows so the constructor or the polling cycle handles the
      // failure.
      disableCaching();
      throw ex;
    }
  }

  // Every 500 ms a worker thread will attempt to connect to the db and listen for notifications
  private void processNotifications() {
    Connection newConn = null;
    try {
      newConn = createConnection();
      // Example: after a database restart the old connection fails the check, so it is closed, the
      // fresh one takes its place, and eviction resumes on the next cycle 500 ms later.
      if (m_connection == null || !m_connection.isValid(m_connectionValidationTimeoutInSeconds)) {
        m_logger.warn("Postgres polling connection is invalid skipping cache eviction");
        closeConnection(m_connection);
        m_connection = newConn;
        newConn = null;
        return;
      }
      PGConnection pgconn = m_connection.unwrap(PGConnection.class);
      // Notifications received since the previous call, read without waiting.
      PGNotification notifications[] = pgconn.getNotifications();
      if (notifications != null) {
        for (PGNotification notification : notifications) {
          // Expects a JSON object such as {"table":"clustersup_pattern","id":42}, which evicts id
          // 42 for that table; a missing "table" or a non-Integer id throws, ending the cycle with
          // the remaining notifications unprocessed and m_connection kept.
          HashMap<?, ?> payload = JsonUtil.objectFromJsonString(HashMap.class,
              notification.getParameter());
          m_cacheEvictor.evictFromCache(
              payload.get("table").toString(), (Integer) payload.get("id"));
        }
      }
      // The old connection is closed only after the new one is already listening.
      closeConnection(m_connection);
      m_connection = newConn;
      newConn = null;
    } catch (SQLException | RuntimeException ex) {
      m_logger.error("Failed to get notifications from postgres", ex);
      // Only a new connection that was not swapped in is closed; m_connection stays for the next
      // cycle.
      closeConnection(newConn);
    }
  }
}
