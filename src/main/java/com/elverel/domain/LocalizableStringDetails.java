package com.elverel.domain;

/**
 * A message id and the arguments to format it with.
 */
public class LocalizableStringDetails {
    private final String m_stringId;
    private final Object[] m_args;

    public LocalizableStringDetails(String stringId, Object... args) {
        m_stringId = stringId;
        // With no format arguments, m_args is an empty array, not null.
        m_args = args;
    }

    public String getStringId() {
        return m_stringId;
    }

    public Object[] getArgs() {
        return m_args;
    }
}
