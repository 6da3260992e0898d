/*
 * Collects search index updates raised during one transaction for one user and passes them to the
 * search service once the transaction commits. Each add method maps to an entity type and calls
 * addPendingOperation. That method records the update through the pending items service, then
 * merges it into an insertion-ordered map keyed by the item's hashCode. afterCommit sends the
 * map's values asynchronously and afterCompletion empties the map. Adds are therefore expected
 * during the transaction, and the map holds nothing once it ends.
 */
package com.elverel.core.search.impl;

import com.google.common.collect.Maps;
import com.elverel.core.search.IPendingSearchItemsService;
import com.elverel.domain.authorization.IPermission;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.search.IPendingSearchUpdate;
import com.elverel.domain.search.IPendingSearchUpdate.IndexOperation;
import com.elverel.domain.search.IPendingSearchUpdate.SearchIndexEntityType;
import com.elverel.domain.search.ISearchService;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PendingItemsTracker implements IPendingItemsTracker {

    /**
     * Built from getClass(), so a subclass logs under its own class name.
     */
    protected Log m_logger = LogFactory.getLog(getClass());

    /**
     * Passed with every batch sent to the search service.
     */
    private final IAuthenticatedUser m_user;
    private final ISearchService m_searchService;
    private final IPendingSearchItemsService m_pendingSearchItemsService;
    // maps hashCodes of items to the items themselves
    private final Map<Integer, IPendingSearchUpdate> m_pendingOperations;

    public PendingItemsTracker(IAuthenticatedUser user, ISearchService searchService,
                               IPendingSearchItemsService pendingSearchItemsService) {
        m_user = user;
        m_searchService = searchService;
        m_pendingSearchItemsService = pendingSearchItemsService;
        // A LinkedHashMap keeps first-insertion order, and replacing the value under an existing
        // key keeps that key's place, so an upgraded update is still sent in its original
        // position.
        m_pendingOperations = Maps.newLinkedHashMap();
    }

    @Override
    public void addProjectForIndexing(IndexOperation operation, int id) {
        addPendingOperation(SearchIndexEntityType.PROJECT, operation, id);
    }

    @Override
    public void addWorkbookForIndexing(IndexOperation operation, int id) {
        addPendingOperation(SearchIndexEntityType.WORKBOOK, operation, id);
    }

    @Override
    public void addDatasourceForIndexing(IndexOperation operation, int id) {
        addPendingOperation(SearchIndexEntityType.DATASOURCE, operation, id);
    }

    @Override
    public void addViewForIndexing(IndexOperation operation, int id) {
        addPendingOperation(SearchIndexEntityType.VIEW, operation, id);
    }

    @Override
    public void addDataConnectionForIndexing(IndexOperation operation, int id) {
        addPendingOperation(SearchIndexEntityType.DATA_CONNECTION, operation, id);
    }

    @Override
    public void addFavoriteForIndexing(IndexOperation operation, int id) {
        addPendingOperation(SearchIndexEntityType.FAVORITE, operation, id);
    }

    @Override
    public void addDomainForIndexing(IndexOperation operation, int id) {
        addPendingOperation(SearchIndexEntityType.DOMAIN, operation, id);
    }

    @Override
    public void addSystemUserForIndexing(IndexOperation operation, int id) {
        addPendingOperation(SearchIndexEntityType.SYSTEM_USER, operation, id);
    }

    @Override
    public void addUserForIndexing(IndexOperation operation, int id) {
        addPendingOperation(SearchIndexEntityType.USER, operation, id);
    }

    @Override
    public void addGroupForIndexing(IndexOperation operation, int id) {
        addPendingOperation(SearchIndexEntityType.GROUP, operation, id);
    }

    @Override
    public void addAuthorizableForIndexing(IndexOperation operation,
                                           IPermission.AuthorizableType type, int id) {
        // Only Project, Workbook, Datasource and View are routed to an add method; any other type
        // is dropped after a debug log, with no pending update created. A null type throws
        // NullPointerException at the switch.
        switch (type) {
            case Project:
                addProjectForIndexing(operation, id);
                break;
            case Workbook:
                addWorkbookForIndexing(operation, id);
                break;
            case Datasource:
                addDatasourceForIndexing(operation, id);
                break;
            case View:
                addViewForIndexing(operation, id);
                break;
            default:
                if (m_logger.isDebugEnabled())
                    m_logger.debug("determineAuthorizableTypeAndAddForIndexing called with unknown type [" + type + "].");
                break;
        }
    }

    @Override
    public void addSiteForIndexing(IndexOperation operation, int id) {
        addPendingOperation(SearchIndexEntityType.SITE, operation, id);
    }

    @Override
    public void sendToIndexAsync() {
        // Without a search service the tracked items are not sent; the error is logged and
        // afterCompletion still clears them.
        if (m_searchService != null) {
            // Passes the map's values view, in insertion order, together with the tracker's user.
            m_searchService.notifyPendingItemsAsync(m_user, m_pendingOperations.values());
        }
        else {
            m_logger.error("sendToIndexAsync() was called when no Search Service was available. This usually indicates a problem with the programs runtime dependencies.");
        }
    }

    @Override
    public void afterCommit() {
        m_logger.trace("Transaction was committed. Sending data to Search Service.");
        // Items reach the search service only from this commit callback, not as they are added.
        sendToIndexAsync();
    }

    @Override
    public void afterCompletion(int status) {
        m_logger.trace("Transaction was completed with status [" + status + "].");
        // Clears on every completion status, committed or not, so the tracker starts empty for its
        // next transaction.
        m_pendingOperations.clear();
    }

    @Override
    public void beforeCommit(boolean readOnly) {}

    @Override
    public void beforeCompletion() {}

    @Override
    public void flush() {}

    @Override
    public void resume() {}

    @Override
    public void suspend() {}

    /**
     * @param entityType The type of entity to be indexed
     * @param operation The operation to be performed
     * @param id The ID of the entity to be indexed
     */
	private void addPendingOperation(SearchIndexEntityType entityType, IndexOperation operation, int id) {
        // The update is recorded through the service before any de-duping, so a duplicate is first
        // created and then removed with deletePendingUpdate below; later deletes and upgrades
        // refer to the returned item's id.
        IPendingSearchUpdate item = m_pendingSearchItemsService.createPendingUpdate(entityType, operation, id);

        if (m_logger.isTraceEnabled())
            m_logger.trace(String.format("Adding item Id [%d] EntityType [%s] Op [%s] Object [%d] HashCode [%d].",
                    item.getId(), item.getEntityType(), item.getOperation(), item.getObjectId(), item.hashCode()));
        
        // Items are matched only by hashCode, so whatever IPendingSearchUpdate.hashCode covers
        // decides which updates count as the same target.
        if (!m_pendingOperations.containsKey(item.hashCode())) {
            // This item is definitely not already in the list yet, so add it.
            m_pendingOperations.put(item.hashCode(), item);
        }
        else {
            // This item is already in the list.
            IPendingSearchUpdate listItem = m_pendingOperations.get(item.hashCode());
            // Same operation: the new record is deleted and the tracked one stays, so its id and
            // position are unchanged.
            if (listItem.getOperation() == item.getOperation()) {
                m_pendingSearchItemsService.deletePendingUpdate(item.getId());
                if (m_logger.isDebugEnabled())
                    m_logger.debug(String.format("De-duping Id [%d] EntityType [%s] Op [%s] Object [%d] into Id [%d] Index [%s] Op [%s] Object [%d].",
                            item.getId(), item.getEntityType(), item.getOperation(), item.getObjectId(),
                            listItem.getId(), listItem.getEntityType(), listItem.getOperation(), listItem.getObjectId()));
                // It is a duplicate. Another copy of this operation is already waiting to
                // be processed, so we can just discard this one.
                return;
            }
            else {
                // UPDATE gives way to UPDATE_CHILDREN, DELETE_NON_RECURSIVE or DELETE, and
                // UPDATE_CHILDREN and DELETE_NON_RECURSIVE each give way to DELETE. Any other
                // pair, such as a tracked DELETE followed by UPDATE, sets no flag, and the map
                // keeps only the older item.
                boolean dedupe = false;
                if (listItem.getOperation() == IndexOperation.UPDATE &&
                        (item.getOperation() == IndexOperation.UPDATE_CHILDREN ||
                                item.getOperation() == IndexOperation.DELETE_NON_RECURSIVE ||
                                item.getOperation() == IndexOperation.DELETE)) {
                    // This is not a duplicate, but the new operation supersedes the old,
                    // so we should just upgrade.
                    dedupe = true;
                }
                if (listItem.getOperation() == IndexOperation.UPDATE_CHILDREN &&
                        item.getOperation() == IndexOperation.DELETE) {
                    dedupe = true;
                }
                if (listItem.getOperation() == IndexOperation.DELETE_NON_RECURSIVE &&
                        item.getOperation() == IndexOperation.DELETE) {
                    dedupe = true;
                }
                // Otherwise the new item stays in the store, where the recovery of unexecuted updates picks it up
                if (dedupe) {
                    // Example: tracked item id 7 with UPDATE, new item id 9 with DELETE; record 9
                    // is deleted, record 7 has its operation set to DELETE, and the returned item
                    // replaces the map entry.
                    m_pendingSearchItemsService.deletePendingUpdate(item.getId());
                    if (m_logger.isDebugEnabled())
                        m_logger.debug(String.format("De-duping Id [%d] EntityType [%s] Op [%s] Object [%d] into Id [%d]. Upgrading from [%s].",
                                item.getId(), item.getEntityType(), item.getOperation(), item.getObjectId(), listItem.getId(), listItem.getOperation()));
                    IPendingSearchUpdate newItem = m_pendingSearchItemsService.setPendingUpdateOperation(listItem.getId(), item.getOperation());
                    // item.hashCode() equals listItem's key here, so this overwrites the tracked
                    // entry in place rather than adding a second one.
                    m_pendingOperations.put(item.hashCode(), newItem);
                }
            }
        }
    }
}
