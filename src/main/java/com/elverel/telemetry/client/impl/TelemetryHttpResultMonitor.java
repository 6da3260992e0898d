/*
 * Counts send outcomes in three thread-safe counters and exposes them two ways: a single-thread
 * scheduled logger that the constructor starts, and a map returned by getEventStatistics. The
 * counters are cumulative and never reset, so every log line and map shows totals since
 * construction. shutdown stops the logger, and reportResultStatistics can start it again.
 */
package com.elverel.telemetry.client.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public class TelemetryHttpResultMonitor implements IResultMonitor {

    private static final Logger LOGGER = TelemetryLoggerFactory.getLogger(TelemetryHttpResultMonitor.class);

    private final AtomicInteger m_successfulEvents = new AtomicInteger();
    private final AtomicInteger m_errorCodeEvents = new AtomicInteger();
    private final AtomicInteger m_cancelledOrFailedEvents = new AtomicInteger();
    /**
     * Milliseconds between log lines; scheduleAtFixedRate throws IllegalArgumentException for a
     * zero or negative period, so the constructor fails for such a value.
     */
    private final long m_measureWaitInterval;
    /**
     * Read and written only under this object's lock; null means no logger thread is running.
     */
    private ScheduledExecutorService m_messageRateLogger;

    public TelemetryHttpResultMonitor(long measureWaitInterval) {
        m_measureWaitInterval = measureWaitInterval;
        // Logging begins at construction, and the first line appears at once because the initial
        // delay is 0.
        reportResultStatistics();
    }

    @Override
    public void recordSuccess() {
        m_successfulEvents.getAndIncrement();
    }

    @Override
    public void recordError() {
        m_errorCodeEvents.getAndIncrement();
    }

    @Override
    public void recordFailure() {
        m_cancelledOrFailedEvents.getAndIncrement();
    }

    /**
     * Logs the successful, error code and failed or cancelled event counts every
     * measure wait interval (in milliseconds), on a separate scheduled thread that runs until {@link #shutdown()}.
     */
    @Override
    public synchronized void reportResultStatistics() {
        // A repeated call keeps the running executor instead of starting a second thread.
        if (m_messageRateLogger != null) {
            return;
        }
        Runnable eventResultLogger = new Runnable() {
            @Override
            public void run() {
                LOGGER.info("Over last ms: " + m_measureWaitInterval
                        + ", total successful events: " + m_successfulEvents.intValue()
                        + ", total error code events: " + m_errorCodeEvents.intValue()
                        + ", total failed or cancelled events: " + m_cancelledOrFailedEvents.intValue());
            }
        };
        m_messageRateLogger = Executors.newSingleThreadScheduledExecutor();
        m_messageRateLogger.scheduleAtFixedRate(eventResultLogger, 0, m_measureWaitInterval, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the logging thread; {@link #reportResultStatistics()} starts it again.
     */
    public synchronized void shutdown() {
        if (m_messageRateLogger != null) {
            m_messageRateLogger.shutdownNow();
            // Clearing the field lets a later reportResultStatistics call create a fresh executor.
            m_messageRateLogger = null;
        }
    }

    @Override
    public Map<String, Integer> getEventStatistics() {
        // Each call builds a new map, but the three counters are read one after another, so they
        // may reflect slightly different moments.
        Map<String, Integer> eventStatsMap = new HashMap<>();
        eventStatsMap.put("successful_events", m_successfulEvents.intValue());
        eventStatsMap.put("events_with_error_codes", m_errorCodeEvents.intValue());
        eventStatsMap.put("failed_to_send_events", m_cancelledOrFailedEvents.intValue());

        return eventStatsMap;
    }
}
