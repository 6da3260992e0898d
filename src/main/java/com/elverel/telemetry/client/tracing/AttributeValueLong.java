package com.elverel.telemetry.client.tracing;

/**
 * {@link AttributeValue} with a {@link java.lang.Long} value.
 *
 */
public final class AttributeValueLong extends AttributeValue {
  private final Long m_value;
  /**
   * The constructor is private, so create is the only way in. The value, null included, is stored
   * as given.
   */
  private AttributeValueLong(final Long value) {
    m_value = value;
  }

  /**
   * Returns an {@code AttributeValue<Long>} that is converted to a Long value.
   *
   * @param value AttributeValue value
   * @return an {@code AttributeValue<Long>}.
   */
  public static AttributeValue create(final Long value) {
    return new AttributeValueLong(value);
  }

  @Override
  public Long getValue() {
    return m_value;
  }

  @Override
  public final Type getType() {
    return Type.LONG;
  }
}
