package com.elverel.telemetry.client.impl;

/**
 * Thrown when the telemetry client is used before it was started or after it was shut down.
 */
public class TelemetryClientNotStartedException extends Exception {

    /**
     * Checked exception, so callers must catch or declare it; it carries only a message.
     */
    public TelemetryClientNotStartedException(String message) {
        super(message);
    }
}
