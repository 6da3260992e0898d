package com.elverel.telemetry.client.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Counts the events generated per category, and holds the emitter through which the running pipeline
 * takes events of its own.
 */
final class EventMetricRegistry {
    private static final Map<String, AtomicLong> s_generatedEvents = new ConcurrentHashMap<>();
    private static volatile Consumer<EventModel> s_originationEmitter;

    private EventMetricRegistry() {
    }

    static void setOriginationEmitter(Consumer<EventModel> emitter) {
        s_originationEmitter = emitter;
    }

    static void clearOriginationEmitter() {
        s_originationEmitter = null;
    }

    /**
     * computeIfAbsent creates a category's counter atomically, so concurrent first events never
     * lose a count. A null category throws, since ConcurrentHashMap rejects null keys.
     */
    static void recordGeneratedEvent(String category) {
        s_generatedEvents.computeIfAbsent(category, c -> new AtomicLong()).incrementAndGet();
    }
}
