package com.elverel.telemetry.client.tracing;

/**
 * {@link AttributeValue} with a {@link java.lang.Boolean} value.
 *
 */
public final class AttributeValueBoolean extends AttributeValue {
  private final Boolean m_value;

  /**
   * The constructor is private, so create is the only way in. The value is stored as given,
   * including null.
   */
  private AttributeValueBoolean(final Boolean value) {
    m_value = value;
  }

  /**
   * Returns an {@code AttributeValue<Boolean>} that is converted to a Boolean value.
   *
   * @param value AttributeValue value
   * @return an {@code AttributeValue<Boolean>}
   */
  public static AttributeValue create(final Boolean value) {
    return new AttributeValueBoolean(value);
  }

  @Override
  public Boolean getValue() {
    return m_value;
  }

  @Override
  public final Type getType() {
    return Type.BOOLEAN;
  }
}
