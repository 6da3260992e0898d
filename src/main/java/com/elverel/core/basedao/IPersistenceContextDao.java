package com.elverel.core.basedao;

/**
 * Entity-independent operations on the current persistence context; both act on the active
 * transaction.
 */
public interface IPersistenceContextDao {
	/**
	 * Flushes pending modifications within a transaction
	 */
	void flush();

	/**
	 * Defers constraints to commit time instead of end of statement time
	 */
	void deferConstraints();
}
