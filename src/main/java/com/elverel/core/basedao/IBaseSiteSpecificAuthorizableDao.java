package com.elverel.core.basedao;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * Adds owner-based lookup to the site-specific DAO; results are ids only, paged by the last id
 * seen.
 */
public interface IBaseSiteSpecificAuthorizableDao<T extends Serializable> extends IBaseSiteSpecificDao<T> {

	/**
	 * Retrieves a paginated list of content Ids by their owners.
	 *
	 * @param ownerId the ids of the owners. A null or empty collection yields an empty list.
	 * @param paginationIndex only ids greater than this value are returned; pass the last id
	 *          of the previous page (or 0 for the first page)
	 * @param numItems the number of items to fetch at once.
	 * @return a paginated list of ids
	 */
	public List<Integer> findIdsOwnedByUserIds(Collection<Integer> ownerId, int paginationIndex, int numItems);
}
