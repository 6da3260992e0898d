/*
 * Runs a telemetry event pipeline: start builds a chain of queueing, filtering, batching and
 * emitting stages over one scheduled thread pool, and process stamps each event with the
 * environment id and computed standard properties before handing it to the first stage. All start
 * and shutdown work happens under m_lock, and start shuts down any running instance first, so a
 * second start replaces the first. m_startupInfo doubles as the running flag: it is non-null only
 * while the pipeline runs. process and getEnvironmentId read the volatile fields without the lock,
 * copying them to locals so a concurrent shutdown cannot null them mid-call.
 */
package com.elverel.telemetry.client.impl;

import com.google.common.base.Preconditions;
import com.elverel.telemetry.client.StandardProperties;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Pipeline servers as a top level object for the Telemetry client pipeline implementation.
 * It is responsible for instantiating pipeline stages and coordinating incoming
 * calls to the pipeline.
 */
public class Pipeline {
    private static final Logger LOGGER = TelemetryLoggerFactory.getLogger(Pipeline.class);
    /**
     * Upper bound on how long shutdown waits for scheduled tasks before forcing the executor down.
     */
    private static final int SHUTDOWN_WAIT_TIME_SECONDS = 10;
    private static final String ENV_ID_PROPERTY_NAME = "env_id";
    private static final String ENVIRONMENT_EVENT_CATEGORY_NAME = "environment";

    /** Pipeline stages */
    private volatile PipelineStage m_firstStage;

    /** Executor service for scheduling periodical pipeline operations */
    private volatile ScheduledExecutorService m_executor;

    /** Lock to synchronize pipeline start/stop invocations */
    private Object m_lock = new Object();

    /** Startup info while the pipeline is running, otherwise null */
    private volatile PipelineStartupInfo m_startupInfo;

    public Pipeline() {
    }

    public void start(final PipelineStartupInfo startupInfo) {
        Preconditions.checkNotNull(startupInfo);
        LOGGER.info("Pipeline.start({})", startupInfo);
        synchronized (m_lock) {
            // Stops any pipeline already running so this start replaces it rather than leaving its
            // executor and stages alive.
            shutdown();
            try {
                LOGGER.info("Pipeline starting, startupInfo={}", startupInfo);
                m_startupInfo = startupInfo;
                // At least two threads: 8 processors give 8 / 2 = 4, while 2 processors give
                // max(2, 1) = 2.
                m_executor = Executors.newScheduledThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors() / 2));
                // Events flow in this order: queueing, then filtering, then batching, then
                // emitting.
                m_firstStage = buildPipeline(
                        new QueueingStage(),
                        new FilteringStage(),
                        new BatchingStage(),
                        new EmittingStage()
                );
                m_firstStage.start(startupInfo, m_executor);
                // Lets EventMetricRegistry feed its events through process; shutdown clears this
                // hook before stopping the stages.
                EventMetricRegistry.setOriginationEmitter(this::process);
                LOGGER.info("Pipeline is running, startupInfo {}", startupInfo);
                // Sent last, once the stages and running state are in place, so the environment
                // event passes through process like any other event.
                sendEnvironmentEvent(startupInfo);
            } catch (Throwable e) {
                LOGGER.warn("Pipeline start failure", e);
                shutdown();
            }
        }
    }

    /**
     * Links stages back to front: pipe sets a stage's successor and returns that stage, so for A,
     * B, C the loop runs C.pipe(null), B.pipe(C), A.pipe(B) and returns A; with no stages it
     * returns null.
     */
    private static PipelineStage buildPipeline(PipelineStage... stages) {
        PipelineStage first = null;
        for (int i = stages.length - 1; i >= 0; i--) {
            first = stages[i].pipe(first);
        }
        return first;
    }

    /**
     * Java monitors are reentrant, so shutdown can call this while already holding m_lock.
     */
    public boolean isRunning() {
        synchronized (m_lock) {
            return m_startupInfo != null;
        }
    }

    public void shutdown() {
        LOGGER.info("Pipeline.shutdown() starts");
        synchronized (m_lock) {
            if (!isRunning()) {
                LOGGER.info("Pipeline is not running, shutdown() exits");
                return;
            }
            try {
                LOGGER.info("Pipeline shutting down initiated startupInfo={}", m_startupInfo);

                // Detaches the registry first so no new registry events are routed in while the
                // stages stop.
                EventMetricRegistry.clearOriginationEmitter();
                if (m_firstStage != null) {
                    // Stage shutdown cascades down the chain through each stage's successor.
                    m_firstStage.shutdown();
                }
                if (m_executor != null) {
                    m_executor.shutdown();
                    try {
                        // Waits up to SHUTDOWN_WAIT_TIME_SECONDS for running tasks, then cancels
                        // the rest with shutdownNow.
                        if (!m_executor.awaitTermination(SHUTDOWN_WAIT_TIME_SECONDS, TimeUnit.SECONDS)) {
                            m_executor.shutdownNow();
                        }
                    } catch (InterruptedException e) {
                        LOGGER.warn("Pipeline shutdown timed out", e);
                        m_executor.shutdownNow();
                        // Restores the interrupt flag so callers can still see the interruption.
                        Thread.currentThread().interrupt();
                    }
                }
            } finally {
                // Runs even if a stage shutdown throws, so the pipeline always ends up marked as
                // not running.
                m_executor = null;
                m_firstStage = null;
                m_startupInfo = null; //pipeline is not running
            }
        }
    }

    /**
     * Closes the HTTP engine client and stops the result monitor thread that all pipelines share; a pipeline
     * started afterwards creates them again.
     */
    public static void shutdownSharedResources() {
        HttpEngineClientProvider.shutdown();
        EmittingStage.shutdownResultMonitor();
    }

    public void process(final EventModel event) {
        // Each volatile field is read once into a local; if either is null the event is dropped
        // without notice.
        final PipelineStartupInfo startupInfo = m_startupInfo;
        final PipelineStage firstStage = m_firstStage;
        if (startupInfo != null && firstStage != null) {
            // Events of type 1 are not counted as generated events.
            if (event.getType() != 1) {
                EventMetricRegistry.recordGeneratedEvent(event.getCategoryName());
            }

            final ComputedProperties cp = startupInfo.getComputedProperties();
            event.setProperty(ENV_ID_PROPERTY_NAME, cp.getEnvId());
            // Products using library may or may not set StandardProperties.PRODUCT_FEATURE_FAMILY
            // and set it if the property is missing
            final String featureFamilyKey = StandardProperties.PRODUCT_FEATURE_FAMILY.getStandardPropertyName();
            if (!event.getCustomProperties().containsKey(featureFamilyKey)) {
                event.setProperty(featureFamilyKey, cp.getProductFeatureFamilyName());
            }

            // Standard properties are set after the custom ones, then the event is handed to the
            // first stage on the caller's thread.
            setComputedStandardProperties(event, cp);
            firstStage.processInput(event);
        }
    }

    /**
     * Throws rather than returning null while the pipeline is stopped.
     */
    public String getEnvironmentId() throws TelemetryClientNotStartedException {
        final PipelineStartupInfo startupInfo = m_startupInfo;
        if (startupInfo != null) {
            return startupInfo.getComputedProperties().getEnvId();
        } else {
            throw new TelemetryClientNotStartedException("Telemetry client is not running");
        }
    }

    private void setComputedStandardProperties(final EventModel event, final ComputedProperties cp) {
        event.setStandardProperty(14, ComputedProperties.getOsName());
        event.setStandardProperty(15, ComputedProperties.getOsVersion());
        event.setStandardProperty(2, cp.getProductFamilyName());
        event.setStandardProperty(23, cp.getProductFeatureFamilyName());
        event.setStandardProperty(3, cp.getProductVersion());
        event.setStandardProperty(5, cp.getHostName());
        event.setStandardProperty(20, cp.getScope1());
        event.setStandardProperty(21, cp.getScope2());
        event.setStandardProperty(22, cp.getLibraryVersion());

        final DeploymentInfoImpl deploymentInfo = cp.getDeploymentInfo();
        // Deployment info is optional; when present it adds its own properties, e.g. a Kubernetes
        // online deployment adds its pod name.
        if (deploymentInfo != null) {
            deploymentInfo.setEnvironmentEventProperties(event);
        }
    }

    private void sendEnvironmentEvent(final PipelineStartupInfo startupInfo) {
        // Builds an empty event in the environment category; its type -1 is not 1, so process
        // counts it as generated and gives it every computed property.
        EventModel event = new EventModel(ENVIRONMENT_EVENT_CATEGORY_NAME, -1, (byte) 0);
        process(event);
    }
}
