package com.elverel.telemetry.client;

/**
 * The product family of the instrumented product, sent with the configuration request and as a
 * standard property of every event.
 */
public enum ProductFamily {
  /**
   * ComputedProperties maps an index back to a family name, so each index must be unique.
   */
  PUBLIC((byte) 1),
  ONLINE((byte) 2),
  SERVER((byte) 3);

  /** The index of this family in the telemetry protocol; 0 means no family */
  private final byte m_tfbPropertyIndex;

  ProductFamily(final byte tfbPropertyIndex) {
    m_tfbPropertyIndex = tfbPropertyIndex;
  }

  /**
   * @return the index of this family in the telemetry protocol
   */
  public byte getTfbPropertyIndex() {
    return m_tfbPropertyIndex;
  }
}
