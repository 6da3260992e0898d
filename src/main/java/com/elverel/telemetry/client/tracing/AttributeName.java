package com.elverel.telemetry.client.tracing;

import java.util.Objects;

/**
 * Strongly typed attribute names, used
 * to send information for Spans/ProductUsageEvents
 */
public class AttributeName {

  /** Name of the attribute */
  private final String m_name;

  /**
   * Constructor
   *
   * @param name the name of the Attribute
   */
  protected AttributeName(String name) {
    // The name is not checked. A null name is kept, and two null-named instances are equal.
    m_name = name;
  }

  /**
   * Factory method to create the Object
   * @param name the name of the Attribute
   * @return the AttributeName type to be used for Spans/ProductUsageEvents
   */
  public static AttributeName create(String name) {
    return new AttributeName(name);
  }

  /**
   * Getter for attribute name
   *
   * @return the string name of the attribute name
   */
  public String getName() {
    return m_name;
  }

  /** Attribute names with the same name are equal, so that setting one again replaces its value */
  @Override
  public boolean equals(Object o) {
    return o instanceof AttributeName && Objects.equals(m_name, ((AttributeName) o).m_name);
  }

  @Override
  public int hashCode() {
    // Derived from the name alone to match equals, so names behave as map keys.
    return Objects.hashCode(m_name);
  }
}
