/*
 * Builds lock callbacks from the UTF-8 bytes of the key and value, then runs them through
 * RedisCacheService.executeRedisCommand, which routes by the key string and fails over across
 * servers. Each method returns true only when the callback result is Boolean.TRUE.
 */
package com.elverel.domain.caching.redis;

import com.elverel.domain.caching.ILockService;

import java.nio.charset.StandardCharsets;

/**
 * lock functionality implemented on top of the redis cache service
 */
public class RedisLockService implements ILockService {

  /**
   * Owns the pools and routing; this class keeps no other state, so each lock call goes to the
   * server picked for its key.
   */
  private final RedisCacheService m_cacheService;

  public RedisLockService(RedisCacheService cacheService) {
    m_cacheService = cacheService;
  }

  @Override
  public boolean tryAcquire(String key, String value, long milliseconds) {
    AcquireLockCallback callback = new AcquireLockCallback(key.getBytes(StandardCharsets.UTF_8),
                                                           value.getBytes(StandardCharsets.UTF_8),
                                                           milliseconds);
    // Comparing with Boolean.TRUE turns a null result into false instead of an unboxing exception;
    // null comes back during shutdown or when every server fails.
    return Boolean.TRUE.equals(m_cacheService.executeRedisCommand(key, callback));
  }

  @Override
  public boolean releaseIfOwner(String key, String value) {
    ReleaseIfOwnerCallback callback = new ReleaseIfOwnerCallback(key.getBytes(StandardCharsets.UTF_8),
                                                                 value.getBytes(StandardCharsets.UTF_8));
    return Boolean.TRUE.equals(m_cacheService.executeRedisCommand(key, callback));
  }

  @Override
  public boolean tryAcquireOrRenew(String key, String value, long milliseconds) {
    AcquireOrRenewLockCallback callback = new AcquireOrRenewLockCallback(key.getBytes(StandardCharsets.UTF_8),
                                                                         value.getBytes(StandardCharsets.UTF_8),
                                                                         milliseconds);
    return Boolean.TRUE.equals(m_cacheService.executeRedisCommand(key, callback));
  }

}
