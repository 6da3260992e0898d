package com.elverel.core.lock.impl;

import com.elverel.core.lock.ConcurrentUpdateException;
import com.elverel.core.lock.ILockService;
import com.elverel.core.lock.impl.dao.IAdvisoryLockDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service that applies transaction-scoped advisory locks to the wide variety of objects within our domain.
 * The locks belong to the surrounding transaction, so calls to these functions must be made within
 * an existing transaction. A non-blocking lock request throws when that lock is already taken by someone else.
 */
@Service
public class LockService implements ILockService {

    /**
     * These values are part of every object lock key, so changing one changes which callers
     * contend, and each must stay distinct so a workbook and a flow of the same name never share a
     * lock.
     */
    private static final String OBJTYPE_WORKBOOK = "workbook";
    private static final String OBJTYPE_DATASOURCE = "datasource";
    private static final String OBJTYPE_FLOW = "flow";
    
    @Autowired
    IAdvisoryLockDao m_advisoryLockDao;

    /**
     * Converts the nullable string arguments to a canonical delimited bag of strings.
     */
    private String mergeStringsForLock(String requiredString, String[] otherStrings) {
        StringBuilder sb = new StringBuilder((requiredString != null) ? requiredString : "" );
        // An empty otherStrings gives the required string alone. Null and "" both become "", so
        // they produce the same key.
        for (String str : otherStrings) {
            sb.append("|");
            sb.append((str != null) ? str : "");
        }
        return sb.toString();
    }  

    /**
     * Takes an advisory lock on the merged strings, failing if someone else already holds it.
     */
    @Override
    @Transactional(rollbackFor=Exception.class, propagation = Propagation.MANDATORY)
    public void lockOnStringsWithoutBlocking(final String requiredString, final String... otherStrings) {
        String mergedString = mergeStringsForLock(requiredString, otherStrings);
        // Different merged strings that hash to the same 64-bit value share one lock and block
        // each other.
        long hash64 = HashCalculation.getHash64(mergedString);
        Boolean grabbedLock = m_advisoryLockDao.tryAdvisoryXactLock(hash64);
        if (!grabbedLock) {
            // The message carries the readable merged key, not the hash.
            throw new ConcurrentUpdateException(mergedString);
        }
    }

    /**
     * Takes an advisory lock on the merged strings, waiting until it is available.
     */
    @Override
    @Transactional(rollbackFor=Exception.class, propagation = Propagation.MANDATORY)
    public void lockOnStringsWithBlocking(final String requiredString, final String... otherStrings) {
        String mergedString = mergeStringsForLock(requiredString, otherStrings);
        //Calculate the advisory lock using the raw 64bit space entirely
        long hash64 = HashCalculation.getHash64(mergedString);
        // Waits until the lock is free. It is then held until the surrounding transaction ends.
        m_advisoryLockDao.advisoryXactLock(hash64);
    }

    /**
     * Lock this generic styled object, using the (SITEID|PROJECT|TYPE|NAME) format as the base advisory lock record.
     */
    private void lockOnObjectWithoutBlocking(final int siteId, final String projectId, final String objTypeId, final String objectName) {

        // Lowercase the object name in the database so the lock key does not depend on the Java locale.
        String LowerObjectName = m_advisoryLockDao.dbLower(objectName);

        // Gives keys such as "7|3|workbook|sales", so names differing only in case contend for one
        // lock.
        lockOnStringsWithoutBlocking(String.valueOf(siteId), projectId, objTypeId, LowerObjectName);
    }

    /**
     * Lock this at the workbook level and let the database tell us if we're good to go.
     */
    @Override
    @Transactional(rollbackFor=Exception.class, propagation = Propagation.MANDATORY)
    public void lockOnWorkbookWithoutBlocking(int siteId, int projectId, String workbookName) {
        // Rejected here so no null name reaches dbLower or becomes an empty key segment.
        if (workbookName == null) {
            throw new java.lang.IllegalArgumentException("The workbookName arguments must be non-null.");
        }        
        // Workbooks key on the numeric project id, while datasources key on the project name.
        lockOnObjectWithoutBlocking(siteId, Integer.toString(projectId), OBJTYPE_WORKBOOK, workbookName);
    }

    /**
     * Lock this at the flow level and let the database tell us if we're good to go.
     */
    @Override
    @Transactional(rollbackFor=Exception.class, propagation = Propagation.MANDATORY)
    public void lockOnFlowWithoutBlocking(int siteId, int projectId, String flowName) {
        if (flowName == null) {
            throw new java.lang.IllegalArgumentException("The flowName argument must be non-null.");
        }

        lockOnObjectWithoutBlocking(siteId, Integer.toString(projectId), OBJTYPE_FLOW, flowName);
    }

    /**
     * Lock this at the datasource level and let the database tell us if we're good to go.
     */
    @Override
    @Transactional(rollbackFor=Exception.class, propagation = Propagation.MANDATORY)
    public void lockOnDatasourceWithoutBlocking(final int siteId, final String projectName, final String datasourceName) {

        if (projectName == null || datasourceName == null) {
            throw new java.lang.IllegalArgumentException("The project, and datasourceName arguments must be non-null.");
        }

        lockOnObjectWithoutBlocking(siteId, projectName, OBJTYPE_DATASOURCE, datasourceName);
    }

}
