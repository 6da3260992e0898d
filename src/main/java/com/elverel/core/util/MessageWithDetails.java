package com.elverel.core.util;

import com.google.common.base.Joiner;

import java.util.List;

/**
 * Class for bundling a String with additional information, kept as a list of strings.
 */
public class MessageWithDetails {

  // The main message.
  private final String m_message;

  // Additional details, joined by newlines in getDetails().
  private final List<String> m_details;

  public MessageWithDetails(final String message, final List<String> details) {
    m_message = message;
    // The list is kept by reference, so later changes to the caller's list show up in
    // getDetails().
    m_details = details;
  }

  public String getMessage() {
    return m_message;
  }

  public String getDetails() {
    // An empty list yields an empty string. There is no trailing newline.
    return Joiner.on("\n").join(m_details);
  }

}
