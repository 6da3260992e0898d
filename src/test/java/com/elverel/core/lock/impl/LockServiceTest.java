/*
 * Tests transaction-scoped advisory locks by holding a lock in one transaction on a fresh thread
 * while the test thread tries to take the same lock. holdInOtherTransaction coordinates the two
 * threads through two latches: the holder counts down "locked" once it owns the lock, then keeps
 * its transaction open until the test counts down "release". A non-blocking attempt against a held
 * lock fails with ConcurrentUpdateException, while a blocking attempt waits until the holder
 * commits. Every lock call except the mandatory-propagation check runs inside a transaction from
 * m_tx.
 */
package com.elverel.core.lock.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.ServerContext;
import com.elverel.core.lock.ConcurrentUpdateException;
import com.elverel.core.lock.ILockService;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.transaction.IllegalTransactionStateException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Transaction-scoped advisory locks, taken by two transactions of the program's own context.
 */
class LockServiceTest {

    private final ILockService m_locks = ServerContext.bean(ILockService.class);
    /**
     * Starts a new thread per task, so the holder's transaction and the test thread's transaction
     * never share a thread.
     */
    private static final Executor NEW_THREAD = r -> new Thread(r).start();

    /**
     * Each executeWithoutResult call opens its own transaction, and a lock taken in it lasts until
     * that call returns.
     */
    private final TransactionTemplate m_tx = new TransactionTemplate(ServerContext.bean(PlatformTransactionManager.class));

    /** Runs lock in a transaction on another thread, which holds the lock until release counts down. */
    private CompletableFuture<Void> holdInOtherTransaction(Runnable lock, CountDownLatch locked, CountDownLatch release) {
        // Locking, signalling and waiting all happen in one transaction, so the lock is held until
        // the lambda returns and the transaction commits.
        return CompletableFuture.runAsync(() -> m_tx.executeWithoutResult(status -> {
            lock.run();
            // Counted down only after lock.run() has returned, so the waiting test knows the lock
            // is really held.
            locked.countDown();
            try {
                // The wait is bounded, so a test that fails before releasing still lets this
                // transaction end; a timeout's false result is ignored.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The unchecked exception rolls the transaction back and completes the returned
                // future exceptionally.
                throw new IllegalStateException(e);
            }
        }), NEW_THREAD);
    }

    @Test
    void secondTransactionIsRefusedUntilTheFirstCommits() throws Exception {
        CountDownLatch locked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        CompletableFuture<Void> a = holdInOtherTransaction(() -> m_locks.lockOnWorkbookWithoutBlocking(1, 2, "Sales"), locked, release);
        // False here means the holder did not get the lock within 10 seconds.
        assertTrue(locked.await(10, TimeUnit.SECONDS));

        // "SALES" collides with the held "Sales", and the expected message shows the workbook name
        // lower-cased in the key.
        ConcurrentUpdateException e = assertThrows(ConcurrentUpdateException.class,
                () -> m_tx.executeWithoutResult(s -> m_locks.lockOnWorkbookWithoutBlocking(1, 2, "SALES")));
        assertEquals("Could not obtain lock on '1|2|workbook|sales'.", e.getMessage());

        release.countDown();
        // get waits for the holder's commit and rethrows any failure from it, so the lock below is
        // only tried once the first one is gone.
        a.get(10, TimeUnit.SECONDS);
        m_tx.executeWithoutResult(s -> m_locks.lockOnWorkbookWithoutBlocking(1, 2, "SALES"));
    }

    @Test
    void blockingLockWaitsForTheHolder() throws Exception {
        CountDownLatch locked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        CompletableFuture<Void> a = holdInOtherTransaction(() -> m_locks.lockOnStringsWithBlocking("test", "blocking"), locked, release);
        assertTrue(locked.await(10, TimeUnit.SECONDS));

        CompletableFuture<Void> b = CompletableFuture.runAsync(
                () -> m_tx.executeWithoutResult(s -> m_locks.lockOnStringsWithBlocking("test", "blocking")), NEW_THREAD);
        // The pause gives b time to reach the lock; a failed attempt would complete the future, so
        // "not done" means it is waiting.
        Thread.sleep(300);
        assertFalse(b.isDone());

        release.countDown();
        a.get(10, TimeUnit.SECONDS);
        // b completes only after the holder commits.
        b.get(10, TimeUnit.SECONDS);
    }

    @Test
    void misuseIsRefused() {
        // MANDATORY propagation is enforced only when the classes are woven
        IllegalTransactionStateException e = assertThrows(IllegalTransactionStateException.class,
                () -> m_locks.lockOnDatasourceWithoutBlocking(1, "p", "ds"));
        // Called with no transaction open at all.
        assertEquals("No existing transaction found for transaction marked with propagation 'mandatory'", e.getMessage());

        // Even inside a transaction, a null name is refused.
        assertThrows(IllegalArgumentException.class,
                () -> m_tx.executeWithoutResult(s -> m_locks.lockOnFlowWithoutBlocking(1, 2, null)));
    }
}
