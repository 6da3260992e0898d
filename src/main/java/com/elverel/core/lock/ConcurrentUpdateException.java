package com.elverel.core.lock;

/**
 * Unchecked, so callers need not declare it; the message quotes the lock string.
 */
public class ConcurrentUpdateException extends RuntimeException {

	/**A new ConcurrentUpdateException is created if a lock on the given lockString could not be obtained.
	 *
	 * @param lockString The lock string we attempted to acquire, typically the name of the resource contending on.
	 */
	public ConcurrentUpdateException(String lockString) {
		super(String.format("Could not obtain lock on '%s'.", lockString));
	}

}
