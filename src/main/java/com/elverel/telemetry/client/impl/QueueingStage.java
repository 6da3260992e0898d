package com.elverel.telemetry.client.impl;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Pipeline stage which buffers input and drains the queue on a
 * fixed schedule.  That is, every N milliseconds
 * all outstanding input is drained from the queue and pushed
 * as a list to the next stage in the pipeline.
 */
public final class QueueingStage  extends PipelineStage {
    
    private static final Logger LOGGER = TelemetryLoggerFactory.getLogger(QueueingStage.class);
    private static final long SHUTDOWN_WAIT_TIME_SECONDS = 5;
    // The input queue
    private LinkedBlockingQueue<EventModel> m_queue
            = new LinkedBlockingQueue<>(1);  // initial size of 1 to be safe in case onStart() is not called
    // Scheduled executor that runs the drainer.
    private volatile ScheduledExecutorService m_executor;

    @Override
    public void processInput(List<EventModel> events) {
        // Events are offered one at a time, so on a full queue part of a list may be kept and the
        // rest dropped.
        events.forEach(e -> processInput(e));
    }

    @Override
    public void processInput(EventModel e) {
        // offer never blocks. When the queue is at capacity it returns false and the event is
        // dropped with only a warning.
        if (!m_queue.offer(e)) {
            LOGGER.warn("Dropping event category {}", e.getCategoryName());
        }
    }

    /**
     * Called to initialize the stage with startup config data, and the
     * stage should now be ready to receive input.
     *
     * @param startupInfo
     */
    @Override
    protected void onStart(PipelineStartupInfo startupInfo) throws Exception {
        // Bounded queue; events offered while it is full are dropped
        m_queue = new LinkedBlockingQueue<>(startupInfo.getEventsQueueMaxSize());

        // A single thread runs every drain, so drains never overlap and only that thread touches
        // m_drainList.
        m_executor = Executors.newSingleThreadScheduledExecutor();
        final Drainer drainer = new Drainer();
        // The zero initial delay runs the first drain at once. Later drains follow the configured
        // period.
        m_executor
                .scheduleAtFixedRate(
                        () -> drainer.execute(),
                        0,
                        startupInfo.getEventQueueDrainingPeriodInMilliseconds(),
                        TimeUnit.MILLISECONDS
                );
    }

    /**
     * Called to shutdown the stage when the pipeline is being shutdown.
     *
     */
    @Override
    protected void onShutdown() {
        // Null if onStart never ran or shutdown already finished. Then there is nothing to stop.
        if (m_executor != null) {
            // Attempt an orderly shutdown of the executor.
            m_executor.shutdown();
            try {
                if (!m_executor.awaitTermination(SHUTDOWN_WAIT_TIME_SECONDS, TimeUnit.SECONDS)) {
                    // Tired of waiting, giver up
                    m_executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                // Something interrupted us, log the error and abort.
                // this is non-fatal, but reset interrupt status, because
                // we don't know who interrupted us here.
                LOGGER.warn("Queueing stage shutdown timed out", e);
                m_executor.shutdownNow();
                Thread.currentThread().interrupt();
            } finally {
                // Cleared on every path, so a second shutdown call does nothing.
                m_executor = null;
            }
        }
    }

    /**
     * Drains events to output on a schedule.
     */
    private final class Drainer {
        
        LinkedList<EventModel> m_drainList = new LinkedList<>();

        Void execute() {
            if (m_queue.drainTo(m_drainList) > 0) {
                QueueingStage.this.returnOutput(m_drainList);
                // The drained list has been handed to the next stage, so a fresh list is used for
                // the next drain instead of refilling that one.
                m_drainList = new LinkedList<>();
            }
            return null;
        }
    }

}
