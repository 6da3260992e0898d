package com.elverel.telemetry.client;

/**
 * The product feature family of the instrumented product. Products stamp the feature family by
 * name (see {@link StandardProperties#PRODUCT_FEATURE_FAMILY}), so no family is listed here.
 */
public enum ProductFeatureFamily {
  /**
   * The lone semicolon gives the enum no constants while keeping the index field; a constant added
   * before it must pass its protocol index.
   */
  ;

  /** The index of this feature family in the telemetry protocol */
  private final int m_tfbPropertyIndex;

  ProductFeatureFamily(final int tfbPropertyIndex) {
    m_tfbPropertyIndex = tfbPropertyIndex;
  }

  /**
   * @return the index of this feature family in the telemetry protocol
   */
  public int getTfbPropertyIndex() {
    return m_tfbPropertyIndex;
  }
}
