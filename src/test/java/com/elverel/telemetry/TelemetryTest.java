/*
 * Drives the program's telemetry client and helper and checks what the endpoint recorded, read
 * back as JSON from its /Recorded path: events with category, properties, standard keys and post
 * index, plus config requests and post sizes. JUnit makes a new instance per test method, so each
 * test has its own random tag, and await counts only events that match. Pipeline tests run against
 * their own TelemetryServiceStandIn and stop it in finally. Order puts the two shutdown tests
 * last, because the shared client stops reporting after shutdown.
 */
package com.elverel.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.elverel.ServerContext;
import com.elverel.productversion.ProductVersion;
import com.elverel.telemetry.client.IEventReporter;
import com.elverel.telemetry.client.ProductFamily;
import com.elverel.telemetry.client.ProductUsageEvent;
import com.elverel.telemetry.client.StartupInfo;
import com.elverel.telemetry.client.TelemetryClient;
import com.elverel.telemetry.client.TelemetryEventCategory;
import com.elverel.telemetry.client.impl.ComputedProperties;
import com.elverel.telemetry.client.impl.EventModel;
import com.elverel.telemetry.client.impl.Pipeline;
import com.elverel.telemetry.client.impl.PipelineStartupInfo;
import com.elverel.telemetry.client.impl.TelemetryClientNotStartedException;
import com.elverel.telemetry.client.impl.TelemetryHttpResultMonitor;
import com.elverel.telemetry.client.tracing.AttributeName;
import com.elverel.telemetry.client.tracing.AttributeValue;
import com.elverel.telemetry.client.tracing.AttributeValueLong;
import com.elverel.telemetry.client.tracing.Attributes;
import com.elverel.telemetry.client.tracing.Span;
import com.elverel.telemetry.client.tracing.Tracer;
import com.elverel.telemetry.helper.TelemetryHelper;
import com.elverel.telemetry.standin.TelemetryServiceStandIn;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tableau.core.config.IAppConfig;

import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The telemetry client and helper of the program's own context, reporting to the collection-service stand-in that
 * saas.analytics.endpoint names (README: it runs before the tests); the configuration jobs run their own pipelines
 * against stand-ins of their own. The shutdown tests run last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TelemetryTest {

    /**
     * Numbers read through this mapper come back as Integer, Long or Double, which is why the
     * assertions compare 42 as an int.
     */
    private static final ObjectMapper s_json = new ObjectMapper();
    /**
     * Set once in startClient, before any test runs.
     */
    private static IAppConfig s_appConfig;
    private static String s_endpoint;

    /**
     * One tag per test-method instance, so events from other tests on the same endpoint are never
     * counted.
     */
    private final String m_tag = UUID.randomUUID().toString();

    @BeforeAll
    static void startClient() {
        s_appConfig = ServerContext.bean(IAppConfig.class);
        s_endpoint = s_appConfig.getString("saas.analytics.endpoint");
        // starts the client, as 007's component does while the context is built
        TelemetryHelper.getInstance(s_appConfig);
    }

    @Test
    void startFetchesConfigurationAndSendsEnvironmentEvent() throws Exception {
        String envId = TelemetryClient.getEnvironmentId();
        // Waits for an environment event carrying this client's env_id.
        Map<String, Object> recorded = await(s_endpoint, e -> "environment".equals(e.get("category"))
                && envId.equals(properties(e).get("env_id")), 1);
        // Pipeline sets product_feature_family to null when no feature family is configured: it is left out
        assertFalse(properties(matching(recorded, e -> envId.equals(properties(e).get("env_id"))).get(0))
                .containsKey("product_feature_family"));

        // At least one config request must carry the product family index, the build string in the
        // body and header c-3, process_type in c-6, some c-18, and the OS name and version in c-14
        // and c-15.
        List<Map<String, Object>> requests = list(recorded.get("configRequests"));
        assertTrue(requests.stream().anyMatch(r -> {
            Map<String, Object> headers = map(r.get("headers"));
            return Integer.valueOf(ProductFamily.SERVER.getTfbPropertyIndex()).equals(r.get("productFamily"))
                    && ProductVersion.getBuildString().equals(r.get("productVersion"))
                    && ProductVersion.getBuildString().equals(headers.get("c-3"))
                    && s_appConfig.getString("process_type").equals(headers.get("c-6"))
                    && headers.get("c-18") != null
                    && ComputedProperties.getOsName().equals(headers.get("c-14"))
                    && ComputedProperties.getOsVersion().equals(headers.get("c-15"));
        }), requests.toString());

        // StartupInfo rejects an empty endpoint.
        assertThrows(IllegalArgumentException.class, () -> new StartupInfo(""));
    }

    @Test
    void reportedEventArrivesOnceWithTypedAndComputedProperties() throws Exception {
        ProductUsageEvent event = tagged("telemetry_test_event");
        event.setProperty("count", 42L);
        event.setProperty("ratio", 0.5);
        event.setProperty("flag", true);
        IEventReporter reporter = TelemetryClient.getReporter();
        // The same event object is reported twice, and the sentinel after it.
        reporter.report(event);
        reporter.report(event);
        reporter.report(tagged("telemetry_test_sentinel"));

        // Two tagged arrivals mean either the sentinel came or the event came twice; the size
        // check below tells these apart.
        Map<String, Object> recorded = await(s_endpoint, this::isTagged, 2);
        List<Map<String, Object>> arrived = matching(recorded,
                e -> isTagged(e) && "telemetry_test_event".equals(e.get("category")));
        assertEquals(1, arrived.size());
        Map<String, Object> properties = properties(arrived.get(0));
        // The long 42 arrives as a JSON number and the double as 0.5, while the boolean arrives as
        // the string true.
        assertEquals(42, properties.get("count"));
        assertEquals(0.5, properties.get("ratio"));
        assertEquals("true", properties.get("flag"));
        assertEquals(TelemetryClient.getEnvironmentId(), properties.get("env_id"));
        assertTrue(map(arrived.get(0).get("standard")).keySet().containsAll(List.of("2", "3", "5", "6", "14", "15", "18")));
    }

    @Test
    void configurationBlocksAndScrubs() throws Exception {
        // Blocks and scrubs are set before the pipeline starts, so the configuration it fetches
        // already holds them.
        TelemetryServiceStandIn standIn = TelemetryServiceStandIn.start(0);
        standIn.block("blocked_cat");
        standIn.scrub("masked_cat", "secret", TelemetryServiceStandIn.MASK);
        standIn.scrub("masked_cat", "gone", TelemetryServiceStandIn.DROP);
        String endpoint = "http://localhost:" + standIn.getPort();
        Pipeline pipeline = new Pipeline();
        try {
            pipeline.start(new PipelineStartupInfo(endpoint));
            EventModel masked = new EventModel("masked_cat", -1, (byte) 0);
            masked.setProperty("secret", "abc");
            masked.setProperty("gone", "x");
            masked.setProperty("kept", "y");
            pipeline.process(new EventModel("blocked_cat", -1, (byte) 0));
            pipeline.process(masked);

            Map<String, Object> recorded = await(endpoint, e -> "masked_cat".equals(e.get("category")), 1);
            Map<String, Object> properties = properties(matching(recorded, e -> "masked_cat".equals(e.get("category"))).get(0));
            // secret arrives as this fixed 64-character hex value instead of abc, gone is dropped,
            // and kept is unchanged.
            assertEquals("ba7636373b41d9e2f21ad155e806639ad2ece9a3b7841b1c721466f4d865d212", properties.get("secret"));
            assertFalse(properties.containsKey("gone"));
            assertEquals("y", properties.get("kept"));
            // The blocked event is checked absent only after the masked one has arrived.
            assertTrue(matching(recorded, e -> "blocked_cat".equals(e.get("category"))).isEmpty());
        } finally {
            pipeline.shutdown();
            standIn.stop();
        }
    }

    @Test
    void failedConfigurationDropsAllButType1() throws Exception {
        TelemetryServiceStandIn standIn = TelemetryServiceStandIn.start(0);
        // Every config fetch now gets 404.
        standIn.setConfigStatus(404);
        String endpoint = "http://localhost:" + standIn.getPort();
        Pipeline pipeline = new Pipeline();
        try {
            pipeline.start(new PipelineStartupInfo(endpoint));
            pipeline.process(new EventModel("x", -1, (byte) 0));
            pipeline.process(new EventModel("always", -1, (byte) 1));

            Map<String, Object> recorded = await(endpoint, e -> "always".equals(e.get("category")), 1);
            // By the time the event arrives, the failed fetch has been made four times.
            assertEquals(4, list(recorded.get("configRequests")).size());
            // Only the event with type byte 1 gets through; x, with byte 0, is dropped.
            assertEquals(1, list(recorded.get("events")).size());
        } finally {
            pipeline.shutdown();
            standIn.stop();
        }
    }

    @Test
    void burstArrivesInPostsOfAtMost500() throws Exception {
        IEventReporter reporter = TelemetryClient.getReporter();
        for (int i = 0; i < 1200; i++) {
            ProductUsageEvent event = tagged("telemetry_test_burst");
            event.setProperty("n", (long) i);
            reporter.report(event);
        }

        Map<String, Object> recorded = await(s_endpoint, this::isTagged, 1200);
        List<Map<String, Object>> arrived = matching(recorded, this::isTagged);
        List<Object> posts = list(recorded.get("posts"));
        // Each n from 0 to 1199 must arrive; comparing sets ignores both order and repeats.
        assertEquals(IntStream.range(0, 1200).boxed().collect(Collectors.toSet()),
                arrived.stream().map(e -> properties(e).get("n")).collect(Collectors.toSet()));
        for (Map<String, Object> event : arrived) {
            // post indexes posts, and the value there is that post's event count, so 1200 events
            // need at least three posts.
            assertTrue((Integer) posts.get((Integer) event.get("post")) <= 500);
            assertTrue(((Number) event.get("sendTimestamp")).longValue() > 0);
        }
    }

    @Test
    void spanReportsItsEventsOnEnd() throws Exception {
        Tracer tracer = TelemetryClient.getTracer();
        Span span = tracer.spanBuilder("telemetry_test_span")
                .setAttribute(AttributeName.create("tag"), AttributeValue.stringAttributeValue(m_tag))
                .startSpan();
        span.addEvent("telemetry_test_child",
                Attributes.newBuilder().setAttribute(AttributeName.create("step"), AttributeValueLong.create(3L)).build());
        // A span is current until it ends, and ending removes it.
        assertSame(span, tracer.getCurrentSpan(span.getSpanId()));
        long before = System.currentTimeMillis();
        span.end();
        assertNull(tracer.getCurrentSpan(span.getSpanId()));
        // A second end logs this message instead of reporting again.
        assertTrue(logged(Span.class, null, span::end)
                .contains("Span has ended and has been sealed, a sealed Span cannot be ended"));
        TelemetryClient.getReporter().report(tagged("telemetry_test_sentinel"));

        // Span events carry the span id as trace_id.
        Predicate<Map<String, Object>> ofSpan = e -> span.getSpanId().equals(properties(e).get("trace_id"));
        // Three matches are expected: the child event, the span_event (it also carries the tag)
        // and the sentinel.
        Map<String, Object> recorded = await(s_endpoint, ofSpan.or(this::isTagged), 3);
        Map<String, Object> child = properties(matching(recorded,
                e -> ofSpan.test(e) && "telemetry_test_child".equals(e.get("category"))).get(0));
        assertEquals(3, child.get("step"));
        List<Map<String, Object>> spanEvents = matching(recorded, e -> ofSpan.test(e) && "span_event".equals(e.get("category")));
        assertEquals(1, spanEvents.size());
        Map<String, Object> spanEvent = properties(spanEvents.get(0));
        assertEquals("telemetry_test_span", spanEvent.get("span_name"));
        assertEquals(m_tag, spanEvent.get("tag"));
        long start = ((Number) spanEvent.get("span_start_time")).longValue();
        long end = ((Number) spanEvent.get("span_end_time")).longValue();
        // The span times are nanoseconds, hence before * 1_000_000L; a millisecond clock near
        // 1.7e12 gives 1.7e18, still below Long.MAX_VALUE of about 9.2e18.
        assertTrue(start <= end && end >= before * 1_000_000L, start + " " + end);
    }

    @Test
    void helperReportsProcessLaunchAndLicensingAndFiltersUnapprovedCategories() throws Exception {
        TelemetryHelper helper = TelemetryHelper.getInstance(s_appConfig);
        assertTrue(helper.shouldAllowTelemetry());
        // This category is not approved, so it must never arrive, as checked at the end.
        helper.getEventReporter().report(tagged("pi_update_user_language"));
        TelemetryHelper.reportProcessLaunch(s_appConfig);
        // atr_chain_ids is not passed and is expected as "[]".
        TelemetryHelper.reportLicensingEnvironment(s_appConfig, Map.of("fulfillment_ids", Set.of("F-1")));

        String envId = TelemetryClient.getEnvironmentId();
        Predicate<Map<String, Object>> ours = e -> envId.equals(properties(e).get("env_id"));
        Map<String, Object> recorded = await(s_endpoint, ours.and(e -> "licensing_environment".equals(e.get("category"))
                || "process_launch".equals(e.get("category"))), 2);
        Map<String, Object> launch = properties(matching(recorded, ours.and(e -> "process_launch".equals(e.get("category")))).get(0));
        assertEquals("true", launch.get("opt_in"));
        assertEquals("TABLEAU_SERVER", launch.get("product_feature_family"));
        Map<String, Object> licensing = properties(matching(recorded,
                ours.and(e -> "licensing_environment".equals(e.get("category")))).get(0));
        assertEquals("[F-1]", licensing.get("fulfillment_ids"));
        assertEquals("[]", licensing.get("atr_chain_ids"));
        assertTrue(matching(recorded, this::isTagged).isEmpty());
    }

    @Test
    void clientRefusesEndpointOutsideItsList() throws Exception {
        TelemetryServiceStandIn standIn = TelemetryServiceStandIn.start(0);
        try {
            String endpoint = "http://127.0.0.1:" + standIn.getPort();
            assertTrue(logged(TelemetryClient.class, Level.DEBUG, () -> TelemetryClient.start(new StartupInfo(endpoint)))
                    .contains("Invalid endpoint '" + endpoint + "' passed at startup. TelemetryClient not started"));
            // The recording is read through localhost, which reaches the same port.
            assertTrue(list(recorded("http://localhost:" + standIn.getPort()).get("configRequests")).isEmpty());
        } finally {
            standIn.stop();
        }
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void shutdownStopsReporting() throws Exception {
        // The client was already shut down by the test ordered before this one.
        TelemetryClient.shutdown();
        assertThrows(TelemetryClientNotStartedException.class, TelemetryClient::getEnvironmentId);
        // Reporting after shutdown must not throw, and after a one-second wait nothing tagged may
        // have arrived.
        TelemetryClient.getReporter().report(tagged("telemetry_test_after_shutdown"));
        Thread.sleep(1000);
        assertTrue(matching(recorded(s_endpoint), this::isTagged).isEmpty());
        assertTrue(logged(Pipeline.class, null, TelemetryClient::shutdown).contains("Pipeline is not running, shutdown() exits"));
    }

    /**
     * Order MAX_VALUE - 1 runs this test before shutdownStopsReporting.
     */
    @Test
    @Order(Integer.MAX_VALUE - 1)
    void shutdownEndsTheEngineAndResultMonitorThreads() throws Exception {
        TelemetryClient.shutdown();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Waits up to 5 s for each I/O dispatcher and ConnectionMonitorThread to end.
            if (thread.getName().startsWith("I/O dispatcher") || thread.getClass().getSimpleName().equals("ConnectionMonitorThread")) {
                thread.join(5000);
                assertFalse(thread.isAlive(), thread.getName());
            }
        }

        // one logging thread per monitor, however often it is asked to report, which ends with it
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        TelemetryHttpResultMonitor monitor = new TelemetryHttpResultMonitor(60000);
        // Exactly one new thread is expected after this call, and shutdown must end it.
        monitor.reportResultStatistics();
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        assertEquals(1, started.size(), started.toString());
        monitor.shutdown();
        for (Thread thread : started) {
            thread.join(5000);
            assertFalse(thread.isAlive(), thread.getName());
        }
    }

    private ProductUsageEvent tagged(String category) {
        ProductUsageEvent event = new ProductUsageEvent(new TelemetryEventCategory(category));
        event.setProperty("tag", m_tag);
        return event;
    }

    private boolean isTagged(Map<String, Object> event) {
        return m_tag.equals(properties(event).get("tag"));
    }

    private static Map<String, Object> recorded(String endpoint) throws Exception {
        // Each call fetches a fresh snapshot of everything recorded so far.
        return map(s_json.readValue(new URL(endpoint + "/Recorded"), Map.class));
    }

    /** Waits up to 15 s until the stand-in has recorded count events that match. */
    private static Map<String, Object> await(String endpoint, Predicate<Map<String, Object>> match, int count)
            throws Exception {
        // 150 polls 100 ms apart give up after 15 s; the whole snapshot is returned once at least
        // count events match.
        for (int i = 0; i < 150; i++) {
            Map<String, Object> recorded = recorded(endpoint);
            if (matching(recorded, match).size() >= count) {
                return recorded;
            }
            Thread.sleep(100);
        }
        // fail throws, and the return only satisfies the compiler.
        return fail("the stand-in at " + endpoint + " did not record " + count + " such events");
    }

    private static List<Map<String, Object>> matching(Map<String, Object> recorded, Predicate<Map<String, Object>> match) {
        return TelemetryTest.<Map<String, Object>>list(recorded.get("events")).stream().filter(match).collect(Collectors.toList());
    }

    private static Map<String, Object> properties(Map<String, Object> event) {
        return map(event.get("properties"));
    }

    /**
     * The casts trust the JSON's shape, and a wrong shape fails later with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private static <T> List<T> list(Object value) {
        return (List<T>) value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    /** Runs the action and gives the messages logged meanwhile by the class's logger, at the given level if any. */
    private static List<String> logged(Class<?> source, Level level, Runnable action) {
        Logger logger = Logger.getLogger(source);
        // The old level, which may be null (inherit), is restored afterwards.
        Level old = logger.getLevel();
        // Other threads may log while the action runs, so this is a thread-safe list.
        List<String> messages = new CopyOnWriteArrayList<>();
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                messages.add(event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                // Only the rendered message is read, so no layout is needed.
                return false;
            }
        };
        logger.addAppender(appender);
        if (level != null) {
            logger.setLevel(level);
        }
        try {
            action.run();
        } finally {
            // The appender is removed and the level restored even if the action throws.
            logger.removeAppender(appender);
            logger.setLevel(old);
        }
        return messages;
    }
}
