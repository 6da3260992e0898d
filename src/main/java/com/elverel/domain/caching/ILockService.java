package com.elverel.domain.caching;

/**
 * Locks held in the cache by an owner value, expiring after a time to live.
 */
public interface ILockService {

    /** @return true when the lock was free and is now held by value for the given milliseconds. */
    boolean tryAcquire(String key, String value, long milliseconds);

    /** @return true when value held the lock and it is now released. */
    boolean releaseIfOwner(String key, String value);

    /** @return true when the lock is now held by value, acquired or renewed for the given milliseconds. */
    boolean tryAcquireOrRenew(String key, String value, long milliseconds);
}
