package com.elverel.core.lock.impl.dao;

/**
 * Simple DAO to be able to call transactional scoped advisory locks.
 */
public interface IAdvisoryLockDao {

    /**
     * Simply attempt to get an advisory lock. If it exists, FAIL! Do not block, by any means necessary.
     * @return true for 'have', 'false' for not have.
     */
    public Boolean tryAdvisoryXactLock(Long hashedKey);

    /**
     * Get an advisory lock, waiting until it is available.
     */
    public void advisoryXactLock(Long hashedKey);
    
    /**
     * Pulls the Locale Insensitive lowercase from the database.
     */
    public String dbLower(String value);
   
}
