/*
 * Holds an error's code, source and status, fixed at construction, and renders them as a single
 * line.
 */
package com.elverel.server.status.reporting;

/**
 * An error's code, source and status.
 */
public final class ServerStatusInfo {

    private final TableauErrorCode m_code;
    private final TableauErrorSource m_source;
    private final TableauStatusCode m_status;

    public ServerStatusInfo(TableauErrorCode code, TableauErrorSource source, TableauStatusCode status) {
        m_code = code;
        m_source = source;
        m_status = status;
    }

    @Override
    public String toString() {
        // Null parts print as "null"; this string becomes the message of TableauRuntimeException.
        return "code=" + m_code + ", source=" + m_source + ", status=" + m_status;
    }
}
