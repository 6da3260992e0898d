package com.elverel.server.status.reporting;

/**
 * The status an error reports.
 */
public enum TableauStatusCode {
    /**
     * The only status; its constant name is what the status message prints.
     */
    UNKNOWN
}
