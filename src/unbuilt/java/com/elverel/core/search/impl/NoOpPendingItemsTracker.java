/*
 * Implements IPendingItemsTracker with empty bodies, so every add call, the send request and each
 * transaction callback does nothing. Unlike PendingItemsTracker it creates no pending update
 * records and keeps no state, so nothing reaches the search service through it.
 */
package com.elverel.core.search.impl;

import com.elverel.domain.authorization.IPermission;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.search.IPendingSearchUpdate;

public class NoOpPendingItemsTracker implements IPendingItemsTracker {

    /**
     * Needs no collaborators, unlike PendingItemsTracker, which takes a user, a search service and
     * a pending items service.
     */
    public NoOpPendingItemsTracker() {}

    public void addProjectForIndexing(IPendingSearchUpdate.IndexOperation operation, int id) {}

    public void addWorkbookForIndexing(IPendingSearchUpdate.IndexOperation operation, int id) {}

    public void addDatasourceForIndexing(IPendingSearchUpdate.IndexOperation operation, int id) {}

    public void addViewForIndexing(IPendingSearchUpdate.IndexOperation operation, int id) {}

    public void addDataConnectionForIndexing(IPendingSearchUpdate.IndexOperation operation, int id) {}

    public void addFavoriteForIndexing(IPendingSearchUpdate.IndexOperation operation, int id) {}

    public void addDomainForIndexing(IPendingSearchUpdate.IndexOperation operation, int id) {}

    public void addSystemUserForIndexing(IPendingSearchUpdate.IndexOperation operation, int id) {}

    public void addUserForIndexing(IPendingSearchUpdate.IndexOperation operation, int id) {}

    public void addGroupForIndexing(IPendingSearchUpdate.IndexOperation operation, int id) {}

    /**
     * Every authorizable type is ignored here, including those that PendingItemsTracker would
     * route.
     */
    public void addAuthorizableForIndexing(IPendingSearchUpdate.IndexOperation operation,
                                           IPermission.AuthorizableType type, int id) {}

    public void addSiteForIndexing(IPendingSearchUpdate.IndexOperation operation, int id) {}

    /**
     * Nothing is sent, and no error is logged, unlike PendingItemsTracker when it has no search
     * service.
     */
    public void sendToIndexAsync() {}

    public void afterCommit() {}

    public void afterCompletion(int status) {}

    public void beforeCommit(boolean readOnly) {}

    public void beforeCompletion() {}

    public void flush() {}

    public void resume() {}

    public void suspend() {}

}
