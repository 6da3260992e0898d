package com.elverel.telemetry.client.tracing;

import com.elverel.telemetry.client.impl.TelemetryLoggerFactory;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Includes instrumentation methods to manage the distributed tracing functionality
 * In our case, this is mainly used to manage spans. We will also be allowing you
 * to choose between a NoopTracer, which does nothing vs a PipelineTracer,
 * which creates and tracks spans.
 */
public class Tracer {

  public enum TracerType {
    NO_OP,
    PIPELINE_TRACER;
  }

  /**
   * The tracer type determines what sort of functionality can be done - with
   * a NoOpTracer, the tracer will do nothing. With a PipelineTracer, the tracer
   * will send telemetry information to a destination.
   */
  private final TracerType m_tracerType;

  private static final Logger LOGGER = TelemetryLoggerFactory.getLogger(Tracer.class);

  /** Registry of spans */
  private static ConcurrentHashMap<String, Span> s_spanIdToSpan = new ConcurrentHashMap<>();

  /**
   * Register a span. Registering the span allows users to access items in a registery of spans
   *
   * @param spanId is used to register the span
   * @param span to be registered into the list of registers
   */
  static void registerSpan(String spanId, Span span) {
    // Only the first span registered under an id is kept. A later span with the same id is ignored
    // until that id is unregistered.
    s_spanIdToSpan.putIfAbsent(spanId, span);
  }

  /**
   * Unregister a span. When a span is unregisted, it removed from the registry
   *
   * @param spanId of the span to be unregistered
   */
  static void unregisterSpan(String spanId) {
    // The registry is static, so removing an id hides that span from every Tracer. An unknown id
    // does nothing.
    s_spanIdToSpan.remove(spanId);
  }

  /**
   * Constructor to the tracer instrumentation class
   *
   * @param type Designate what sort of tracer we will be using (NoOpTracer vs Pipeline Tracer)
   */
  public Tracer(TracerType type) {

    m_tracerType = type;
  }

  /**
   * Returns a span corresponding to the spanId provided in the input field.
   *
   * @return the span retrieved from the registed spans object
   */
  public Span getCurrentSpan(String spanId) {

    // A NO_OP tracer always returns null here, even for a registered id, so callers must handle
    // null.
    if (m_tracerType == TracerType.NO_OP) {
      LOGGER.info("Cannot get a current span for NO_OP Tracer");
      return null;
    }

    else {
      if (s_spanIdToSpan.containsKey(spanId)) {
        return s_spanIdToSpan.get(spanId);
      }

      // An unregistered id also yields null, logged only at info level.
      LOGGER.info(String.format("Span Id: %s has not been registered", spanId));
      return null;
    }
  }

  /**
   * Creates a new span builder for a span with the given name.
   *
   * @return the new span builder, or null for a NO_OP tracer
   */
  public Span.SpanBuilder spanBuilder(String spanName) {

    // A NO_OP tracer gives callers null instead of a builder, so they must check before use.
    if (m_tracerType == TracerType.NO_OP) {
      LOGGER.info("Cannot get a current span for NO_OP Tracer");
      return null;
    }

    else {
      return new Span.SpanBuilder(spanName);
    }
  }
}
