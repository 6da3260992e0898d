package com.elverel.telemetry.client.tracing;

/**
 * {@link AttributeValue} with a {@link java.lang.String} value.
 *
 */
public final class AttributeValueString extends AttributeValue {
  private final String m_value;

  /**
   * The constructor is private, so create is the only way in. The value is stored as given,
   * including null.
   */
  private AttributeValueString(final String value) {
    m_value = value;
  }

  /**
   * Returns an {@code AttributeValue<String>} that is converted to a String value.
   *
   * @param value AttributeValue value
   * @return an {@code AttributeValue<String>}.
   */
  public static AttributeValue create(final String value) {
    return new AttributeValueString(value);
  }

  @Override
  public String getValue() {
    return m_value;
  }

  @Override
  public final Type getType() {
    return Type.STRING;
  }
}
