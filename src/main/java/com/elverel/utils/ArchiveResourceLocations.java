package com.elverel.utils;

import java.nio.charset.StandardCharsets;

/**
 * Maps resource file locations to archive entry paths under {@code Resources/}, for example
 * {@code data/image.png} becomes {@code Resources/data/image.png}, and {@code Resources/images/a.png} stays
 * {@code Resources/images/a.png}.
 */
public final class ArchiveResourceLocations {
  public static final String RESOURCES_PREFIX = "Resources";

  /** Upper bound on the number of listed resource entries. */
  public static final int MAX_LISTED_RESOURCE_ENTRIES = 1000;

  private ArchiveResourceLocations() {
    // Utility class.
  }
  /**
   * Converts a flat file path (for example {@code data/image.png}) to the archive path under {@code Resources/}, for
   * example {@code Resources/data/image.png}. Null or empty input returns {@code ""}. Accepts {@code /} and {@code \}
   * as separators, drops empty, {@code .} and {@code ..} segments, and does not double the {@code Resources/} prefix
   * when the input already starts with it (for example {@code Resources/images/a.png} stays
   * {@code Resources/images/a.png}).
   */
  public static String toResourcesEntryName(String location) {
    if (location == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    boolean stillInLeadingResources = true;
    // Splits on either '/' or '\', so "..\data//a.png" gives "..", "data", "" and "a.png", which
    // becomes "Resources/data/a.png".
    for (String seg : location.split("[/\\\\]")) {
      if (seg.isEmpty() || ".".equals(seg) || "..".equals(seg)) {
        continue;
      }
      if (stillInLeadingResources) {
        // Every leading "Resources" segment is dropped, not just the first, so
        // "Resources/Resources/x" becomes "Resources/x". The match is case-sensitive.
        if (RESOURCES_PREFIX.equals(seg)) {
          continue;
        }
        stillInLeadingResources = false;
      }
      if (sb.length() > 0) {
        sb.append('/');
      }
      sb.append(seg);
    }
    // Input made only of separators, "." , ".." or "Resources" returns "" rather than a bare
    // "Resources/".
    if (sb.length() == 0) {
      return "";
    }
    return RESOURCES_PREFIX + '/' + sb;
  }

  /** Byte length of the UTF-8 encoded resource text, or {@code 0} when {@code null}. */
  public static int resourceContentSizeInBytes(String resourceContent) {
    // Counts UTF-8 bytes, not chars, so "é" is 1 char but 2 bytes.
    return resourceContent == null ? 0 : resourceContent.getBytes(StandardCharsets.UTF_8).length;
  }
}
