/*
 * Bundles the telemetry endpoint, the computed environment properties and pipeline tuning values
 * for one pipeline run. The only constructor sets every tuning value to its default and no setters
 * exist here, so every instance reports the same queue size, batch size and periods.
 */
package com.elverel.telemetry.client.impl;

public class PipelineStartupInfo {
    /**
     * At these defaults a full queue of 10000 events leaves in 10000 / 500 = 20 posts.
     */
    private static final int DEFAULT_EVENTS_QUEUE_MAX_SIZE = 10000;
    private static final int DEFAULT_POST_EVENTS_BATCH_SIZE = 500;
    private static final long DEFAULT_EVENT_QUEUE_DRAINING_PERIOD_IN_MILLISECONDS = 100;
    private static final long DEFAULT_PIPELINE_CONFIGURATION_DOWNLOAD_PERIOD_IN_MINUTES = 30;

    private final String m_endpoint;
    private final ComputedProperties m_computedProperties;
    private int m_eventsQueueMaxSize;
    private int m_postEventsBatchSize;
    private long m_eventQueueDrainingPeriodInMilliseconds;
    private long m_pipelineConfigurationDownoadPeriodInMinutes;

    public PipelineStartupInfo(final String endpoint) {
        m_endpoint = endpoint;
        // Each instance gets its own ComputedProperties object, which Pipeline reads for every
        // event it processes.
        m_computedProperties = new ComputedProperties();
        m_eventsQueueMaxSize = DEFAULT_EVENTS_QUEUE_MAX_SIZE;
        m_postEventsBatchSize = DEFAULT_POST_EVENTS_BATCH_SIZE;
        m_eventQueueDrainingPeriodInMilliseconds = DEFAULT_EVENT_QUEUE_DRAINING_PERIOD_IN_MILLISECONDS;
        m_pipelineConfigurationDownoadPeriodInMinutes = DEFAULT_PIPELINE_CONFIGURATION_DOWNLOAD_PERIOD_IN_MINUTES;
    }

    public String getEndpoint() {
        return m_endpoint;
    }

    public ComputedProperties getComputedProperties() {
        return m_computedProperties;
    }

    @Override
    public String toString() {
        // Used in Pipeline's start and shutdown log lines, so those lines include the computed
        // properties too.
        return String.format("{endpoint=\"%s\", computed properties=%s}", m_endpoint,
                m_computedProperties);
    }

    public int getEventsQueueMaxSize() {
        return m_eventsQueueMaxSize;
    }

    public int getPostEventsBatchSize() {
        return m_postEventsBatchSize;
    }

    public long getEventQueueDrainingPeriodInMilliseconds() {
        return m_eventQueueDrainingPeriodInMilliseconds;
    }

    public long getPipelineConfigurationDownoadPeriodInMinutes() {
        return m_pipelineConfigurationDownoadPeriodInMinutes;
    }
}
