package com.elverel.telemetry.client.tracing;

/**
 * The typed value of an attribute of a Span or an event.
 */
public abstract class AttributeValue {

  /** The types an attribute value can have */
  public enum Type {
    STRING,
    BOOLEAN,
    LONG,
    DOUBLE
  }

  /**
   * Protected, so values come only from subclasses and the static factories.
   */
  protected AttributeValue() {
  }

  /**
   * @return the value, may be null
   */
  public abstract Object getValue();

  /**
   * @return the type of the value
   */
  public abstract Type getType();

  /**
   * Returns an attribute value holding a string.
   *
   * @param value the string
   * @return the attribute value
   */
  public static AttributeValue stringAttributeValue(final String value) {
    return AttributeValueString.create(value);
  }
}
