/*
 * Creates, edits, deletes and replays queued search-index updates stored through a DAO, and hands
 * callers a tracker for pending items. Callers record work with createPendingUpdate and change or
 * remove it by id. recoverUnexecutedPendingUpdates later polls stored rows one by one against an
 * attempt cap and a cut-off time, adds one to each row's attempt count and passes it to the search
 * service. Heartbeats run on a cached thread pool that destroy stops when the bean is disposed.
 * When the search-server setting is off, recovery does nothing and callers get a tracker that does
 * nothing.
 */
package com.elverel.core.search.impl;

import com.elverel.core.configuration.IApp;
import com.elverel.core.search.IPendingSearchItemsService;
import com.elverel.core.search.dao.IPendingSearchUpdateDao;
import com.elverel.core.search.entity.PendingSearchUpdateEntity;
import com.elverel.core.spring.UseDelayedInstantiationProxy;
import com.elverel.domain.authorization.IAuthorizationService;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.search.IPendingSearchUpdate;
import com.elverel.domain.search.ISearchService;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * PendingSearchItemsService is responsible for creating and processing pending search updates
 * with transactional contexts.
 */
@UseDelayedInstantiationProxy(justification = "PendingSearchItemsService->AuthenticationService->SystemUserService->PendingSearchItems")
@Service("PendingSearchItemsService")
public class PendingSearchItemsService implements IPendingSearchItemsService, DisposableBean
{
    /**
     * Seconds that destroy waits for queued heartbeats to finish before it forces the pool down.
     */
    private static final int MAX_SHUTDOWN_TIME_SECONDS = 5;
    private static final int MILLISECONDS_IN_A_SECOND = 1000;

    /**
     * Keys looked up in IApp. The attempt cap is read on every recovery and failed-item cleanup,
     * the retry time only in recovery, and the enabled flag once in the constructor.
     */
    private static final String MAX_ATTEMPTS = "searchserver.pending_search_updates.max_attempts";
    private static final String RETRY_TIME_IN_SECONDS = "searchserver.pending_search_updates.retry_time_in_seconds";
    private static final String SEARCH_SERVER_ENABLED = "searchserver.enabled";
    private final Log m_logger = LogFactory.getLog(getClass());
    private final IApp m_app;
    private final IAuthorizationService m_authorizationService;
    private final ExecutorService m_executorService; // can grow without bounds
    /**
     * Fixed at construction, so a later change to the setting has no effect on this instance.
     */
    private final boolean m_searchServiceEnabled;
    /**
     * Optional, so this stays null when no ISearchService bean exists; every use of it below sits
     * behind the enabled flag.
     */
    @Autowired(required = false)
    private ISearchService m_searchService;

    // Used directly by HeartbeatRunnable
    final IPendingSearchUpdateDao m_pendingSearchUpdateDao;

    /**
     * Constructor for use by Spring.
     */
    @Autowired
    public PendingSearchItemsService(final IApp app,
                                     final IAuthorizationService authorizationService,
                                     final IPendingSearchUpdateDao pendingSearchUpdateDao)
    {
        m_app = app;
        m_authorizationService = authorizationService;
        m_pendingSearchUpdateDao = pendingSearchUpdateDao;
        // The cached pool starts with no threads and creates them as heartbeats are submitted.
        m_executorService = Executors.newCachedThreadPool();
        m_searchServiceEnabled = m_app.getBool(SEARCH_SERVER_ENABLED);
    }

    @Override
    public void destroy() throws Exception
    {
        // shutdown refuses new heartbeats but lets queued ones run. If they are not done within
        // five seconds, shutdownNow interrupts running tasks and drops those still waiting.
        m_executorService.shutdown();
        if (!m_executorService.awaitTermination(MAX_SHUTDOWN_TIME_SECONDS, TimeUnit.SECONDS))
        {
            m_executorService.shutdownNow();
        }
    }

    @Override
    public IPendingItemsTracker getPendingItemsTracker(final IAuthenticatedUser authenticatedUser) throws PermissionDeniedException
    {
        // Only the service-process user may get a tracker; any other user fails here before the
        // enabled flag is checked.
        if (!m_authorizationService.isAuthenticatedServiceProcessUser(authenticatedUser))
        {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, "Calling user does not have permissions for this method.");
        }

        if (m_searchServiceEnabled)
        {
            // The tracker receives this service so that it can call back into it for the updates
            // it tracks.
            return new PendingItemsTracker(authenticatedUser, m_searchService, this);
        }
        else
        {
            // no search service enabled, so we need not worry about tracking pending items
            return new NoOpPendingItemsTracker();
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class,
            propagation = Propagation.NEVER)
    public void recoverUnexecutedPendingUpdates()
    {
        // With search disabled, stored rows are left as they are and nothing is processed.
        if (!m_searchServiceEnabled)
        {
            return;
        }

        final int maxAttempts = m_app.getInt(MAX_ATTEMPTS);
        final int retryTimeInSeconds = m_app.getInt(RETRY_TIME_IN_SECONDS);
        final long currentTimeInMilliSeconds = System.currentTimeMillis();
        // Example: a retry time of 300 and a current time of 1,000,000 ms give a cut-off of
        // 1,000,000 - 300 * 1000 = 700,000 ms. The cut-off is computed once, not again for each
        // item.
        final Date maxUpdatedAt = new Date(currentTimeInMilliSeconds - retryTimeInSeconds * MILLISECONDS_IN_A_SECOND);

        // Process pending updates until none is left
        while (true)
        {
            // The loop ends only when polling returns null; an exception thrown by process leaves
            // both the loop and the method.
            PendingSearchUpdateEntity pendingSearchUpdateEntity = null;
            try
            {
                pendingSearchUpdateEntity = getPendingSearchUpdateEntity(maxAttempts, maxUpdatedAt);

                // There are no more pending updates, stop looping.
                if (pendingSearchUpdateEntity == null)
                    return;
            }
            catch (final ObjectOptimisticLockingFailureException exception)
            {
                // Another thread picked the same pending update at the same time; try the next one.
                continue;
            }

            final PendingSearchUpdate pendingUpdate = new PendingSearchUpdate(pendingSearchUpdateEntity);
            m_logger.debug("Processing pending update: " + pendingUpdate);

            // Updates are processed one at a time on the calling thread, each as the
            // service-process user.
            m_searchService.process(m_authorizationService.getAuthenticatedServiceProcessUser(), pendingUpdate);

            m_logger.debug("Completed processing pending update: " + pendingUpdate);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class,
                   propagation = Propagation.REQUIRED)
    public IPendingSearchUpdate createPendingUpdate(final IPendingSearchUpdate.SearchIndexEntityType searchIndexEntityType,
                                                    final IPendingSearchUpdate.IndexOperation operation,
                                                    final int objectId)
    {
        final PendingSearchUpdateEntity pendingSearchUpdateEntity = new PendingSearchUpdateEntity();
        // New rows start with zero attempts. Recovery raises the count each time it picks the row.
        pendingSearchUpdateEntity.setAttemptsCount(0);
        pendingSearchUpdateEntity.setObjectId(objectId);
        pendingSearchUpdateEntity.setEntityType(map(searchIndexEntityType));
        pendingSearchUpdateEntity.setOperation(map(operation));
        // With REQUIRED propagation the insert joins the caller's transaction if there is one, so
        // it rolls back with that transaction on any exception.
        m_pendingSearchUpdateDao.persist(pendingSearchUpdateEntity);
        final PendingSearchUpdate pendingUpdate = new PendingSearchUpdate(pendingSearchUpdateEntity);

        m_logger.debug("Created pending update: " + pendingUpdate);

        return pendingUpdate;
    }

    @Override
    @Transactional(rollbackFor = Exception.class,
                   propagation = Propagation.REQUIRED)
    public void deletePendingUpdate(final int id)
    {
        m_pendingSearchUpdateDao.deleteById(id);

        m_logger.debug("Deleted pending update with id: " + id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class,
                   propagation = Propagation.REQUIRED)
    public IPendingSearchUpdate setPendingUpdateOperation(final int id, final IPendingSearchUpdate.IndexOperation operation)
    {
        // The operation is written by id first. The entity found next may be one the session
        // already held from before that write, so it is refreshed before being wrapped.
        m_pendingSearchUpdateDao.setOperation(id, map(operation));
        final PendingSearchUpdateEntity pendingSearchUpdateEntity = m_pendingSearchUpdateDao.findById(id);
        m_pendingSearchUpdateDao.refresh(pendingSearchUpdateEntity);

        return new PendingSearchUpdate(pendingSearchUpdateEntity);
    }

    @Override
    public void recordHeartbeatAsync(final int pendingUpdateId)
    {
        // Returns at once. The timestamp write runs later on a pool thread, and since the returned
        // Future is discarded, a failure there never reaches the caller.
        final HeartbeatRunnable heartbeatRunnable = new HeartbeatRunnable(this, pendingUpdateId);
        m_executorService.submit(heartbeatRunnable);
    }

    @Transactional(rollbackFor = Exception.class,
                   propagation = Propagation.REQUIRED)
    private PendingSearchUpdateEntity getPendingSearchUpdateEntity(final int maxAttempts, final Date maxUpdatedAt)
    {
        // Uses the cap and cut-off chosen by the caller; null means polling found nothing, which
        // ends the recovery loop.
        final PendingSearchUpdateEntity pendingSearchUpdateEntity = m_pendingSearchUpdateDao.poll(maxAttempts, maxUpdatedAt);

        // There are no more pending updates.
        if (pendingSearchUpdateEntity == null)
        {
            return null;
        }

        // Raises the count on the polled entity, so each pick adds one attempt. deleteFailedItems
        // works against the same configured cap.
        pendingSearchUpdateEntity.setAttemptsCount(pendingSearchUpdateEntity.getAttemptsCount() + 1);

        return pendingSearchUpdateEntity;
    }

    @Override
    @Transactional(rollbackFor = Exception.class,
                   propagation = Propagation.REQUIRED)
    public int deleteFailedItems()
    {
        // Reads the cap on each call under the same key as recovery, so the two use the same
        // limit.
        final int maxAttempts = m_app.getInt(MAX_ATTEMPTS);
        return m_pendingSearchUpdateDao.deleteFailedItems(maxAttempts);
    }

    private PendingSearchUpdateEntity.IndexOperation map(final IPendingSearchUpdate.IndexOperation operation)
    {
        // Maps the interface enum to the entity enum one for one. A constant with no case throws
        // NotImplementedException, and a null argument makes the switch throw
        // NullPointerException.
        switch (operation)
        {
        case UPDATE:
            return PendingSearchUpdateEntity.IndexOperation.Update;
        case UPDATE_CHILDREN:
            return PendingSearchUpdateEntity.IndexOperation.UpdateChildren;
        case DELETE_NON_RECURSIVE:
            return PendingSearchUpdateEntity.IndexOperation.DeleteNonRecursive;
        case DELETE:
            return PendingSearchUpdateEntity.IndexOperation.Delete;
        case UPDATE_GROUP_USER_COUNT:
            return PendingSearchUpdateEntity.IndexOperation.UpdateGroupUserCount;
        default:
            throw new NotImplementedException("Unknown Operation: " + operation);
        }
    }

    private PendingSearchUpdateEntity.EntityType map(final IPendingSearchUpdate.SearchIndexEntityType searchIndexEntityType)
    {
        // Maps entity types one for one, like the operation mapping above. A new interface
        // constant needs a case here, or creating an update for it throws NotImplementedException;
        // null throws NullPointerException.
        switch (searchIndexEntityType)
        {
        case DATA_CONNECTION:
            return PendingSearchUpdateEntity.EntityType.DataConnection;
        case DATASOURCE:
            return PendingSearchUpdateEntity.EntityType.Datasource;
        case FAVORITE:
            return PendingSearchUpdateEntity.EntityType.Favorite;
        case PROJECT:
            return PendingSearchUpdateEntity.EntityType.Project;
        case VIEW:
            return PendingSearchUpdateEntity.EntityType.View;
        case WORKBOOK:
            return PendingSearchUpdateEntity.EntityType.Workbook;
        case SYSTEM_USER:
            return PendingSearchUpdateEntity.EntityType.SystemUser;
        case USER:
            return PendingSearchUpdateEntity.EntityType.User;
        case GROUP:
            return PendingSearchUpdateEntity.EntityType.Group;
        case SITE:
            return PendingSearchUpdateEntity.EntityType.Site;
        case DOMAIN:
            return PendingSearchUpdateEntity.EntityType.Domain;
        default:
            throw new NotImplementedException("Unknown EntityType: " + searchIndexEntityType);
        }
    }
}
