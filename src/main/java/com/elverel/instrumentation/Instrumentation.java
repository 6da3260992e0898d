/*
 * Holds the last value set for each gauge name in a concurrent map shared by all threads, and logs
 * every update at debug level.
 */
package com.elverel.instrumentation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the latest value of each named gauge.
 */
public final class Instrumentation {

    private static final Logger s_logger = LoggerFactory.getLogger(Instrumentation.class);

    private static final Map<String, Long> s_gauges = new ConcurrentHashMap<>();

    private Instrumentation() {
    }

    public static void gauge(String name, long value) {
        // A later call with the same name replaces the earlier value.
        s_gauges.put(name, value);
        s_logger.debug("gauge {} = {}", name, value);
    }
}
