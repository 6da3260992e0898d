package com.elverel.telemetry.client.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the loggers of the telemetry library.
 */
public final class TelemetryLoggerFactory {

    /**
     * No instances; only the static method is used.
     */
    private TelemetryLoggerFactory() {
    }

    /**
     * Each logger is named after the given class.
     */
    public static Logger getLogger(Class<?> c) {
        return LoggerFactory.getLogger(c);
    }
}
