package com.elverel.telemetry.client;

/**
 * Standard string properties that the library sets on events by their protocol index. None is in
 * use.
 */
public enum StandardStringProperties {
  /**
   * The event's standard property map is keyed by each constant's index, so indexes must be
   * unique.
   */
  ;

  /** The index of this standard property in the telemetry protocol */
  private final int m_tfbPropertyIndex;

  StandardStringProperties(final int tfbPropertyIndex) {
    m_tfbPropertyIndex = tfbPropertyIndex;
  }

  /**
   * @return the index of this standard property in the telemetry protocol
   */
  public int getTfbPropertyIndex() {
    return m_tfbPropertyIndex;
  }
}
