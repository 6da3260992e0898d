package com.elverel.telemetry.client;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.elverel.telemetry.client.impl.EventModel;
import com.elverel.telemetry.client.impl.TelemetryLoggerFactory;

import org.slf4j.Logger;

/**
 * This class represents a logging event. Every event has a category and optionally custom or
 * standard properties.
 *
 * Thread safety: This is a mutable data structure that is not thread safe. It is intended to
 * be used from a single thread and then forgotten about.
 *
 */
public abstract class TelemetryEvent {

  /**
   * The logger
   */
  private static final Logger LOGGER = TelemetryLoggerFactory.getLogger(TelemetryEvent.class);

  /**
   * The internal model. May be null. Set to null if detach has been called.
   */
  private EventModel m_model;

  /**
   * Creates a new event with an underlying model for the given category
   *
   * @param category the category. Must not be null.
   * @param trackingMode the tracking mode for this event
   */
  protected TelemetryEvent(final TelemetryEventCategory category, final byte trackingMode) {
    Preconditions.checkNotNull(category);
    // Only the category's name and version are kept, copied into the model.
    m_model = new EventModel(category.getName(), category.getVersion(), trackingMode);
  }

  /**
   * Returns the category of this event.
   *
   * @return the category, or null if the model has been detached
   */
  public TelemetryEventCategory getCategory() {
    if (m_model == null) {
      return null;
    }
    // Each call builds a new category from the model, so two calls never return the same object.
    return new TelemetryEventCategory(m_model.getCategoryName(),
        m_model.getCategoryVersion());
  }

  /**
   * Sets a non-null, non-empty, string property on the event with the specified value. This method
   * is for setting values of standard properties. This allows the telemetry client to strongly type
   * standard string properties
   *
   * @param name the property to set, cannot be null
   * @param value the value of the property to set. Must not be null or empty.
   */
  void setProperty(final StandardStringProperties name, final String value) {
    // A null or empty value throws IllegalArgumentException here, unlike the public string setter,
    // which ignores it.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(value));

    if (!Strings.isNullOrEmpty(value) && (m_model != null)) {
      // Once the model is detached, the value is dropped without notice.
      m_model.setStandardProperty(name.getTfbPropertyIndex(), value);
    }
  }

  /**
   * Get the String value of the property. The name of the property is specified by the passed in
   * property.   This method is intended for use when the Telemetry library needs to look up values
   * of custom properties from the event.   The Telemetry library needs to lookup event values for
   * custom properties when building metadata batches.
   *
   * @param name - the name of the property to get the value for
   * @return the String value of the property
   */
  public String getPropertyValueAsString(final String name) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(name));

    // Values are stored as Double, Long or String, so 2.5 reads back as "2.5" and a boolean as
    // "true" or "false". A missing property or a detached model gives null.
    Object value = (m_model == null) ? null : m_model.getCustomProperties().get(name);
    return (value == null) ? null : value.toString();
  }

  /**
   * Get the String value of the standard property. The name of the property is specified by the
   * passed in property.   This method is intended for use when the Telemetry library needs to look
   * up values of standard properties from the event.   Some of the Telemetry library needs to
   * lookup event values for standard properties when building metadata batches.
   *
   * @param name - the name of the standard property to get the value for
   * @return the String value of the property
   */
  public String getStandardPropertyAsString(final StandardStringProperties name) {
    Preconditions.checkNotNull(name);
    Object value =
        (m_model == null) ? null
            : m_model.getStandardProperties().get(Integer.valueOf(name.getTfbPropertyIndex()));
    return (value == null) ? null : value.toString();
  }

  /**
   * Sets a non-null, non-empty, string property on the event with the specified value. Null or
   * empty values are ignored.
   *
   * @param property the property to set, cannot be null
   * @param value the value of the property to set.
   */
  public void setProperty(final String property, final String value) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(property));

    // Empty strings are dropped, while zero numbers and false are stored.
    if (!Strings.isNullOrEmpty(value) && (m_model != null)) {
      m_model.setProperty(property, value);
    }
  }

  /**
   * Sets a double property on the event with the specified value
   *
   * @param property the property to set, cannot be null or empty
   * @param value the value of the property to set.
   */
  public void setProperty(final String property, final double value) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(property));

    if (m_model != null) {
      m_model.setProperty(property, Double.valueOf(value));
    }
  }

  /**
   * Sets a long property on the event with the specified value
   *
   * @param property the property to set, cannot be null or empty
   * @param value the value of the property to set.
   */
  public void setProperty(final String property, final long value) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(property));

    if (m_model != null) {
      m_model.setProperty(property, Long.valueOf(value));
    }
  }

  /**
   * Sets a boolean property on the event with the specified value
   *
   * @param property the property to set, cannot be null or empty
   * @param value the value of the property to set.
   */
  public void setProperty(final String property, final boolean value) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(property));

    if (m_model != null) {
      // Booleans are stored as strings, so they read back and go out as "true" or "false".
      m_model.setProperty(property, value ? "true" : "false");
    }
  }

  /**
   * Do not allow the underlying model to be modified. This detaches it and clears the internal
   * member.
   *
   * @return the model, or null if it was already detached
   */
  EventModel detachModel() {
    // The caller takes over the model; after this, setters do nothing and getters return null.
    final EventModel toReturn = m_model;
    m_model = null;
    return toReturn;
  }

  /**
   * Returns null after detachModel(), so subclasses must check for it.
   */
  protected EventModel getModel() {
    return m_model;
  }



}
