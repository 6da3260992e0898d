/*
 * Builds JPA Criteria queries that scope lookups of entity type T to one site by matching its
 * siteId attribute. They run on the entity manager and entity class held by the superclass.
 * Entities can be fetched by numeric id, by LUID or in id-ordered pages. Single-entity finds run a
 * list query and hand the list to singleResultFromList.
 */
package com.elverel.core.basedao;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Root;

public abstract class BaseSiteSpecificDaoJpa<T extends Serializable>
	extends BaseDaoJpa<T>
	implements IBaseSiteSpecificDao<T> {

	protected BaseSiteSpecificDaoJpa(Class<T> t) {
		super(t);
	}

	/**
	 * Both conditions must hold, so an LUID that exists only under another site yields no match.
	 */
	@Override
	public T findBySiteIdAndLuid(int siteId, UUID luid) {
		CriteriaBuilder criteriaBuilder = m_entityManager.getCriteriaBuilder();
		CriteriaQuery<T> criteria = criteriaBuilder.createQuery(m_type);
		Root<T> queryRoot = criteria.from(m_type);
		criteria.select(queryRoot)
			.where(
				criteriaBuilder.and(
					criteriaBuilder.equal(queryRoot.get("siteId"), siteId),
					criteriaBuilder.equal(getLuidPath(queryRoot), luid)
					)
				);

		TypedQuery<T> query = m_entityManager.createQuery(criteria);
		return singleResultFromList(query.getResultList());
	}

	@Override
	public T findBySiteIdAndId(int siteId, int id) {
		// Wraps the id in a one-element set and delegates to findBySiteIdAndIds, so both lookups
		// share the same site check.
		return singleResultFromList(findBySiteIdAndIds(siteId, Collections.singleton(id)));
	}

	@Override
	public List<T> findBySiteIdAndIds(int siteId, Collection<Integer> ids) {
		CriteriaBuilder criteriaBuilder = m_entityManager.getCriteriaBuilder();
		CriteriaQuery<T> criteria = criteriaBuilder.createQuery(m_type);
		Root<T> queryRoot = criteria.from(m_type);

		Path<Integer> id = queryRoot.get("id");

		// Ids that exist but belong to another site are dropped silently, so the list can be
		// shorter than ids. No orderBy is set, so its order is not guaranteed.
		criteria.select(queryRoot)
			.where(
				criteriaBuilder.and(
					id.in(ids),
					criteriaBuilder.equal(queryRoot.<Integer> get("siteId"), siteId)
					)
				);

		TypedQuery<T> query = m_entityManager.createQuery(criteria);
		return query.getResultList();
	}

	@Override
	public List<T> findBySiteIdAndLuids(int siteId, Collection<UUID> luids) {
		CriteriaBuilder criteriaBuilder = m_entityManager.getCriteriaBuilder();
		CriteriaQuery<T> criteria = criteriaBuilder.createQuery(m_type);
		Root<T> queryRoot = criteria.from(m_type);
		Path<UUID> luid = getLuidPath(queryRoot);

		criteria.select(queryRoot).where(
			criteriaBuilder.and(
				luid.in(luids),
				criteriaBuilder.equal(queryRoot.<Integer> get("siteId"), siteId)
			)
		);

		TypedQuery<T> query = m_entityManager.createQuery(criteria);
		return query.getResultList();
	}

	/**
	 * Gets the path to the LUID field of T.
	 * Override this in inheriting classes when the LUID is in a different place.
	 */
	protected Path<UUID> getLuidPath(Root<T> queryRoot) {
		return queryRoot.<UUID> get("luidUUID");
	}

	@Override
	public List<Integer> getExistingResourceIds(int siteId, Collection<Integer> potentialResourceIdsToDelete) {
		// Null or empty input returns the shared immutable empty list before any query, so callers
		// must not add to the result.
		if ( potentialResourceIdsToDelete == null || potentialResourceIdsToDelete.isEmpty() ) {
			return Collections.<Integer> emptyList();
		}

		CriteriaBuilder criteriaBuilder = m_entityManager.getCriteriaBuilder();
		CriteriaQuery<Integer> criteria = criteriaBuilder.createQuery(Integer.class);
		Root<T> queryRoot = criteria.from(m_type);

		Path<Integer> id = queryRoot.<Integer> get("id");

		// Keeps only the candidate ids that still exist under siteId. For example, candidates {2,
		// 8, 11} where only 8 lives on this site give [8].
		criteria.select(id)
			.where(
				criteriaBuilder.and(
					id.in(potentialResourceIdsToDelete),
					criteriaBuilder.equal(queryRoot.<Integer> get("siteId"), siteId)
					)
				);


		TypedQuery<Integer> query = m_entityManager.createQuery(criteria);
		return query.getResultList();
	}

	@Override
	public long getCountBySiteId(int siteId) {
		CriteriaBuilder builder = m_entityManager.getCriteriaBuilder();
		CriteriaQuery<Long> criteria = builder.createQuery(Long.class);
		Root<T> queryRoot = criteria.from(m_type);

		// COUNT always yields exactly one row, so getSingleResult never sees an empty result, and
		// a site with no rows gives 0.
		criteria.select(builder.count(queryRoot));
		criteria.where(builder.equal(queryRoot.<Integer> get("siteId"), siteId));

		TypedQuery<Long> query = m_entityManager.createQuery(criteria);
		return query.getSingleResult();
	}

	@Override
	public List<T> findBySitePaged(int siteId, int paginationIndex, int numItems) {
		CriteriaBuilder criteriaBuilder = m_entityManager.getCriteriaBuilder();
		CriteriaQuery<T> criteria = criteriaBuilder.createQuery(m_type);
		Root<T> queryRoot = criteria.from(m_type);

		Path<Integer> id = queryRoot.get("id");

		// With no explicit select, the root entity is returned. Paging uses id greater than
		// paginationIndex rather than an offset. For example, ids 2, 5, 9 and 14 with
		// paginationIndex 5 and numItems 2 return the entities with ids 9 and 14.
		criteria
			.where(
				criteriaBuilder.equal(queryRoot.<Integer> get("siteId"), siteId),
				criteriaBuilder.gt(id, paginationIndex)
			)
			.orderBy(criteriaBuilder.asc(id));

		TypedQuery<T> query = m_entityManager.createQuery(criteria).setMaxResults(numItems);
		return query.getResultList();
	}

	@Override
	public List<Integer> findIdsBySitePaged(int siteId, int paginationIndex, int numItems) {
		CriteriaBuilder criteriaBuilder = m_entityManager.getCriteriaBuilder();
		CriteriaQuery<Integer> criteria = criteriaBuilder.createQuery(Integer.class);
		Root<T> queryRoot = criteria.from(m_type);

		Path<Integer> id = queryRoot.<Integer>get("id");

		// Follows the same keyset rules as findBySitePaged but selects only the id column, so no
		// entities are loaded.
		criteria.select(id);
		criteria.where(
			criteriaBuilder.equal(queryRoot.<Integer> get("siteId"), siteId),
			criteriaBuilder.gt(id, paginationIndex));
		criteria.orderBy(criteriaBuilder.asc(id));

		TypedQuery<Integer> query = m_entityManager.createQuery(criteria).setMaxResults(numItems);
		return query.getResultList();
	}

	@Override
	public List<Integer> getContentIdsByNameAndIds(String name, Set<Integer> intersection) {
		CriteriaBuilder criteriaBuilder = m_entityManager.getCriteriaBuilder();
		CriteriaQuery<Integer> criteria = criteriaBuilder.createQuery(Integer.class);
		Root<T> queryRoot = criteria.from(m_type);
		Path<Integer> id = queryRoot.get("id");

		// Compares names case-insensitively by lowering both sides and filters only by the id set,
		// not by siteId. name must be non-null, since toLowerCase is called on it.
		criteria
			.select(id)
			.where(
				id.in(intersection),
				criteriaBuilder.equal(
					criteriaBuilder.lower(queryRoot.<String>get("name")),
					name.toLowerCase()
				)
			);
		try {
			TypedQuery<Integer> query = m_entityManager.createQuery(criteria);
			return query.getResultList();
		} catch (NoResultException e) {
			return null;
		}
	}
}
