/*
 * Pages through the ids of T rows whose ownerId is one of the given user ids. It reuses the entity
 * manager and entity class inherited through BaseSiteSpecificDaoJpa, and unlike the site-level
 * queries it applies no siteId filter.
 */
package com.elverel.core.basedao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Root;

public abstract class BaseSiteSpecificAuthorizableDaoJpa<T extends Serializable>
	extends BaseSiteSpecificDaoJpa<T>
	implements IBaseSiteSpecificAuthorizableDao<T> {

	protected BaseSiteSpecificAuthorizableDaoJpa(Class<T> t) {
		super(t);
	}

	@Override
	public List<Integer> findIdsOwnedByUserIds(Collection<Integer> userIds, int paginationIndex, int numItems) {
		// A null or empty collection returns a new mutable list without querying the database.
		if ( userIds == null || userIds.isEmpty() ) {
			return new ArrayList<Integer>();
		}

		CriteriaBuilder criteriaBuilder = m_entityManager.getCriteriaBuilder();
		CriteriaQuery<Integer> criteria = criteriaBuilder.createQuery(Integer.class);
		Root<T> queryRoot = criteria.from(m_type);

		Path<Integer> id = queryRoot.<Integer>get("id");
		Path<Integer> ownerId = queryRoot.<Integer>get("ownerId");

		// Keyset paging returns ids above paginationIndex in ascending order, capped at numItems.
		// With ids 4, 7 and 9, index 4 and numItems 1, the page is [7], and the next call passes
		// 7.
		criteria
			.select(id)
			.where(
				ownerId.in(userIds),
				criteriaBuilder.gt(id, paginationIndex)
			)
			.orderBy(criteriaBuilder.asc(id));

		TypedQuery<Integer> query = m_entityManager.createQuery(criteria).setMaxResults(numItems);
		return query.getResultList();
	}
}
