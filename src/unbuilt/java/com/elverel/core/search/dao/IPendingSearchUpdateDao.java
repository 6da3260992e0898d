/*
 * Declares persistence operations for pending search update entities: fetching the next row still
 * under its attempt limit, setting a row's timestamp or operation, and deleting rows by id, by
 * entity type and object id, or once their attempts reach a limit.
 */
package com.elverel.core.search.dao;

import com.elverel.core.basedao.IBaseDao;
import com.elverel.core.search.entity.PendingSearchUpdateEntity;

import java.util.Date;

public interface IPendingSearchUpdateDao extends IBaseDao<PendingSearchUpdateEntity> {

    PendingSearchUpdateEntity poll(int maxAttemptsCount, Date maxUpdatedAt);

    void deleteById(int id);

    void setUpdatedAt(int id, Date updatedAt);

    void setOperation(int id, PendingSearchUpdateEntity.IndexOperation operation);

    void deleteByEntityTypeAndObjectId(PendingSearchUpdateEntity.EntityType entityType, int objectId);

    int deleteFailedItems(int maxAttempts);

}
