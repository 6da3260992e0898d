/*
 * Runs JPQL statements on pending search update entities through the entity manager inherited from
 * BaseDaoJpa. poll picks the next row to try, and deleteFailedItems removes the rows that poll
 * skips for attempts. The other methods change or remove rows with bulk statements that do not
 * load entities.
 */
package com.elverel.core.search.dao;

import com.elverel.core.basedao.BaseDaoJpa;
import com.elverel.core.search.entity.PendingSearchUpdateEntity;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PendingSearchUpdateDaoJpa extends BaseDaoJpa<PendingSearchUpdateEntity> implements
        IPendingSearchUpdateDao {

    public PendingSearchUpdateDaoJpa() {
        super(PendingSearchUpdateEntity.class);
    }

    @Override
    public PendingSearchUpdateEntity poll(int maxAttemptsCount, Date maxUpdatedAt) {

        // Returns the lowest-id row whose attemptsCount is below maxAttemptsCount and whose
        // updatedAt is strictly earlier than maxUpdatedAt; with maxAttemptsCount 3, a row already
        // tried 3 times is skipped.
        List<PendingSearchUpdateEntity> pendingSearchUpdates = m_entityManager
                .createQuery("SELECT pendingSearchUpdate " +
                        "FROM PendingSearchUpdateEntity pendingSearchUpdate " +
                        "WHERE pendingSearchUpdate.attemptsCount < :maxAttempts " +
                        "AND pendingSearchUpdate.updatedAt < :maxUpdatedAt " +
                        "ORDER BY pendingSearchUpdate.id ", PendingSearchUpdateEntity.class)
                .setParameter("maxAttempts", maxAttemptsCount)
                .setParameter("maxUpdatedAt", maxUpdatedAt)
                .setMaxResults(1).getResultList();
        // No matching row yields null rather than an exception, so callers must check for null.
        if (pendingSearchUpdates.size() > 0) {
            return pendingSearchUpdates.get(0);
        } else {
            return null;
        }
    }

    @Override
    public void deleteById(int id) {
        // JPQL bulk statements run directly against the database, so pending changes are flushed
        // first; otherwise a row persisted in this transaction but not yet written would survive
        // the delete.
        m_entityManager.flush();
        m_entityManager.createQuery("DELETE FROM PendingSearchUpdateEntity pendingSearchUpdate " +
                "WHERE pendingSearchUpdate.id = :id ")
                .setParameter("id", id)
                .executeUpdate();
    }

    @Override
    public void setUpdatedAt(int id, Date updatedAt) {
        // A bulk update leaves managed instances untouched, so an entity already loaded keeps its
        // old updatedAt until it is refreshed; the same holds for setOperation.
        m_entityManager.createQuery("UPDATE PendingSearchUpdateEntity pendingSearchUpdate " +
                "SET pendingSearchUpdate.updatedAt = :updatedAt " +
                "WHERE pendingSearchUpdate.id = :id ")
                .setParameter("updatedAt", updatedAt)
                .setParameter("id", id)
                .executeUpdate();
    }

    @Override
    public void setOperation(int id, PendingSearchUpdateEntity.IndexOperation operation) {
        m_entityManager.createQuery("UPDATE PendingSearchUpdateEntity pendingSearchUpdate " +
                "SET pendingSearchUpdate.operation = :operation " +
                "WHERE pendingSearchUpdate.id = :id ")
                .setParameter("operation", operation)
                .setParameter("id", id)
                .executeUpdate();

    }

    @Override
    public void deleteByEntityTypeAndObjectId(PendingSearchUpdateEntity.EntityType entityType, int objectId) {
        // Flushed for the same reason as deleteById; removes every row for the pair, whatever its
        // operation.
        m_entityManager.flush();
        m_entityManager.createQuery("DELETE FROM PendingSearchUpdateEntity pendingSearchUpdate " +
                "WHERE pendingSearchUpdate.entityType = :entityType " +
                "AND pendingSearchUpdate.objectId = :objectId")
                .setParameter("entityType", entityType)
                .setParameter("objectId", objectId).executeUpdate();
    }

    @Override
    public int deleteFailedItems(int maxAttempts) {
        m_entityManager.flush();
        // Counterpart of poll: with the same limit it removes exactly the rows poll skips for
        // attempts, and returns how many were deleted.
        return m_entityManager.createQuery("DELETE FROM PendingSearchUpdateEntity pendingSearchUpdate " +
                "WHERE pendingSearchUpdate.attemptsCount >= :maxAttempts ")
                .setParameter("maxAttempts", maxAttempts).executeUpdate();
    }
}
