/*
 * Runs PostgreSQL native queries through the "workgroup" EntityManager: taking a
 * transaction-scoped advisory lock on a numeric key, with or without waiting, and lowercasing a
 * string by the database's own rules.
 */
package com.elverel.core.lock.impl.jpa;

import com.elverel.core.lock.impl.dao.IAdvisoryLockDao;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class AdvisoryLockDaoJpa implements IAdvisoryLockDao {
  @PersistenceContext(unitName = "workgroup")
  protected EntityManager m_entityManager;

  @Override
  public Boolean tryAdvisoryXactLock(Long key) {
    String queryString = "SELECT pg_try_advisory_xact_lock(?1);";
    Query sqlQuery = m_entityManager.createNativeQuery(queryString);
    sqlQuery.setParameter(1, key);
    // True if the lock was taken, false at once if another session holds it; the lock is released
    // when the transaction ends.
    return (Boolean) sqlQuery.getSingleResult();
  }

  @Override
  public void advisoryXactLock(Long key) {
    // count(*) gives the void lock call a row to return; the call blocks until the lock is free.
    String queryString = "SELECT count(*) FROM pg_advisory_xact_lock(?1);";
    Query sqlQuery = m_entityManager.createNativeQuery(queryString);
    sqlQuery.setParameter(1, key);
    sqlQuery.getSingleResult();
  }

  @Override
  public String dbLower(String stringToLowerCase) {
    String queryString = "SELECT LOWER(?1);";
    Query sqlQuery = m_entityManager.createNativeQuery(queryString);
    sqlQuery.setParameter(1, stringToLowerCase);
    return (String) sqlQuery.getSingleResult();
  }
}
