package com.elverel.telemetry.client.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * A pipeline stage represents a pipeline element that takes a set of input
 * records, processes them and optionally pushes them to the next stage.
 */
abstract class PipelineStage {
    private static final Logger LOGGER = TelemetryLoggerFactory.getLogger(PipelineStage.class);

    /**
     * Lock object to synchronize pipeline state execution
     */
    private final Object m_stateLock = new Object();

    /**
     * Flag to indicate start/stop state.
     */
    private final AtomicBoolean m_run = new AtomicBoolean(false);

    /**
     * Pipeline stage instance name
     */
    private final String m_name;

    /**
     * Downstream pipeline stage for the pipeline that comes after this stage in the pipeline chain.
     */
    private PipelineStage m_next;

    /**
     * Scheduled Executor service instance used by the pipeline instance
     * that this stage is associated with
     */
    private ScheduledExecutorService m_executor;

    protected PipelineStage() {
        m_name = this.getClass().getSimpleName();
    }

    public String getName() {
        return m_name;
    }

    public abstract void processInput(final List<EventModel> input);

    /**
     * A single event is wrapped in a one-element list.
     */
    public void processInput(final EventModel event) {
        List<EventModel> events = new ArrayList<EventModel>(1);
        events.add(event);
        processInput(events);
    }

    /**
     * Hands over a list of event records to the next stage, if one is present
     * @param output the list of output event records
     */
    protected void returnOutput(final List<EventModel> output) {
        // In the last stage, output is dropped.
        if (m_next != null) {
            m_next.processInput(output);
        }
    }

    protected void asyncReturnOutput(final List<EventModel> output) {
        if (m_next != null) {
            // Needs start() to have set the executor. Failures are logged here because nothing
            // reads the returned Future.
            m_executor.submit(() -> {
                try {
                    m_next.processInput(output);
                } catch (Exception e) {
                    LOGGER.warn("{} failed processing handed-over events", m_next, e);
                }
            });
        }
    }

    /**
     * Couples this stage with the next stage
     * @param next next stage to couple this stage with
     * @return reference to this instance
     */
    public PipelineStage pipe(final PipelineStage next) {
        // Returns this, so buildPipeline can chain stages back to front.
        m_next = next;
        return this;
    }

    protected void scheduleAtFixedRate(Callable<Void> work, long initialDelay, long period, TimeUnit timeUnit) {
        // Exceptions are caught because a periodic task that throws gets no further runs.
        m_executor.scheduleAtFixedRate(() -> {
            try {
                work.call();
            } catch (Exception e){
                LOGGER.warn("{} failed running task ", e.getMessage());
            }
        }, initialDelay, period, timeUnit);
    }

    /**
     * Starts this stage
     */
    public final void start(PipelineStartupInfo startupInfo, ScheduledExecutorService executor) throws Exception {
        // Starting a running stage only logs. The next stage is started either way, outside this
        // stage's lock.
        synchronized (m_stateLock) {
            if (!m_run.get()) {
                m_executor = executor;
                m_run.set(true);
                // The stage is marked running before onStart. If onStart throws, the stage stays
                // marked running and the exception reaches the caller, so a later shutdown still
                // calls onShutdown.
                onStart(startupInfo);
            } else {
                LOGGER.warn("{} is already running.", this);
            }
        }
        if (m_next != null) {
            m_next.start(startupInfo, executor);
        }
        LOGGER.info("{} has started", this);
    }

    /**
     * Internal do-nothing start handler that subclass implementations may override
     * to perform custom start logic e.g. launching a thread that will be executed
     * periodically
     */
    protected void onStart(PipelineStartupInfo startupInfo) throws Exception {
    }

    /**
     * Shuts down this pipeline stage.
     */
    public final void shutdown() {
        synchronized (m_stateLock) {
            // Stopping a stopped stage only logs. Downstream stages stop after this one, so
            // upstream stops feeding them first.
            if (m_run.get()) {
                LOGGER.info("{} shutdown", this);
                onShutdown();
                m_run.set(false);
            } else {
                LOGGER.warn("{} is already stopped.", this);
            }
        }
        if (m_next != null) {
            m_next.shutdown();
        }
        LOGGER.info("{} is shutdown", this);
    }

    /**
     * Internal do-nothing shutdown handler that subclass implementations may override
     * to perform custom shutdown logic e.g. terminating thread launched at the start of this stage
     */
    protected void onShutdown() {
    }

    @Override
    public String toString() {
        return String.format("Pipeline stage %s", m_name);
    }
}
