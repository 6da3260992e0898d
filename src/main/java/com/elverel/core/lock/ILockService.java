package com.elverel.core.lock;

/**
 * Locks are identified by a namespace plus ids. The non-blocking variants are meant to fail fast
 * rather than wait, so callers must be ready to abandon the operation.
 */
public interface ILockService {

	/**
	 * Acquires a non-blocking lock on a pseudo-resource identified by the
	 * given strings.
	 *
	 * If acquiring the lock fails, this method throws an exception
	 * which must be handled by the caller.
	 *
	 * @param lockNamespace a string to namespace your locks
	 * @param lockIds ids to lock on, typically a luid or content associated with a luid
	 */
	public void lockOnStringsWithoutBlocking(String lockNamespace, String... lockIds);

	/**
	 * Acquires a blocking lock on a pseudo-resource identified by the
	 * given strings.
	 *
	 * @param lockNamespace a string to namespace your locks
	 * @param lockIds ids to lock on, typically a luid or content associated with a luid
	 */
	public void lockOnStringsWithBlocking(String lockNamespace, String... lockIds);

	/**
	 * Tries to lock on the non-blocking variant to bail quickly if
	 * something is already concurrently publishing/updating the workbook.
	 */
	void lockOnWorkbookWithoutBlocking(int siteId, int projectId, String workbookName);

	/**
	 * Tries to lock on the non-blocking variant to bail quickly if
	 * something is already concurrently publishing/updating the flow.
	 */
	void lockOnFlowWithoutBlocking(int siteId, int projectId, String flowName);

	/**
	 * Tries to lock on the non-blocking variant to bail quickly if
	 * something is already concurrently publishing/updating the datasource.
	 */
	public void lockOnDatasourceWithoutBlocking(int siteId, String projectName, String datasourceName);
}
