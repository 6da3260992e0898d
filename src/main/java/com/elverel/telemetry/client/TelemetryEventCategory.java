package com.elverel.telemetry.client;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/**
 * Represents the category of an event
 *
 *
 */
public final class TelemetryEventCategory {

  /** The name of the category */
  private final String m_name;

  /** The version of the category */
  private final int m_version;

  /**
   * Constructs a Telemetry event category using default version of -1
   *
   * @param name the name of the category. Cannot be null or empty.
   */
  public TelemetryEventCategory(final String name) {
    // Public callers always get version -1. Only code in this package can choose another version.
    this(name, -1);
  }

  /**
   * Constructs a Telemetry event category with the given version
   *
   * @param name the name of the category. Cannot be null or empty.
   * @param version the version to use.
   */
  TelemetryEventCategory(final String name, final int version) {
    // This check is what backs getName's non-null, non-empty promise. A bad name throws
    // IllegalArgumentException.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
    m_name = name;
    m_version = version;
  }

  /**
   * Returns the version. This is in essence the revision of the category schema. Version is meant
   * to be internal to the library, so this is packaged protected.
   *
   * @return returns the version
   */
  int getVersion() {
    return m_version;
  }

  /**
   * Returns the name which is guaranteed to be non-null and not empty.
   *
   * @return the name
   */
  public String getName() {
    return m_name;
  }

  @Override
  public String toString() {
    // For example, name "x" with the default version gives "Category: x, version: -1".
    return String.format("Category: %s, version: %d", m_name, m_version);
  }
}
