package com.elverel.core.util;

import java.util.Map;

/**
 * Reads single values out of raw (possibly multi-valued) parameter maps.
 */
public final class ParamUtils {

  private ParamUtils() {
  }

  /**
   * @return the String value as is, the first element of a String[] (null if empty), null for an absent key,
   *         or toString() of any other value
   */
  public static String getValue(Map map, Object key) {
    // An empty String[] and an absent key both give null, so callers cannot tell them apart.
    Object value = map.get(key);
    if (value == null) {
      return null;
    }
    if (value instanceof String) {
      return (String) value;
    }
    if (value instanceof String[]) {
      String[] values = (String[]) value;
      return values.length > 0 ? values[0] : null;
    }
    return value.toString();
  }
}
