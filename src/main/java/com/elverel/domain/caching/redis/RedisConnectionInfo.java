package com.elverel.domain.caching.redis;

import com.google.common.base.Strings;
import com.tableau.core.config.IAppConfig;
import com.tableau.service.discovery.ServiceInstanceInfo;
import com.tableau.service.discovery.StandardPort;
import com.elverel.service.discovery.ServiceDiscoveryClient;
import com.elverel.core.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Connection settings for one Redis cluster: either the shared cluster found by service discovery
 * or a feature's own cluster read from config. All fields are fixed once built.
 */
final public class RedisConnectionInfo {
  private static final String KEY_HOSTS = "hosts";
  private static final String KEY_AUTHMODE = "authentication_mode";
  private static final String KEY_REGIONNAME ="region_name";
  private static final String KEY_CLUSTERNAME = "cluster_name";
  private static final String KEY_USERNAME = "user_name";
  private static final String KEY_PASSWORD = "password";
  private static final String KEY_IAMROLE = "iam_role_arn";
  private static final String KEY_CONNECTION_TIMEOUT_MS = "connection_timeout_ms";
  private static final String KEY_OPERATIONS_TIMEOUT_MS = "operations_timeout_ms";

  /**
   * Used when connection_timeout_ms is absent or is not a whole number.
   */
  public static final int DEFAULT_CONNECTION_TIMEOUT_MS = 5000; // 5 seconds

  /**
   * Used when operations_timeout_ms is absent or is not a whole number.
   */
  public static final int DEFAULT_OPERATIONS_TIMEOUT_MS = 250;

  public final List<Pair<String, Integer>> hosts;
  public final String featureId;
  // Redis Auth
  public final String authenticationMode;
  public final String regionName;
  public final String clusterName;
  public final String iamRoleArn;
  public final String userName;
  public final String password;
  // Timeouts
  public final int connectionTimeoutMs;
  public final int operationsTimeoutMs;

  private static String getPrefix(String keyName) {
    // configuration values are prefixed with "redis", except "hosts", which is
    // prefixed with "cacheserver". this function keeps that inconsistency in a
    // single place.
    return KEY_HOSTS.equals(keyName) ? "cacheserver" : "redis";
  }


  /**
   * Loads the supplied configuration name, prefixed with the appropriate value for
   * global config.
   *
   * @param app the application config used to load the appropriate config
   * @param keyName the name of the config key (without prefix)
   * @return the value of the appropriate config key, or null if it is not present
   */
  private static String loadGlobalConfig(IAppConfig app, String keyName) {
    // For example, "password" reads "redis.password" and "hosts" reads "cacheserver.hosts".
    final String configKey = String.format("%s.%s", getPrefix(keyName), keyName);
    return app.getProperty(configKey, String.class).orElse(null);
  }

  /**
   * Loads the given configuration key, prefixed with the current feature-id's namespace.
   *
   * @param app the application config route to generate the appropriate config key
   * @param keyName the name of the config key (without prefix)
   * @param featureId the feature id used to determine the prefix used for config retrieval
   * @return the value of the private-cluster config key, or null if it is not present
   */
  private static String loadPrivateConfig(IAppConfig app, String keyName, String featureId) {
    // For example, featureId "f1" with "hosts" reads "cacheserver.f1.hosts".
    final String configKey = String.format("%s.%s.%s", getPrefix(keyName), featureId, keyName);
    return app.getProperty(configKey, String.class).orElse(null);
  }

  /**
   * Loads the given configuration key, prefixed with the current feature-id's namespace,
   * falling back to the global config prefix if that private config does not exist.
   *
   * @param app the application config route to generate the appropriate config key
   * @param keyName the name of the config key (without prefix)
   * @param featureId the feature id used to determine the prefix used for config retrieval
   * @return the value of the private-cluster config key, or the global config value if private isn't present,
   */
  private static String loadConfigWithFallback(IAppConfig app, String keyName, String featureId) {

    // Only null falls through to the global key, so a private value of "" still wins over the
    // global one.
    final String retval = loadPrivateConfig(app, keyName, featureId);
    if (retval != null) {
      return retval;
    }

    return loadGlobalConfig(app, keyName);
  }

  private RedisConnectionInfo(String featureId,
      List<Pair<String, Integer>> hosts,
      String authenticationMode,
      String regionName,
      String clusterName,
      String iamRoleArn,
      String userName,
      String password,
      String connectionTimeoutMs,
      String operationsTimeoutMs) {

    this.hosts = hosts;
    this.featureId = featureId;
    this.authenticationMode = authenticationMode;
    this.regionName = regionName;
    this.clusterName = clusterName;
    this.iamRoleArn = iamRoleArn;
    this.userName = userName;
    // Only the password maps "" to null; the other strings keep an empty value as given.
    this.password = Strings.emptyToNull(password); // transform '' -> null

    int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT_MS;
    try {
      // A missing key also ends here, since parseInt(null) throws NumberFormatException. Zero or
      // negative numbers parse and are kept.
      connectionTimeout = Integer.parseInt(connectionTimeoutMs);
    } catch (NumberFormatException e) {
      // keep the default
    }
    this.connectionTimeoutMs = connectionTimeout;

    int operationsTimeout = DEFAULT_OPERATIONS_TIMEOUT_MS;
    try {
      operationsTimeout = Integer.parseInt(operationsTimeoutMs);
    } catch (NumberFormatException e) {
      // keep the default
    }
    this.operationsTimeoutMs = operationsTimeout;
  }

  /**
   * Returns the primary port of the service instance, falling back to the static primary port.
   */
  private static int getPort(ServiceInstanceInfo serviceInstance) {
    // The PRIMARY port is tried first; "staticPrimary" is used only when PRIMARY gives null.
    Integer primary = serviceInstance.getPort(StandardPort.PRIMARY);
    if (primary != null) {
      return primary;
    }
    return serviceInstance.getPort("staticPrimary");
  }

  /**
   * Hosts come from discovery of "cacheserver", and every other setting comes only from the global
   * keys. featureId stays null, and no instances gives an empty host list.
   */
  public static RedisConnectionInfo loadSharedConnectionInfo(Logger logger, IAppConfig app, ServiceDiscoveryClient discoveryClient) {
    List<ServiceInstanceInfo> servers = discoveryClient.findInstances("cacheserver");
    final List<Pair<String, Integer>> hostPortPairs = new ArrayList<>();
    for (ServiceInstanceInfo server : servers) {
      final String host = server.getHost();
      final int port = getPort(server);
      hostPortPairs.add(new Pair<>(host, port));
    }

    return new RedisConnectionInfo(
      null,
      hostPortPairs,
      loadGlobalConfig(app, KEY_AUTHMODE),
      loadGlobalConfig(app, KEY_REGIONNAME),
      loadGlobalConfig(app, KEY_CLUSTERNAME),
      loadGlobalConfig(app, KEY_IAMROLE),
      loadGlobalConfig(app, KEY_USERNAME),
      loadGlobalConfig(app, KEY_PASSWORD),
      loadGlobalConfig(app, KEY_CONNECTION_TIMEOUT_MS),
      loadGlobalConfig(app, KEY_OPERATIONS_TIMEOUT_MS));
  }

  /**
   * Returns null, after a warning, when the feature has no hosts key of its own. Hosts never fall
   * back to the global key, but every other setting does.
   */
  public static RedisConnectionInfo loadPrivateConnectionInfo(Logger logger, IAppConfig app, String featureId) {
    final String hosts = loadPrivateConfig(app, KEY_HOSTS, featureId);
    if (hosts == null) {
      logger.warn("Could not find configuration for feature ID '{}'", featureId);
      return null;
    }

    // For example, "a:6379, b:6380" gives ["a:6379", "b:6380"]. An empty entry becomes "" and is
    // dropped below.
    final List<String> servers = Arrays.stream(hosts.split(","))
      .map(String::trim)
      .collect(Collectors.toList());

    final List<Pair<String, Integer>> hostPortPairs = new ArrayList<>();
    for (int procId = 0; procId < servers.size(); procId++) {
      final String hostAndPort = servers.get(procId);
      // Any entry that does not split into exactly host and port is skipped with a warning. This
      // drops "a:b:c" and a bare "a", and the list may end up empty.
      final String[] parts = hostAndPort.split(":");
      if (2 != parts.length) {
        logger.warn("unable to read '{}' due to invalid format; expected 'host:port'", hostAndPort);
        continue;
      }

      final int port;
      try {
        port = Integer.parseInt(parts[1]);
      } catch (NumberFormatException nfe) {
        logger.warn("unable to read '{}' due to unparseable port", hostAndPort);
        continue;
      }

      hostPortPairs.add(new Pair<>(parts[0], port));
    }

    return new RedisConnectionInfo(
      featureId,
      hostPortPairs,
      loadConfigWithFallback(app, KEY_AUTHMODE, featureId),
      loadConfigWithFallback(app, KEY_REGIONNAME, featureId),
      loadConfigWithFallback(app, KEY_CLUSTERNAME, featureId),
      loadConfigWithFallback(app, KEY_IAMROLE, featureId),
      loadConfigWithFallback(app, KEY_USERNAME, featureId),
      loadConfigWithFallback(app, KEY_PASSWORD, featureId),
      loadConfigWithFallback(app, KEY_CONNECTION_TIMEOUT_MS, featureId),
      loadConfigWithFallback(app, KEY_OPERATIONS_TIMEOUT_MS, featureId));
  }

}
