package com.elverel.core.util;

/**
 * Reads booleans from configuration strings.
 */
public final class BooleanUtils {

  private BooleanUtils() {
  }

  /**
   * @return true only for "true" (trimmed, any case); false for anything else, null included
   */
  public static Boolean toBool(String value) {
    // " TRUE " gives true; "yes", "1" and "" give false.
    return value != null && "true".equalsIgnoreCase(value.trim());
  }
}
