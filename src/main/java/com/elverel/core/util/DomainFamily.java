package com.elverel.core.util;

/**
 * The kind of identity store the server authenticates against (wgserver.authenticate).
 */
public enum DomainFamily {
  LOCAL("local"),
  EXTERNAL("external"),
  ACTIVEDIRECTORY("activedirectory");

  private final String m_displayName;

  DomainFamily(String displayName) {
    m_displayName = displayName;
  }

  public String getDisplayName() {
    return m_displayName;
  }

  /**
   * @param value "local", "external" or "activedirectory", in any case
   * @throws IllegalArgumentException for any other value
   */
  public static DomainFamily fromString(String value) {
    for (DomainFamily family : values()) {
      // Matches display names, not constant names. equalsIgnoreCase is false for null, so null
      // ends in the exception below.
      if (family.m_displayName.equalsIgnoreCase(value)) {
        return family;
      }
    }
    throw new IllegalArgumentException("Unknown domain family: " + value);
  }
}
