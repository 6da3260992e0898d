package com.elverel.core.basedao;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Extends the int-keyed base DAO with lookups scoped to a site id, either by int id or by UUID
 * luid.
 */
public interface IBaseSiteSpecificDao<T extends Serializable> extends IBaseDao<T> {

	public T findBySiteIdAndLuid(int siteId, UUID luid);

	public List<T> findBySiteIdAndLuids(int siteid, Collection<UUID> luids);

	public T findBySiteIdAndId(int siteId, int id);

	public List<T> findBySiteIdAndIds(int siteId, Collection<Integer> ids);

	public List<Integer> getExistingResourceIds(int siteId, Collection<Integer> potentialResourceIdsToDelete);

	/**
	 * Counts T within one site only; getAllCount counts across every site.
	 */
	public long getCountBySiteId(int siteId);

	/**
	 * Retrieves a paginated list of content.
	 * This method can be used to mass-load a lot of content without burdening memory.
	 *
	 * @param siteId
	 * @param paginationIndex only content with an id greater than this value is returned; pass
	 *          the last id of the previous page (or 0 for the first page)
	 * @param numItems the number of items to fetch at once.
	 * @return a paginated list of content
	 */
	public List<T> findBySitePaged(int siteId, int paginationIndex, int numItems);

	public List<Integer> findIdsBySitePaged(int siteId, int startId, int numItems);


	/**
	 * Returns a list of ids for *generic* contents whose name equals the given case-insensitive name
	 * and id is one of those in the given set.
	 *
	 * @param name
	 * @param intersection
	 * @return list of Ids
	 */
	List<Integer> getContentIdsByNameAndIds(String name, Set<Integer> intersection);
}
