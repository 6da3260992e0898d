package com.elverel.telemetry.client;

import com.elverel.telemetry.client.tracing.AttributeName;
import com.elverel.telemetry.client.tracing.AttributeValue;
import com.elverel.telemetry.client.tracing.Attributes;

import java.util.Map;

/**
 * An event that reports how the product is used.
 */
public class ProductUsageEvent extends TelemetryEvent {

  /**
   * Creates an event of the given category
   *
   * @param category the category. Must not be null.
   */
  public ProductUsageEvent(final TelemetryEventCategory category) {
    // Every usage event is created with tracking mode 0.
    super(category, (byte) 0);
  }

  /**
   * Converts endeavour (tracing) attributes to an event with one property per attribute, typed
   * like the attribute. Attributes without a value are skipped.
   *
   * @param attributes the attributes to convert
   * @param eventName the category name of the event
   * @return the event
   */
  public static ProductUsageEvent convertEndeavour2ProductUsageEvent(final Attributes attributes,
      final String eventName) {
    final ProductUsageEvent event = new ProductUsageEvent(new TelemetryEventCategory(eventName));
    for (Map.Entry<AttributeName, AttributeValue> entry : attributes.getAttributes().entrySet()) {
      final AttributeValue value = entry.getValue();
      // A missing attribute or one with a null payload adds no property, rather than a null one.
      if (value == null || value.getValue() == null) {
        continue;
      }
      final String name = entry.getKey().getName();
      switch (value.getType()) {
        case STRING:
          // The string setter ignores empty strings, so an empty string attribute is dropped too.
          event.setProperty(name, (String) value.getValue());
          break;
        case BOOLEAN:
          // The payload's Java type must match its declared type, or these casts throw
          // ClassCastException.
          event.setProperty(name, ((Boolean) value.getValue()).booleanValue());
          break;
        case LONG:
          event.setProperty(name, ((Long) value.getValue()).longValue());
          break;
        case DOUBLE:
          event.setProperty(name, ((Double) value.getValue()).doubleValue());
          break;
        // Attributes of any other type are dropped without notice.
        default:
          break;
      }
    }
    return event;
  }
}
