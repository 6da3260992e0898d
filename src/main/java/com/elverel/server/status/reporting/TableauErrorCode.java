/*
 * Wraps an int error code immutably and prints it as its plain decimal number, e.g. 17 as "17".
 */
package com.elverel.server.status.reporting;

/**
 * A numeric error code.
 */
public final class TableauErrorCode {

    private final int m_code;

    public TableauErrorCode(int code) {
        m_code = code;
    }

    @Override
    public String toString() {
        return Integer.toString(m_code);
    }
}
