/*
 * Declares basic create, read, update and delete operations for entity type T keyed by a
 * serializable id type K, including a locked lookup through a JPA LockModeType and a bulk fetch by
 * ids.
 */
package com.elverel.core.basedao;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import javax.persistence.LockModeType;

public interface IGenericDao<T extends Serializable, K extends Serializable> {

	public T findById(K id);

	public T findById(K id, LockModeType lockMode);

	public void persist(T t);

	public T merge(T entity);

	public void refresh(T entity);

	boolean deleteById(K id);

	public List<T> findByIds(Collection<K> ids);

	/**
	 * Gets the total number of instances of T.
	 */
	public long getAllCount();
}
