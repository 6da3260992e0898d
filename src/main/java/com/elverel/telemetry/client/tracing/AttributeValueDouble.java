package com.elverel.telemetry.client.tracing;

/**
 * {@link AttributeValue} with a {@link java.lang.Double} value.
 *
 */
public final class AttributeValueDouble extends AttributeValue {
  private final Double m_value;
  /**
   * The constructor is private, so create is the only way in. The value is stored as given,
   * including null.
   */
  private AttributeValueDouble(final Double value) {
    m_value = value;
  }

  /**
   * Returns an {@code AttributeValue<Double>} that is converted to a Double value.
   *
   * @param value AttributeValue value
   * @return an {@code AttributeValue<Double>}.
   */
  public static AttributeValue create(final Double value) {
    return new AttributeValueDouble(value);
  }

  @Override
  public Double getValue() {
    return m_value;
  }

  @Override
  public final Type getType() {
    return Type.DOUBLE;
  }
}
