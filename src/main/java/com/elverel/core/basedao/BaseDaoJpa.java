package com.elverel.core.basedao;

import java.io.Serializable;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

/**
 * JPA base for the DAOs of one entity type, on the workgroup persistence unit.
 */
public abstract class BaseDaoJpa<T extends Serializable> implements IBaseDao<T> {
	/**
	 * Injected as a shared EntityManager bound to the caller's current transaction.
	 */
	@PersistenceContext(unitName="workgroup")
	protected EntityManager m_entityManager;

	protected final Class<T> m_type;

	protected BaseDaoJpa(Class<T> type) {
		m_type = type;
	}

	@Override
	public T findById(Integer id) {
		// Returns null when no row has this id.
		return m_entityManager.find(m_type, id);
	}

	@Override
	public T findById(Integer id, LockModeType lockModeType) {
		return m_entityManager.find(m_type, id, lockModeType);
	}

	@Override
	public void persist(T entity) {
		m_entityManager.persist(entity);
	}

	@Override
	public T merge(T entity) {
		return m_entityManager.merge(entity);
	}

	@Override
	public void refresh(T entity) {
		m_entityManager.refresh(entity);
	}

	@Override
	public void refresh(T entity, LockModeType lockModeType) {
		m_entityManager.refresh(entity, lockModeType);
	}

	/**
	 * @return null for an empty list, its only element, or NonUniqueResultException for more than one.
	 */
	protected T singleResultFromList(List<T> results) {
		if (results == null || results.isEmpty()) {
			return null;
		}
		if (results.size() > 1) {
			throw new NonUniqueResultException("Expected one result but found " + results.size());
		}
		return results.get(0);
	}

	/**
	 * Runs a JPQL query with positional parameters (?1, ?2, ...).
	 * @return the single row, or null when there is none
	 */
	protected T queryForSingleResult(String jpql, Object... params) {
		return singleResultFromList(queryForMultipleResults(jpql, params));
	}

	/**
	 * Runs a JPQL query with positional parameters (?1, ?2, ...) and returns all rows.
	 */
	protected List<T> queryForMultipleResults(String jpql, Object... params) {
		return createQuery(jpql, params).getResultList();
	}

	/**
	 * Runs a JPQL query with positional parameters (?1, ?2, ...).
	 * @return the first row, or null when there is none
	 */
	protected T queryForTop1Result(String jpql, Object... params) {
		// setMaxResults(1) keeps the first row in the query's ORDER BY. Without an ORDER BY, which
		// row comes back is unspecified.
		List<T> results = createQuery(jpql, params).setMaxResults(1).getResultList();
		return results.isEmpty() ? null : results.get(0);
	}

	private TypedQuery<T> createQuery(String jpql, Object... params) {
		TypedQuery<T> query = m_entityManager.createQuery(jpql, m_type);
		for (int i = 0; i < params.length; i++) {
			// JPA positional parameters are 1-based: params[0] binds ?1 and params[1] binds ?2.
			query.setParameter(i + 1, params[i]);
		}
		return query;
	}
}
