package com.elverel.domain.caching.redis;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.BaseEncoding;
import com.tableau.core.config.IAppConfig;
import com.elverel.domain.caching.ICacheService;
import com.elverel.domain.caching.ILockService;
import com.elverel.domain.caching.util.health.HealthChecker;
import com.elverel.domain.caching.util.health.IMonitorState;
import com.elverel.domain.caching.util.routing.ConsistentHash;
import com.elverel.domain.caching.util.routing.IRoutingStrategy;
import com.elverel.domain.caching.util.routing.NamedObject;
import com.elverel.utils.FIPS;
import com.elverel.core.util.Pair;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;

/**
 * The cache service implementation backed by Redis.
 */
public final class RedisCacheService implements ICacheService<String, byte[]> {

  /** Application configuration. */
  private final IAppConfig m_app;
  
  /** Logger. */
  private final Logger m_logger;

  private final RedisConnectionInfo m_connectionInfo;

  /** Routing strategy over the monitored Jedis pools. It is set during initialize and cleared on shutdown. */
  private volatile IRoutingStrategy<RedisMonitorState> m_strategy;

  /** Asynchronous health checker for monitoring remote Redis instances. */
  private HealthChecker<JedisPool> m_healthChecker;

  /**
   * Set in initialize. Store caps lifetimes at m_maxDataLifetimeSeconds only while enforcement is
   * on.
   */
  private volatile boolean m_enforceDataLifetime;
  private volatile int m_maxDataLifetimeSeconds;

  private JedisPoolManager m_jedisPoolManager;
  /**
   * Constructor.
   *
   * @param app The application configuration.
   * @param connectionInfo The connection info to use
   */
  public RedisCacheService(final IAppConfig app, RedisConnectionInfo connectionInfo) {
    m_app = app;
    m_connectionInfo = connectionInfo;
    m_logger = LoggerFactory.getLogger(this.getClass());
    m_jedisPoolManager = new JedisPoolManager(app, connectionInfo);
  }

  /**
   * Initialize the service.
   */
  @Override
  public void initialize() {
    // Pool sizes are read from the vizqlserver keys whatever the process type.
    final int connections = m_app.getInt("vizqlserver.jedis.external_cache.num_connections");
    final int idleConnections = m_app.getInt("vizqlserver.jedis.external_cache.num_idle_connections");
    final int evictionDelay = m_app.getInt("vizqlserver.jedis.external_cache.eviction_run_delay_s");
    final int maxIdleTime = m_app.getInt("vizqlserver.jedis.external_cache.max_idle_time_s");

    final JedisPoolConfig config = new JedisPoolConfig();
    // A borrow waits for a free connection instead of failing when all connections are in use.
    config.setBlockWhenExhausted(true);

    config.setMaxTotal(connections);
    config.setMaxIdle(idleConnections);
    // Minimum and maximum idle are equal, so the pool keeps that many idle connections rather than
    // letting them drop below it.
    config.setMinIdle(idleConnections);
    // make sure the connection is still valid before we give it to the user
    config.setTestOnBorrow(true);
    config.setTimeBetweenEvictionRuns(Duration.ofSeconds(evictionDelay));
    config.setMinEvictableIdleDuration(Duration.ofSeconds(maxIdleTime));

    int numHosts = m_connectionInfo.hosts.size();

    List<NamedObject<RedisMonitorState>> pools = Lists.newArrayListWithCapacity(numHosts);
    List<IMonitorState<JedisPool>> monitors = Lists.newArrayListWithCapacity(numHosts);

    // Password details are logged only for the shared cache, and the rotation data only in SaaS or
    // public mode.
    if ((m_connectionInfo.featureId == null) && (m_connectionInfo.password != null)) {
      m_logger.info("Redis is configured with a non-empty password.");
      if (m_app.getBool("saas.enabled") || m_app.getBool("public.enabled")) {
        logInfoForRedisPasswordRotation(m_connectionInfo.password);
      }
    }
    
    // One pool and one monitor per host; every pool uses the same config.
    for (Pair<String, Integer> server : m_connectionInfo.hosts) {
      final String host = server.first;
      final int port = server.second;
      
      // create a new pool for each cache server
      JedisPool pool = m_jedisPoolManager.createJedisPool(config, host, port, m_connectionInfo.password);
      
      // create a monitor for the pool, giving it a unique, readable name
      String service = String.format("%s_%s", host, port);
      // The name is host_port; for example, host cache1 on port 6379 gives "cache1_6379". The same
      // name identifies the pool in the routing strategy.
      RedisMonitorState monitor = new RedisMonitorState(service, pool);
      
      monitors.add(monitor);
      pools.add(NamedObject.get(service, monitor));

      m_logger.info(String.format("Started Jedis pool with %d connections to Redis cache server '%s'.",
        connections, service));
      
      // try to collect some useful configuration information
      try (Jedis conn = pool.getResource()) {
        HashMap<String, String> serverInfoKeys = new HashMap<>();
        serverInfoKeys.put("redis_version", null);
        serverInfoKeys.put("os", null);
        serverInfoKeys.put("maxmemory", null);
        serverInfoKeys.put("maxmemory_policy", null);
        // INFO output is CRLF-separated "key:value" lines. Lines with more than one colon are
        // dropped, and wanted keys that are not found stay null in the log.
        Arrays.stream(conn.info().split("\\r\\n"))
          .map(x -> x.split(":"))
          .filter(x -> x.length == 2 && serverInfoKeys.keySet().contains(x[0]))
          .forEach(x -> serverInfoKeys.put(x[0], x[1]));
        
        m_logger.info(String.format("Redis cache server '%s' is running with the following configuration: %s.",
          service, serverInfoKeys));
      } catch (JedisConnectionException jex) {
        // Failures while reading server info are only logged; the pool is kept and initialization
        // continues.
        m_logger.warn("Error accessing a jedis connection: ", jex);
      } catch (Exception e) {
        m_logger.info("Error parsing redis server info", e);
      }
    }

    // generate the strategy based on all the options that we have
    m_strategy = new ConsistentHash<>(pools);

    // intialize the health checker with the monitors created
    int delay = m_app.getInt("redis.health_check_delay_in_s");
    // tryOnServers skips any pool whose monitor reports it offline.
    m_healthChecker = new HealthChecker<>(monitors, delay);

    m_enforceDataLifetime = m_app.getBool("native_api.external_cache_enforce_data_lifetime");
    int maxDataLifetimeMinutes = m_app.getInt("native_api.external_cache_max_data_lifetime_minutes");
    // A non-positive setting falls back to 24 * 60 = 1440 minutes, which is 86400 seconds.
    if (maxDataLifetimeMinutes <= 0) {
      maxDataLifetimeMinutes = 24 * 60;
    }
    // For example, 60 minutes gives 3600 seconds.
    m_maxDataLifetimeSeconds = maxDataLifetimeMinutes * 60;
  }

  private void logInfoForRedisPasswordRotation(final String passwordValue) {
    // log two pieces of info to enable validation of a completed password rotation
    logPasswordRotationTimestamp();
    
    // log a SHA-256 hash of part of the redis password so that later we can
    // verify equality between this hash and one calculated elsewhere against the
    // newly-rotated password
    if (!FIPS.isEnabled()) {
      // hash the first half of the password, rounded up for odd lengths
      final int validationSuffixNullTerminationOffset = 1;
      // Takes the first half, rounded up. A 7-character password hashes its first 4 characters; an
      // 8-character password also hashes its first 4.
      logHashedPassword(passwordValue.substring(0, (passwordValue.length() + validationSuffixNullTerminationOffset) / 2));
    }
  }

  /** Log the SHA-256 hash of the given input string with a preceding identifier, or log a message to indicate failure. */
  private void logHashedPassword(final String valueToHash) {
    final String message = "hashOfPartOfRedisPassword=";
    
    try {
      // generate the hash and encode it as lowercase hex
      final MessageDigest md = MessageDigest.getInstance("SHA-256");
      final byte[] hashedPassword = md.digest(valueToHash.getBytes(StandardCharsets.UTF_8));
      // Only the SHA-256 of the prefix, as lowercase hex, reaches the log.
      final String encodedPassword = BaseEncoding.base16().lowerCase().encode(hashedPassword);
      
      // log with identifier
      m_logger.info(message + encodedPassword + " (for validation of secret rotation)");
    } catch (NoSuchAlgorithmException e) {
      m_logger.warn(message + "NOT_SET");
    }
  }
  
  /** Log the the Redis-password-rotation timestamp (if it has been defined) or log a message to indicate that it is not (yet) defined.  */
  private void logPasswordRotationTimestamp() {
    final String message = "timestampOfRotationForRedisPassword=";
    
    try {
      // An empty setting is treated like a missing one; both log NOT_SET.
      final String rotationTimestamp = Strings.emptyToNull(m_app.getString("redis.password_rotation_timestamp")); // transform '' -> null
      if (rotationTimestamp == null) {
        m_logger.warn(message + "NOT_SET");
      } else {
        m_logger.info(message + rotationTimestamp);
      }
    } catch (NoSuchElementException e) {
      m_logger.warn(message + "NOT_SET");
    }
  }

  /**
   * Shutdown the service.
   */
  @Override
  public void shutdown() {
    // Health checks are stopped before the pools they watch are destroyed.
    m_healthChecker.stop();
    for (RedisMonitorState pool : m_strategy.getAllUnordered()) {
      try {
        // A pool that fails to close is logged, and the remaining pools are still destroyed.
        pool.get().destroy();
      } catch (JedisException e) {
        m_logger.error("Could not shutdown pool. ");
      }
    }

    // Null marks the shut-down state that executeRedisCommand checks.
    m_strategy = null;
  }

  /**
   * Store a field in the cache service with the given key and value. The key expires
   * after seven days.
   *
   * @param key The key.
   * @param val The value.
   */
  @Override
  public void store(final String key, final byte val[]) {
    // Seven days is 604800 seconds. With enforcement on and the default maximum, this becomes
    // 86400.
    store(key, val, 7 * 24 * 60 * 60);
  }

  /**
   * Store a field in the cache service, specifying the lifetime of the key.
   *
   * @param key The key.
   * @param val The value.
   * @param lifeTimeInSeconds The lifetime in seconds.
   */
  @Override
  public void store(final String key, byte val[], int lifeTimeInSeconds) {
    try {
      final byte physicalKey[] = makePhysicalCacheKey(key);
      // This only ever lowers a lifetime: 604800 with a maximum of 86400 becomes 86400, while
      // shorter lifetimes pass unchanged.
      if (m_enforceDataLifetime && lifeTimeInSeconds > m_maxDataLifetimeSeconds) {
        m_logger.info(String.format("RedisCacheService store longer than max data fifetime key: %s ttl %d.",
          key, lifeTimeInSeconds));
        lifeTimeInSeconds = m_maxDataLifetimeSeconds;
      }
      tryOnServers(
        physicalKey,
        new StoreExpiringValue(physicalKey, lifeTimeInSeconds, val));
    } catch (final UnsupportedEncodingException e) {
      m_logger.error("Failed to encode key string.");
    }
  }

  /**
   * Gets a value from the cache service for the given key. This will return
   * absent if the value has been removed, or if it was stored with a lifetime
   * and that lifetime has elapsed.
   *
   * @param key The key.
   * @return The value mapped to the given key, or absent.
   */
  @Override
  public Optional<byte[]> load(final String key) {
    try {
      final byte physicalKey[] = makePhysicalCacheKey(key);
      // Absent both when the key is missing and when no server could be reached.
      return Optional.fromNullable(tryOnServers(
        physicalKey,
        new LoadValue(physicalKey)));
    } catch (final UnsupportedEncodingException e) {
      m_logger.error("Failed to encode key string.");
      return Optional.absent();
    }
  }

  /**
   * Takes in a redis command and executes them. If we
   * cannot connect, for example, the redis cache cluster
   * is in the process of re-balancing then null will
   * be the result
   * @param key
   * @param callback
   * @return redis result
   */
  public <ResultType> ResultType executeRedisCommand(final String key, final IRedisCallback<ResultType> callback) {

    // we are in shutdown state, so exit cleanly
    if (m_strategy == null) {
      // Returns null after shutdown instead of using the cleared strategy.
      return null;
    }

    try {
      final byte physicalKey[] = makePhysicalCacheKey(key);
      return tryOnServers(physicalKey, callback);
    } catch (final UnsupportedEncodingException e) {
      m_logger.error("Failed to encode key string.");
    }

    return null;
  }

  @Override
  public ILockService getLockService() {
    // Each call returns a new lock service bound to this cache.
    return new RedisLockService(this);
  }

  /**
   * Removes any stored value for the given key. This will have no effect if there is no value.
   *
   * @param key The key.
   */
  @Override
  public void drop(final String key) {
    try {
      final byte physicalKey[] = makePhysicalCacheKey(key);
      tryOnServers(
        physicalKey,
        new DropValue(physicalKey));
    } catch (final UnsupportedEncodingException e) {
      m_logger.error("Failed to encode key string.");
    }
  }

  /**
   * This method tries each server in the strategy in order until the callback
   * is executed successfully, or runs out of servers to try.
   * NOTE: This means that the callback MUST be idempotent.
   *
   * @param rKey   the redis key that will be used in the routing strategy.
   * @param callback the callback to run once the connection was successfully opened.
   * @return null if there is an exception, or the deserialized value returned by the callback.
   */
  private <ResultType> ResultType tryOnServers(
    final byte[] rKey, final IRedisCallback<ResultType> callback) {
    
    // the entity that was to be returned if all things
    // went to plan
    ResultType result = null;

    // get all of the pools we can use, in the correct order
    List<RedisMonitorState> pools = m_strategy.getUniqueOrderedObjects(rKey, 10);

    // for each Jedis pool and callback that have been prepared for
    // each cache server...
    for (RedisMonitorState monitor : pools) {
      
      // At most 10 distinct servers are tried, in the order the consistent hash gives for this
      // key. Offline ones are skipped without a connection attempt. If none is online or all fail,
      // the result stays null.
      if (!monitor.isOnline()) {
        continue;
      }
      
      JedisPool pool = monitor.get();

      // try to get a connection from the current pool. If we cannot get one within an
      // excessive timeout then fallover to the next connection
      try (Jedis instance = pool.getResource()) {

        // we succeeded in getting a connection
        // so run the callback
        result = callback.doAction(instance);

      } catch (final JedisException e) {
        // This is where the connection failed so we attempt to fail over to the next node
        String message = e.getMessage();
        if (message.contains("OOM command")) {
          m_logger.error("External Cache: Ran out of memory on current node. Will fail over to next node. Add more cacheserver nodes and/or increase redis.max_memory_in_mb to a higher value than configured.");
        } else {
          m_logger.warn("Connection failed to current node. Failing over to next specified node.", e);
        }
        // Any JedisException tries the next server, including an error returned for the command
        // itself, so the callback may run more than once.
        continue;
      }

      // we have finished with the callback for one of the jedis pools, so we can finish the loop
      break;
    }

    // return the entity as it would have been if the code for the callback
    // had been run only once
    return result;
  }

  /**
   * Helper method to turn key strings into
   * the byte arrays that we need to insert into Redis for a key.
   *
   * @param fullyQualifiedKey The key string.
   * @return The physical cache key byte array.
   * @throws UnsupportedEncodingException The encoding was not supported.
   */
  private static byte[] makePhysicalCacheKey(final String fullyQualifiedKey)
    throws UnsupportedEncodingException {
    // The same UTF-8 bytes are both stored and used for routing, so equal key strings always route
    // and store alike.
    return fullyQualifiedKey.getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public Map<byte[], byte[]> loadMap(final String key) {
    try {
      final byte physicalKey[] = makePhysicalCacheKey(key);
      // Returns null, not an empty map, when no server answers; loadSet, loadList and
      // loadSortedSet behave the same way.
      return tryOnServers(physicalKey, new LoadMap(physicalKey));
    } catch (final UnsupportedEncodingException e) {
      m_logger.error("Failed to encode key string.");
      return Maps.newHashMap();
    }
  }

  @Override
  public Set<byte[]> loadSet(final String key) {
    try {
      final byte physicalKey[] = makePhysicalCacheKey(key);
      return tryOnServers(physicalKey, new LoadSet(physicalKey));
    } catch (final UnsupportedEncodingException e) {
      m_logger.error("Failed to encode key string.");
      return Sets.newHashSet();
    }
  }

  @Override
  public List<byte[]> loadList(final String key) {
    try {
      final byte physicalKey[] = makePhysicalCacheKey(key);
      return tryOnServers(physicalKey, new LoadList(physicalKey));
    } catch (final UnsupportedEncodingException e) {
      m_logger.error("Failed to encode key string.");
      return Lists.newArrayList();
    }
  }

  @Override
  public void storeSortedSet(final String key, Map<byte[], Double> scoreMembers) {
    try {
      final byte physicalKey[] = makePhysicalCacheKey(key);
      tryOnServers(physicalKey, new AddZSetValue(physicalKey, scoreMembers));
    } catch (final UnsupportedEncodingException e) {
      m_logger.error("Failed to encode key string.");
    }
  }

  @Override
  public List<byte[]> loadSortedSet(final String key, long start, long end) {
    try {
      final byte physicalKey[] = makePhysicalCacheKey(key);
      return tryOnServers(physicalKey, new LoadZSet(physicalKey, start, end));
    } catch (final UnsupportedEncodingException e) {
      m_logger.error("Failed to encode key string.");
      return Lists.newArrayList();
    }
  }

  @Override
  public void storeSortedSetAndHashes(final String sortedSetKey,
                                      Map<byte[], Double> scoreMembers,
                                      Map<String, Map<byte[], byte[]>> hashEntries) {
    try {
      // The zset cache entry's key will be used to route the entire transaction.
      // The hset cache entries' keys are encoded into bytes but are not used for routing.
      final byte physicalKey[] = makePhysicalCacheKey(sortedSetKey);
      final List<IRedisCallback<?>> callbacks = Lists.newArrayList();
      
      // The sorted set is added first, then one HSET per hash entry; with no hash entries, only
      // the sorted set is written.
      callbacks.add(new AddZSetValue(physicalKey, scoreMembers));

      for (Map.Entry<String, Map<byte[], byte[]>> entry : hashEntries.entrySet()) {
        final byte[] hashKey = entry.getKey().getBytes(StandardCharsets.UTF_8);
        callbacks.add(new HSetValue(hashKey, entry.getValue()));
      }

      // On a failure, the whole transaction is retried on the next server.
      tryOnServers(physicalKey, new MultiExecTransaction(callbacks));
    } catch (final UnsupportedEncodingException e) {
      m_logger.error("Failed to encode key string.");
    }
  }
}
