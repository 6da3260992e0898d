/*
 * Runs against the server context. It loads a global setting through JPA so that the second-level
 * cache holds it, changes its row with plain JDBC, and polls until the entity leaves the cache. It
 * also checks that an unknown table is passed over and that an empty table name is refused.
 */
package com.elverel.dbcache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.ServerContext;
import com.elverel.core.configuration.entity.GlobalSettingEntity;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.junit.jupiter.api.Test;

/**
 * Cross-node eviction: a row changed behind Hibernate's back (NOTIFY table_update) leaves the second-level cache.
 */
class CacheEvictorTest {

    @Test
    void anUpdatedRowIsEvicted() throws Exception {
        EntityManagerFactory emf = ServerContext.bean(EntityManagerFactory.class);
        EntityManager em = emf.createEntityManager();
        Integer id;
        try {
            id = em.createQuery("select gs.id from GlobalSettingEntity gs where gs.name = 'allow_scheduling'", Integer.class)
                    .getSingleResult();
            // The find puts the entity into the shared cache. Closing the entity manager then
            // leaves only the second-level copy for the assertion.
            em.find(GlobalSettingEntity.class, id);
        } finally {
            em.close();
        }
        assertTrue(emf.getCache().contains(GlobalSettingEntity.class, id));

        // The row keeps its value; only the fact that the row was updated matters for the
        // eviction.
        ServerContext.jdbc().update("UPDATE global_settings SET value = value WHERE id = ?", id);
        // The poller reads every 500 ms (evicted within 1.5 s when idle); the margin is for a loaded machine
        long deadline = System.currentTimeMillis() + 5000;
        while (emf.getCache().contains(GlobalSettingEntity.class, id) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertFalse(emf.getCache().contains(GlobalSettingEntity.class, id));
    }

    @Test
    void badTableNames() {
        CacheEvictor evictor = ServerContext.bean(CacheEvictor.class);
        // An unknown table is expected to pass without an exception.
        evictor.evictFromCache("no_such_table", 1);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> evictor.registerEntityForEviction("", GlobalSettingEntity.class.getName()));
        assertEquals("tableName cannot be null or empty", e.getMessage());
    }
}
