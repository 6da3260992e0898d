package com.elverel.telemetry.client;

/**
 * Standard properties that products set on events by name.
 */
public enum StandardProperties {
  /**
   * Products use this name as the custom property key; renaming it changes the key that events
   * carry.
   */
  PRODUCT_FEATURE_FAMILY("product_feature_family");

  /** The property name on the event */
  private final String m_standardPropertyName;

  StandardProperties(final String standardPropertyName) {
    m_standardPropertyName = standardPropertyName;
  }

  /**
   * @return the property name on the event
   */
  public String getStandardPropertyName() {
    return m_standardPropertyName;
  }
}
