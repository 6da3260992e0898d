package com.elverel.telemetry.client.tracing;

import com.elverel.telemetry.client.IEventReporter;
import com.elverel.telemetry.client.ProductUsageEvent;
import com.elverel.telemetry.client.TelemetryClient;
import com.elverel.telemetry.client.TelemetryEvent;
import com.elverel.telemetry.client.impl.TelemetryLoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * A Span object represents a single operation within a trace.  It's a
 * collection of events. It contains
 * information about the duration of a trace.
 */
public final class Span {
  private static final Logger LOGGER = TelemetryLoggerFactory.getLogger(Span.class);

  /**
   * The name of the attribute added to child events with value as the spanId of the parent span.
   */
  public static final String TRACE_ID = "trace_id";

  /** The name given to the {@link ProductUsageEvent} corresponding to the span. */
  static final String SPAN_EVENT_NAME = "span_event";

  /** The name of the span start time attribute added to the {@link ProductUsageEvent} corresponding to the span. */
  static final String SPAN_START_TIME = "span_start_time";

  /** The name of the span end time attribute added to the {@link ProductUsageEvent} corresponding to the span. */
  static final String SPAN_END_TIME = "span_end_time";

  /** List of {@link ProductUsageEvent}s that this span holds. */
  private final List<TelemetryEvent> m_events = new ArrayList<>();

  /** {@link Span} Attributes */
  private final Attributes m_spanAttributes;

  /** {@link Span} id. */
  private final String m_spanId;

  /** {@link Span} Start time in nanoseconds. */
  private final long m_spanStartTime;

  /** Flag to indicate whether the span has ended or normal operation is being performed on span */
  private boolean m_sealed = false;

  /**
   * Constructor for {@code Span}
   * <p>
   * Registers this span to the {@link Tracer}'s list of registered spans, generates an span Id
   * and calculates the span start time
   *
   * @param spanAttributes
   */
  private Span(Attributes spanAttributes) {
    m_spanAttributes = spanAttributes;
    m_spanId = UUID.randomUUID().toString();
    // The span is registered under its id before its start time is taken. It stays registered
    // until end() succeeds.
    Tracer.registerSpan(m_spanId, this);
    // Precision is milliseconds scaled to nanoseconds, so the last six digits are always zero:
    // 1,000,000,000,123 ms gives 1,000,000,000,123,000,000 ns.
    m_spanStartTime = TimeUnit.MILLISECONDS.toNanos(Instant.now().toEpochMilli());
  }

  public synchronized void addTelemetryEvent(ProductUsageEvent e) {
    // Events offered after end() are logged and dropped; no exception is thrown.
    if (m_sealed) {
      LOGGER.error("Span has ended and has been sealed, events cannot be added to a sealed Span");
    }

    else {
      m_events.add(e);
    }
  }

  /**
   * Gets the Span ID
   *
   * @return span id string
   */
  public String getSpanId() {
    return m_spanId;
  }

  /**
   * This method converts an endeavour annotation event to a telemetry ProductUsageEvent
   * and adds it to its internal list of events
   *
   * @param eventName name of the event
   * @param attributes the payload of the event
   */
  public synchronized void addEvent(String eventName, Attributes attributes) {

    if (m_sealed) {
      LOGGER.error("Span has ended and has been sealed, events cannot be added to a sealed Span");
    }

    else {
      ProductUsageEvent pue = ProductUsageEvent
          .convertEndeavour2ProductUsageEvent(attributes, eventName);
      m_events.add(pue);
    }
  }

  /**
   * This method ends the span and reports its child events.
   * It also generates a span event capturing all the span information.
   */
  public synchronized void end() {

    // A second end() only logs, and nothing is reported again.
    if (m_sealed) {
      LOGGER.error("Span has ended and has been sealed, a sealed Span cannot be ended");
    }

    else {
      IEventReporter reporter = TelemetryClient.getReporter();

      // Iterate over all the child events and report them to server
      for (TelemetryEvent e: m_events) {
        // Add the spanId of the parent span as a "trace_id" attribute
        e.setProperty(TRACE_ID, m_spanId);
        // Each child gets the span id as trace_id before it is reported.
        reporter.report(e);
      }

      /**
       * Convert all the span information (Attributes, spanstart time and spanend time) to a
       * {@link ProductUsageEvent} and report it to server
       */
      ProductUsageEvent spanEvent = ProductUsageEvent
          .convertEndeavour2ProductUsageEvent(m_spanAttributes, SPAN_EVENT_NAME);
      spanEvent.setProperty(SPAN_START_TIME, m_spanStartTime);
      spanEvent.setProperty(SPAN_END_TIME, TimeUnit.MILLISECONDS.toNanos(Instant.now().toEpochMilli()));
      // The span event carries the same trace_id as its children, which ties them together.
      spanEvent.setProperty(TRACE_ID, m_spanId);

      reporter.report(spanEvent);

      // The span is now sealed, can no longer be modified
      Tracer.unregisterSpan(m_spanId);

      // The span is sealed only after all events are reported and the span is unregistered.
      m_sealed = true;
    }
  }

  /**
   * Span Builder class for the Telemetry API
   */
  public static class SpanBuilder {

    // map to store Attribute's and their respective values
    private Map<AttributeName, AttributeValue> m_attributes;

    // captures spanName for the event
    private static final String SPAN_NAME = "span_name";

    public SpanBuilder(String spanName) {
        m_attributes = new HashMap<>();
        // span_name is set first. Names compare by string, so setAttribute with a name of
        // span_name replaces this value.
        m_attributes.put(AttributeName.create(SPAN_NAME), AttributeValue.stringAttributeValue(spanName));
    }

    /**
     * Set a span attribute to strongly typed AttributeValue types
     *
     * @param key the name to map to the value
     * @param value the value to store
     * @return {@code Span.SpanBuilder} return the spanBuilder  with the attribute key/value store
     */
    public SpanBuilder setAttribute(AttributeName key, AttributeValue value) {
      m_attributes.put(key, value);

      return this;
    }

    /**
     * Return the started span; same as {@link #startSpan()}
     *
     * @return a {@code Span} object built from the attributes set so far
     */
    public Span startEmptySpan() {
      // Same as startSpan. A builder can start several spans, and each gets a new id.
      return startSpan();
    }

    /**
     * Has no effect; returns the same builder for chaining.
     */
    public SpanBuilder allowToStartTrace() {
      return this;
    }

    /**
     * Create the span object once all the values have been set to AttributeValues
     *
     * @return A {@code Span} object
     */
    public Span startSpan() {
      Attributes.Builder aBuilder = Attributes.newBuilder();

      // store values to attributes and save in builder
      for (AttributeName key: m_attributes.keySet()) {
        // The keys come from a HashMap, so attributes are added in no fixed order.
        aBuilder.setAttribute(key, m_attributes.get(key));
      }

      // build the span from the collected attributes
      return new Span(aBuilder.build());
    }
  }
}
