/*
 * Wraps another cache service so that its start-up runs on a background thread while each cache
 * call first waits for that start-up to finish. A latch releases waiting callers once start-up
 * ends, whether it worked or not. A volatile flag records whether it worked, so calls after a
 * failed or timed-out start throw instead of reaching the delegate. A phaser counts calls in
 * progress so that shutdown can let them finish before stopping the delegate. Calls must therefore
 * come in the order initialize, then operations, then shutdown.
 */
package com.elverel.domain.caching;

import com.google.common.base.Optional;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Phaser;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for {@link ICacheService}, allowing asynchronous initialization.
 * Almost all of the cache service methods will block until the initialization
 * has completed. And it is expected that typically users need to wait until the
 * cache service becomes available otherwise Tableau server can not function
 * properly.
*
 * @param <KeyType> The key type.
 * @param <ValueType> The value type.
 */
@SuppressWarnings({"PMD.UnusedPrivateField", "PMD.AvoidCatchingGenericException",
        "PMD.UnnecessaryFullyQualifiedName", "PMD.UnusedLocalVariable"})
public class DelegateCacheServiceInitializer<KeyType, ValueType> implements ICacheService<KeyType, ValueType> {
    private final ICacheService<KeyType, ValueType> m_delegate;

    /**
     * This latch is responsible for informing all those threads that are waiting
     * for the initialization to complete.
     */
    private final CountDownLatch m_initLatch;

    // Each operation registers one party while it runs, and the start-up thread registers one more
    // party that shutdown later arrives for, so shutdown's wait ends only after every running
    // operation has deregistered.
    private final Phaser m_inUsePhaser;

    /**
     * The timeout value in seconds while waiting for the cache service initialization to complete.
     * If negative then infinity.
     */
    private final long m_initTimeoutInSec;

    // True only between a successful delegate start-up and the start of shutdown; it is volatile
    // so callers' threads see writes made by the start-up and shutdown threads.
    private volatile boolean m_valid;

    private final Logger m_logger;

    /**
     * Constructor. The cache service will be initialized when the {@link #initialize()}
     * method called.
     */
    public DelegateCacheServiceInitializer(final ICacheService<KeyType, ValueType> delegate, final long initTimeoutInSec) {
        m_delegate = delegate;
        m_initLatch = new CountDownLatch(1);
        m_inUsePhaser = new Phaser();
        m_initTimeoutInSec = initTimeoutInSec;
        m_valid = false;
        m_logger = LoggerFactory.getLogger(DelegateCacheServiceInitializer.class);
    }

    @Override
    public void initialize() {
        // Returns at once, and callers learn the outcome only through the latch and m_valid.
        new Thread(() -> {
            try {
                    m_delegate.initialize();
                    // Registration follows a successful start, so a failed start leaves no party
                    // for shutdown to arrive on.
                    m_inUsePhaser.register(); // this thread wants to shutdown the cache service only after
                    // all the register()ing threads has arriveAndDeregister()ed.
                    m_valid = true;
            } catch (Exception e) {
                m_logger.error("Error initializing cache service.", e);
            } finally {
                // Counted down in finally so waiters are released even when the delegate throws;
                // they then get an IllegalStateException from throwIfNotValid.
                m_initLatch.countDown();
            }
        }).start();
    }

    @Override
    public void shutdown() {
        // Shutdown before a successful start therefore throws instead of stopping the delegate.
        waitUntilInitialized();
        throwIfNotValid();
        // Runs on a new thread so the caller does not block while calls in progress finish.
        new Thread(() -> {
            try {
                    // Cleared first so that new calls fail the validity check instead of
                    // registering.
                    m_valid = false;
                    // Arrives for the start-up thread's party and blocks until all registered
                    // operations have deregistered; with two stores in progress, for example, it
                    // waits for both.
                    m_inUsePhaser.arriveAndAwaitAdvance();
                    m_delegate.shutdown();
            } catch (Exception e) {
                m_logger.error("Error shutting down cache service.", e);
            }
        }).start();
    }

    @Override
    public void store(final KeyType key, final ValueType val) {
        waitUntilInitialized();
        throwIfNotValid();
        // Marks this call as in progress so that shutdown waits for it; every forwarded operation
        // below except getLockService uses the same pattern.
        m_inUsePhaser.register();
        try {
            m_delegate.store(key, val);
        } finally {
            // Placed in finally so that a delegate exception still releases the party, which
            // shutdown's wait depends on.
            m_inUsePhaser.arriveAndDeregister();
        }
    }

    @Override
    public void store(final KeyType key, final ValueType val, final int ttlSeconds) {
        waitUntilInitialized();
        throwIfNotValid();
        m_inUsePhaser.register();
        try {
            m_delegate.store(key, val, ttlSeconds);
        } finally {
            m_inUsePhaser.arriveAndDeregister();
        }
    }

    @Override
    public Optional<ValueType> load(final KeyType key) {
        waitUntilInitialized();
        throwIfNotValid();
        m_inUsePhaser.register();
        try {
            return m_delegate.load(key);
        } finally {
            m_inUsePhaser.arriveAndDeregister();
        }
    }

    @Override
    public void drop(final KeyType key) {
        waitUntilInitialized();
        throwIfNotValid();
        m_inUsePhaser.register();
        try {
            m_delegate.drop(key);
        } finally {
            m_inUsePhaser.arriveAndDeregister();
        }
    }

    /**
     * Don't return until the initialization step has completed or we get an InterruptedException.
     */
    private void waitUntilInitialized() {
        try {
            // A negative timeout waits without limit, and a timeout of zero only checks the latch
            // once.
            if (m_initTimeoutInSec < 0) {
                m_initLatch.await();
            } else {
                final boolean completed = m_initLatch.await(m_initTimeoutInSec, TimeUnit.SECONDS);
                // A timeout is only logged; throwIfNotValid then throws because m_valid is still
                // false.
                if (!completed) {
                    m_logger.error("Waiting time elapsed before the cache service has been initialized.");
                }
            }
        } catch (InterruptedException e) {
            // Wraps the interrupt in an unchecked exception that keeps it as the cause, because
            // these methods declare no checked exceptions.
            throw new TableauRuntimeException(
                    new ServerStatusInfo(new TableauErrorCode(-1668806158),
                            TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN),
                e);
        }
    }

    private void throwIfNotValid() {
        // False both before start-up succeeds and after shutdown begins.
        if (!m_valid) {
            throw new IllegalStateException("Not initialized yet.");
        }
    }

    @Override
    public Map<ValueType, ValueType> loadMap(final KeyType key) {
        waitUntilInitialized();
        throwIfNotValid();
        m_inUsePhaser.register();
        try {
            return m_delegate.loadMap(key);
        } finally {
            m_inUsePhaser.arriveAndDeregister();
        }
    }

    @Override
    public Set<ValueType> loadSet(final KeyType key) {
        waitUntilInitialized();
        throwIfNotValid();
        m_inUsePhaser.register();
        try {
            return m_delegate.loadSet(key);
        } finally {
            m_inUsePhaser.arriveAndDeregister();
        }
    }

    @Override
    public List<ValueType> loadList(final KeyType key) {
        waitUntilInitialized();
        throwIfNotValid();
        m_inUsePhaser.register();
        try {
            return m_delegate.loadList(key);
        } finally {
            m_inUsePhaser.arriveAndDeregister();
        }
    }

    @Override
    public void storeSortedSet(final KeyType key, final Map<ValueType, Double> scoreMembers) {
        waitUntilInitialized();
        throwIfNotValid();
        m_inUsePhaser.register();
        try {
            m_delegate.storeSortedSet(key, scoreMembers);
        } finally {
            m_inUsePhaser.arriveAndDeregister();
        }
    }

    @Override
    public List<ValueType> loadSortedSet(final KeyType key, final long start, final long end) {
        waitUntilInitialized();
        throwIfNotValid();
        m_inUsePhaser.register();
        try {
            return m_delegate.loadSortedSet(key, start, end);
        } finally {
            m_inUsePhaser.arriveAndDeregister();
        }
    }

    @Override
    public void storeSortedSetAndHashes(final KeyType sortedSetKey, final Map<ValueType, Double> scoreMembers,
            final Map<KeyType, Map<ValueType, ValueType>> hashEntries) {
        waitUntilInitialized();
        throwIfNotValid();
        m_inUsePhaser.register();
        try {
            m_delegate.storeSortedSetAndHashes(sortedSetKey, scoreMembers, hashEntries);
        } finally {
            m_inUsePhaser.arriveAndDeregister();
        }
    }

    @Override
    public ILockService getLockService() {
        waitUntilInitialized();
        throwIfNotValid();
        return m_delegate.getLockService();
    }
}
