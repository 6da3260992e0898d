package com.elverel.telemetry.client.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.slf4j.Logger;

/**
 * Passes on only events whose category the current configuration allows, plus every event of type
 * 1, and scrubs each event it keeps. Until a download succeeds, the configuration is full
 * restrictions.
 */
public final class FilteringStage extends PipelineStage {
    /**
     * Volatile because the scheduled refresh replaces it while processInput reads it on another
     * thread.
     */
    private volatile PipelineConfiguration m_pipelineConfiguration = PipelineConfiguration.FULL_RESTRICTIONS;
    private PipelineConfigurationRefresher m_refresher;
    private static final Logger LOGGER = TelemetryLoggerFactory.getLogger(FilteringStage.class);

    private IHttpEngineClient m_httpClient;
    private static final int MAX_RETRIES = 3;

    @Override
    public void processInput(List<EventModel> events) {
        List<EventModel> allowedEvents = new ArrayList<>();
        for (EventModel e : events) {
            // events of type 1 always pass, whatever the configuration allows
            if (m_pipelineConfiguration.isEventCategoryAllowed(e.getCategoryName()) || e.getType() == 1) {
                m_pipelineConfiguration.applyScrubbing(e);
                allowedEvents.add(e);
            }
        }
        returnOutput(allowedEvents);
    }

    private void updatePipelineConfiguration(PipelineConfiguration c) {
        // A null result falls back to full restrictions, so processInput never reads a null
        // configuration.
        if (c == null) {
            c = PipelineConfiguration.FULL_RESTRICTIONS;
        }
        LOGGER.info("Updating pipeline configuration: {}", c);
        m_pipelineConfiguration = c;
    }

    @Override
    public void onStart(PipelineStartupInfo startupInfo) {
        m_refresher = new PipelineConfigurationRefresher(startupInfo);

        /**
         * Uses computed properties to build a HTTP client that will add certain computed properties
         * as header entries to a HTTP request. Used to provide context to the pipeline configuration service.
         */
        m_httpClient = new HttpEngineClientComputedPropertiesDecorator(HttpEngineClientProvider.get(), startupInfo);

        // If we fail to initialize the config we fall back to full restrictions. The background task
        // below keeps downloading the configuration periodically.
        RetryPolicy retryPolicy = new RetryPolicy()
                .retryOn(Throwable.class)
                .withBackoff(1, 10, TimeUnit.SECONDS)
                .withMaxRetries(MAX_RETRIES);

        try {
            // Blocks onStart for up to four attempts (one plus three retries). With the default
            // doubling, the waits are 1, 2 and 4 seconds, capped at 10.
            Failsafe.with(retryPolicy).run(() -> m_pipelineConfiguration = m_refresher.downloadPipelineConfiguration(m_httpClient));
        } catch (Throwable e) {
            LOGGER.warn("Failed to initialize pipeline configuration", e);
            // Sets full restrictions explicitly after the last failed attempt.
            updatePipelineConfiguration(PipelineConfiguration.FULL_RESTRICTIONS);

        }

        // The first refresh runs one period after start, because startup has just tried a
        // download. Each run reads the ETag of whatever configuration is current at that moment.
        scheduleAtFixedRate(() -> {
            m_refresher.downloadPipelineConfigurationAsync(
                    m_httpClient,
                    m_pipelineConfiguration.getETag(),
                    new PipelineConfigurationRefresher.ICallback() {
                        @Override
                        public void update(PipelineConfiguration c) {
                            FilteringStage.this.updatePipelineConfiguration(c);
                        }
                    });
            return null;
        },
                startupInfo.getPipelineConfigurationDownoadPeriodInMinutes(),
                startupInfo.getPipelineConfigurationDownoadPeriodInMinutes(),
                TimeUnit.MINUTES);
    }
}
