package com.elverel.dbcache;

import com.tableau.core.config.IAppConfig;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;
import javax.persistence.EntityManagerFactory;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.management.ManagementService;

import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class purges an entity in the 2nd level cache given it's table and id. This
 * provides a pluggable mechanism for any service to trigger eviction as needed.
 */
@Component
public final class CacheEvictor {
  private final Logger m_logger = LoggerFactory.getLogger(CacheEvictor.class);
  // Stores a mapping from table name to entity class name
  private final ConcurrentHashMap<String, String> m_tableToEntityMap = new ConcurrentHashMap<>();
  private final IAppConfig m_app;
  private EntityManagerFactory m_entityManagerFactory;

  /**
   * Constructs the CacheEvictor class
   *
   * @param app provides the app config
   * @param entityManagerFactory provides the underlying entityManager to communicate with the db
   */
  @Autowired
  public CacheEvictor(IAppConfig app, EntityManagerFactory entityManagerFactory) {
    m_app = app;
    m_entityManagerFactory = entityManagerFactory;
    if (m_app.getBool("hibernate_sql.second_level_cache_enabled")) {
      List<CacheManager> managers = CacheManager.ALL_CACHE_MANAGERS;
      // Exposes the cache managers through the platform JMX server
      MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
      for (CacheManager cacheManager : managers) {
        // Registers the manager and its caches with statistics, but not cache configurations.
        // Managers created after this constructor are never exposed.
        ManagementService.registerMBeans(cacheManager, mBeanServer, true, true, false, true);
      }
    }
  }

  /**
   * Registers a mapping of table name to entity caches. These mappings allows for us to use table
   * name as the key for mapping a database notification to an entity when evicting from the
   * 2nd level cache.
   *
   * @param tableName Name of the table you are enabling 2nd level caching for.
   *        Example: clustersup_pattern
   *
   * @param fullyQualifiedEntityClassName Fully qualified class name for the entity.
   *        DO NOT use table name.
   *        Example: com.elverel.model.clustersup.entity.Pattern
   *
   * @return true if the entity class has a second level cache registered.
   */
  public boolean registerEntityForEviction(String tableName, String fullyQualifiedEntityClassName) {
    // When caching is disabled, arguments are not validated and the call always returns false.
    if (m_app.getBool("hibernate_sql.second_level_cache_enabled")) {
      if (tableName == null || tableName.isEmpty()) {
        throw new IllegalArgumentException("tableName cannot be null or empty");
      }
      if (fullyQualifiedEntityClassName == null || fullyQualifiedEntityClassName.isEmpty()) {
        throw new IllegalArgumentException("fullyQualifiedEntityClassName cannot be null or empty");
      }
      List<CacheManager> managers = CacheManager.ALL_CACHE_MANAGERS;
      // Make sure this entity has a second level cache declared
      if (managers.size() > 0) {
        for (CacheManager cacheManager : managers) {
          // The cache region must be named exactly as the entity class, or the table is not
          // registered.
          Cache cache = cacheManager.getCache(fullyQualifiedEntityClassName);
          if (cache != null) {
            // The first class registered for a table wins; a later call with another class still
            // returns true but keeps the old mapping.
            m_tableToEntityMap.putIfAbsent(tableName, fullyQualifiedEntityClassName);
            m_logger.info("Registered {} table to {} cache", tableName, fullyQualifiedEntityClassName);
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Evicts an entity from the 2nd level cache given it's table name and id.
   *
   * @param tableName Name of the table that had an update.
   *        Example: clustersup_pattern
   *
   * @param id Pk id of the row that had an update.
   */
  public void evictFromCache(String tableName, int id) {
    // Unlike registration, bad input is logged rather than thrown, so notification handlers keep
    // running.
    if (tableName == null || tableName.isEmpty()) {
      m_logger.error("tableName cannot be null or empty");
      return;
    }
    String entityClassName = m_tableToEntityMap.get(tableName);
    // Tables never registered, or whose entity had no cache, end here and are not evicted.
    if (entityClassName == null) {
      m_logger.error("Entity for table {} not found in cache map. Unable to evict entity from cache",
          tableName);
      return;
    }
    try {
      SessionFactory sessionFactory = m_entityManagerFactory.unwrap(SessionFactory.class);
      Class<?> entityClass = Class.forName(entityClassName);
      m_logger.debug("Evicting class: {} id: {}", entityClass.getName(), id);
      sessionFactory.getCache().evict(entityClass, id);
    } catch (RuntimeException | ClassNotFoundException ex) {
      m_logger.error("Failed to evict entity with id {} from cache for table {} class {}",
          id, tableName, entityClassName, ex);
    }
  }
}
