/*
 * Declares the same persistence operations as IGenericDao but with ids fixed to int. It is the
 * contract that IBaseSiteSpecificDao extends.
 */
package com.elverel.core.basedao;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import javax.persistence.LockModeType;

public interface IBaseDao<T extends Serializable> {

	public T findById(int id);

	public T findById(int id, LockModeType lockMode);

	public void persist(T t);

	public T merge(T entity);

	public void refresh(T entity);

	boolean deleteById(int id);

	public List<T> findByIds(Collection<Integer> ids);

	/**
	 * Gets the total number of instances of T.
	 */
	public long getAllCount();
}
