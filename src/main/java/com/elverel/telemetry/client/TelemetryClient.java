package com.elverel.telemetry.client;

import com.elverel.telemetry.client.impl.EventModel;
import com.elverel.telemetry.client.impl.Pipeline;
import com.elverel.telemetry.client.impl.TelemetryClientNotStartedException;
import com.elverel.telemetry.client.impl.TelemetryLoggerFactory;
import com.elverel.telemetry.client.tracing.Tracer;

import org.slf4j.Logger;

/**
 * This is the main entry point of the logging client. Must be bootstrapped once via the
 * {@link #start(StartupInfo)} method. Reporters may be obtained via the
 * {@link #getReporter()} method.
 *
 * If the client is started with an invalid Telemetry Service endpoint, then the event reporter
 * provided from {@link TelemetryClient#getReporter()} has no effect when sending events.
 */
public final class TelemetryClient {

  /**
   * Lock on which we lock when modifying internal variables
   */
  private final static Object LOCK = new Object();

  /**
   * The internal logger
   */
  private static final Logger LOGGER = TelemetryLoggerFactory.getLogger(TelemetryClient.class);

  /**
   * The endpoint regex pattern for the dev, qa and prod telemetry service hosts.
   * The whole endpoint has to match the pattern.
   */
  private static final String ENDPOINT_REGEX = "https://(dev|qa|prod).telemetry.service.example";

    /**
     * The endpoint regex pattern for the legacy endpoint.
     */
    private static final String LEGACY_ENDPOINT_REGEX = "https://analytics.service.example";

    /**
     * The endpoint regex pattern for localhost
     */
    private static final String LOCALHOST_REGEX = "(http://|https://)?localhost(:[0-9]*)?";

  /**
   * A cached tracer instance
   */
  private static volatile Tracer s_cachedTracer;

  /**
   * The underlying {@link Pipeline}
   */
  private static volatile Pipeline s_pipeline;

  /**
   * A cached reporter. May be set if we start the pipeline with a testing reporter.
   */
  private static volatile IEventReporter s_cachedReporter;

  /**
   * s_pipeline is left set, so a later start() finds a stopped pipeline and builds a new one.
   */
  public static void shutdown() {
    if (s_pipeline != null) {
      synchronized (LOCK) {
        // The pipeline stops before the resources it shares are released.
        s_pipeline.shutdown();
        Pipeline.shutdownSharedResources();
      }
    }
  }


  /**
   * A no-op event reporter
   */
  private static final IEventReporter NO_OP_EVENTREPORTER = new IEventReporter() {
    @Override
    public void report(final TelemetryEvent event) {
      // No op
    }
  };

  /**
   * Start the pipeline with a specific event reporter. This is for unit testing as it does not have
   * the locking you would have from {@link #start(StartupInfo)}.
   *
   * @param customReporter the reporter to use when has the {@link IEventReporter#report(TelemetryEvent)} method called
   * @param startupInfo the parameters to use to start the pipeline with.
   */
  static void start(final IEventReporter customReporter, final StartupInfo startupInfo) {
    // Skips the endpoint and running checks; the custom reporter is returned by getReporter until
    // the public start() clears it.
    LOGGER.info("TelemetryClient.start({})", startupInfo);

    final Pipeline pipeline = new Pipeline();
    LOGGER.info("TelemetryClient: starting the pipeline");
    pipeline.start(startupInfo.getPipelineStartupInfo());
    s_pipeline = pipeline;
    s_cachedReporter = customReporter;
  }

  /**
   * Starts the Telemetry Client, again after {@link #shutdown()}. This method is idempotent while the client runs
   *
   * @param startupInfo object containing startup info values required by any pipeline or
   * destination
   */
  public static void start(final StartupInfo startupInfo) {
    LOGGER.info("TelemetryClient.start({})", startupInfo);
    // An invalid endpoint leaves all state untouched, so a client that was never started keeps
    // giving the no-op reporter.
    if (!checkValidEndpoint(startupInfo.getEndpoint())) {
      LOGGER.debug("Invalid endpoint '{}' passed at startup. TelemetryClient not started",
          startupInfo.getEndpoint());
      return;
    }

    // Do a fast check (no locking) to see if we've started already
    if (s_pipeline == null || !s_pipeline.isRunning()) {

      // only could lock if doesn't appear to be started
      synchronized (LOCK) {
        // check again since we could be racing another thread to get here
        if (s_pipeline == null || !s_pipeline.isRunning()) {
          // start the pipeline if we're actually not running
          final Pipeline pipeline = new Pipeline();
          LOGGER.info("TelemetryClient: starting the pipeline");
          // The pipeline is started before it is published, so readers of s_pipeline never see one
          // that has not been started.
          pipeline.start(startupInfo.getPipelineStartupInfo());
          s_pipeline = pipeline;
          // Drops any reporter cached from an earlier run or a test start, including a cached
          // no-op, so the next getReporter checks the new pipeline.
          s_cachedReporter = null;

          // The pipeline can fail to come up; getReporter then caches the no-op reporter.
          if (s_pipeline.isRunning()) {
            LOGGER.info("Telemetry pipeline in running");
          } else {
            LOGGER.warn("Telemetry pipeline is not running");
          }
        } else {
          LOGGER.info("TelemetryClient.start({}) was already executed", startupInfo);
        }
      }
    } else {
      LOGGER.info("TelemetryClient.start({}) was already executed", startupInfo);
    }
  }

  /**
   * Returns the environment ID
   * @return the environment ID
   * @throws TelemetryClientNotStartedException if the client has not been started
   */
  public static String getEnvironmentId() throws TelemetryClientNotStartedException {
    // Answers from the last pipeline even after shutdown(); it throws only if the client was never
    // started.
    if (s_pipeline != null) {
      return s_pipeline.getEnvironmentId();
    } else {
      throw new TelemetryClientNotStartedException("Telemetry client is not running");
    }
  }

  /**
   * Do NOT allow creation of instances of this class
   */
  private TelemetryClient() {}

  /**
   * Returns an event reporter. This is thread safe.
   *
   * @return an event reporter.
   */
  public static IEventReporter getReporter() {
    if (s_cachedReporter != null) {
      // Return early if we've already cached it: don't grab a lock
      return s_cachedReporter;
    }

    // The no-op reporter is returned here without being cached, so a later start() still takes
    // effect.
    if (s_pipeline == null) {
      // return a no-op if we haven't been started
      return NO_OP_EVENTREPORTER;
    }

    synchronized (LOCK) {
      // Check again to ensure we aren't racing another thread
      if (s_cachedReporter == null) {
        // Double check pipeline is actually running so we don't starting sending events
        // into a leaky pipeline.
        if (s_pipeline.isRunning()) {
          LOGGER.info("Setting cached reporter to use the pipeline");
          // The reporter reads s_pipeline on each report, so it follows a pipeline replaced by
          // start().
          s_cachedReporter = new IEventReporter() {
            @Override
            public void report(final TelemetryEvent event) {
              // Detaching makes a second report of the same event a no-op, because the model is
              // then null.
              final EventModel model = event.detachModel();
              if (model != null) {
                s_pipeline.process(model);
              }
            }
          };
        } else {
          LOGGER.info("Setting cached reporter to NO_OP because the pipeline is not running");
          // This no-op reporter stays cached until start() clears it, even if the pipeline starts
          // running later.
          s_cachedReporter = NO_OP_EVENTREPORTER;
        }
      }

      return s_cachedReporter;
    }
  }

  /**
   * @return a tracer that is tied to the global tracer. This is a shared singleton.
   */
  public static Tracer getTracer() {
    // Not started: a new no-op tracer is made on every call and never cached.
    if (s_pipeline == null) {
      // Create a new no-op tracer as we're not started.
      return new Tracer(Tracer.TracerType.NO_OP);
    }

    synchronized (LOCK) {
      if (s_cachedTracer == null) {
        // Double check the pipeline is actually running.
        // Note: this is not atomic with the above check for the pipeline being null.
        if (s_pipeline.isRunning()) {
          // Once cached, this tracer is returned after shutdown and restart too, since nothing
          // here clears s_cachedTracer.
          s_cachedTracer = new Tracer(Tracer.TracerType.PIPELINE_TRACER);
        } else {
          // Not cached, so a later call can still get the pipeline tracer once the pipeline runs.
          return new Tracer(Tracer.TracerType.NO_OP);
        }
      }

      // Return the cached pipeline tracer.
      return s_cachedTracer;
    }
  }

    /**
     * Checks if the endpoint is valid. The endpoint could be one of the telemetry service endpoints, the legacy endpoint or localhost
     * @param endpoint the endpoint to check
     * @return true if the end point is valid, false if it's not.
     */
  private static boolean checkValidEndpoint(final String endpoint) {
    return endpoint.matches(ENDPOINT_REGEX) || endpoint.matches(LEGACY_ENDPOINT_REGEX) || endpoint.matches(LOCALHOST_REGEX);
  }
}
