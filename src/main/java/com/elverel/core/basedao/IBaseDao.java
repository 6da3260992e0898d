package com.elverel.core.basedao;

import java.io.Serializable;

import javax.persistence.LockModeType;

/**
 * Defines a minimal set of data access methods for database access.
 */
public interface IBaseDao<T extends Serializable> {

    T findById(Integer id);

    /**
     * Same lookup as findById(Integer), but the read is done with the given JPA lock mode instead
     * of the default.
     */
    T findById(Integer id, javax.persistence.LockModeType lockModeType);

    void persist(T entity);

    T merge(T entity);

    /**
     * Refreshes the state of the given instance from the database, overwriting
     * changes made to the entity, if any.
     * 
     * @param entity
     *            the entity to refresh
     */
    void refresh(T entity);

    /**
     * Refreshes the state of the given instance from the database, overwriting
     * changes made to the entity, if any.
     * 
     * @param entity
     *            the entity to refresh
     * @param lockModeType
     *            treat as SELECT with the given LockModeType
     */
    void refresh(T entity, LockModeType lockModeType);
}
