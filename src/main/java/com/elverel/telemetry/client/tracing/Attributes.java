package com.elverel.telemetry.client.tracing;

import java.util.HashMap;
import java.util.Map;

/**
 * Collection of AttributeName to AttributeValue mapping,
 * used to send information for Spans /  ProductUsageEvents
 */
public final class Attributes {

  /** Storage for the AttributeName to AttributeValue mapping */
  private Map<AttributeName, AttributeValue> m_attributes;


    /**
     * Private constructor to create an Attributes object when given a legit
     * collection of values
     *
     * @param attributes populate Attributes with this supplied information/collection
     */
  private Attributes(Map<AttributeName, AttributeValue> attributes) {
    // The map is kept, not copied, so it is the same map the builder filled.
    m_attributes = attributes;
  }

  /**
   * Return the Attribute collection in the form of {@code Map<AttributeName, AttributeValue>}
   *
   * @return Map - for this class, returns a {@code Map<AttributeName, AttributeValue>}
   */
  public Map<AttributeName, AttributeValue> getAttributes() {
    // Returns the stored map itself, so changes made through it show in this object.
    return m_attributes;
  }

  /**
   * Factory method to create a Builder
   *
   * @return the Builder object
   */
  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   *  Class to create an Attributes object
   */
  public static final class Builder {

    /** Storage for the AttributeName to AttributeValue mapping */
    private Map<AttributeName, AttributeValue> m_attributes;

    /**
     * Private constructor to create an empty Builder object
     */
    private Builder() {
      m_attributes = new HashMap<>();
    };

    /**
     * Private constructor to populate the Builder with given attribute information
     * @param attributes
     */
    private Builder(Map<AttributeName, AttributeValue> attributes){
      m_attributes = attributes;
    }

    /**
     * Returns an Attributes object with the attributes added to the builder object
     *
     * @return {@code Attributes} object with all the attributes added to the builder
     */
    public Attributes build() {
      // Every build call hands over the builder's own map, so later setAttribute calls also show
      // in Attributes already built.
      return new Attributes(m_attributes);
    }

    /**
     * Stores supplied attribute name and attribute value into a local {@code Map<AttributeName, AttributeValue>}
     *
     * @param key the name to map to the value
     * @param value of the attribute to store
     * @return this modified {@code Builder} object again
     */
    public Builder setAttribute(AttributeName key, AttributeValue value) {
      // A repeated key replaces the earlier value. HashMap also accepts a null key or value here.
      m_attributes.put(key, value);

      return this;
    }
  }
}
