/*
 * Declares the service for stored pending search index updates. It hands out a per-user tracker,
 * which may be refused with PermissionDeniedException. It creates updates, deletes them or changes
 * their operation by id, and records heartbeats for them. It also recovers updates left unexecuted
 * and deletes failed ones, returning how many.
 */
package com.elverel.core.search;

import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.search.IPendingSearchUpdate;
import com.elverel.domain.user.IAuthenticatedUser;

public interface IPendingSearchItemsService {

    IPendingItemsTracker getPendingItemsTracker(IAuthenticatedUser currentUser) throws PermissionDeniedException;

    void recoverUnexecutedPendingUpdates();

    IPendingSearchUpdate createPendingUpdate(IPendingSearchUpdate.SearchIndexEntityType entityType,
                                             IPendingSearchUpdate.IndexOperation operation, int objectId);

    void deletePendingUpdate(int id);

    IPendingSearchUpdate setPendingUpdateOperation(int id, IPendingSearchUpdate.IndexOperation operation);

    void recordHeartbeatAsync(int id);

    int deleteFailedItems();
}
