/*
 * Checks two operations of IPersistenceContextDao, flushing and deferring constraints, inside
 * transactions run through the program's transaction manager. It also checks that both are refused
 * when no transaction is open. Rows are created and counted with plain SQL through
 * ServerContext.jdbc(). The tables used are created once before the tests and dropped after them.
 */
package com.elverel.core.basedao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elverel.ServerContext;
import com.elverel.core.localization.LanguagePref;
import com.elverel.core.localization.dao.ILanguagePrefsDao;

import javax.persistence.TransactionRequiredException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Flushing and constraint deferral, which work only inside a transaction.
 */
class PersistenceContextDaoJpaTest {

    /**
     * This static initializer builds the program's context the first time the class is used.
     */
    private static final JdbcTemplate s_jdbc = ServerContext.jdbc();

    private final IPersistenceContextDao m_dao = ServerContext.bean(IPersistenceContextDao.class);
    private final TransactionTemplate m_tx = new TransactionTemplate(ServerContext.bean(PlatformTransactionManager.class));

    @BeforeAll
    static void createTables() {
        // Any leftover tables from an earlier aborted run are dropped first, so CREATE TABLE
        // cannot fail on them.
        dropTables();
        s_jdbc.execute("CREATE TABLE pcd_parent (id integer PRIMARY KEY)");
        // DEFERRABLE INITIALLY IMMEDIATE checks the foreign key after each statement unless the
        // transaction switches it to deferred.
        s_jdbc.execute("CREATE TABLE pcd_child (id integer PRIMARY KEY, "
                + "parent_id integer REFERENCES pcd_parent DEFERRABLE INITIALLY IMMEDIATE)");
    }

    @AfterAll
    static void dropTables() {
        s_jdbc.execute("DROP TABLE IF EXISTS pcd_child, pcd_parent");
    }

    @Test
    void deferredConstraintsLetAChildComeBeforeItsParent() {
        m_tx.executeWithoutResult(s -> {
            m_dao.deferConstraints();
            // The child row refers to parent 1 before that parent exists, so this insert passes
            // only if the check has moved to commit.
            s_jdbc.update("INSERT INTO pcd_child VALUES (1, 1)");
            s_jdbc.update("INSERT INTO pcd_parent VALUES (1)");
        });
        // The transaction has committed, so the child row is kept. No other test here writes to
        // pcd_child.
        assertEquals(1, s_jdbc.queryForObject("SELECT count(*) FROM pcd_child", Integer.class));
    }

    @Test
    void flushWritesPendingEntitiesIntoTheTransaction() {
        m_tx.executeWithoutResult(s -> {
            ServerContext.bean(ILanguagePrefsDao.class).persist(new LanguagePref("zz", "Test", 99, null));
            // The count below is read within the same transaction, and the test expects it to see
            // the persisted row once flush has run.
            m_dao.flush();
            assertEquals(1, s_jdbc.queryForObject("SELECT count(*) FROM language_prefs WHERE language_id = 'zz'", Integer.class));
            // Marking the transaction rollback-only discards the 'zz' row, so language_prefs is
            // left as it was.
            s.setRollbackOnly();
        });
    }

    @Test
    void outsideATransactionBothAreRefused() {
        assertThrows(TransactionRequiredException.class, m_dao::flush);
        assertThrows(TransactionRequiredException.class, m_dao::deferConstraints);
    }
}
