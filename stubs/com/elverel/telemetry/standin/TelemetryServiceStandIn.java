// Stand-in for the telemetry collection service (saas.analytics.endpoint), which cannot be had. It serves the
// configuration request and takes the event batches that the telemetry client (012_client) posts, decoding both
// with the protocol classes generated from src/main/fbs/telemetry_protocol.fbs.
package com.elverel.telemetry.standin;

import com.elverel.telemetry.protocol.TfbConfigRequestPayload;
import com.elverel.telemetry.protocol.TfbConfigResponsePayload;
import com.elverel.telemetry.protocol.TfbDoubleValue;
import com.elverel.telemetry.protocol.TfbEvent;
import com.elverel.telemetry.protocol.TfbEventBatch;
import com.elverel.telemetry.protocol.TfbEventConfig;
import com.elverel.telemetry.protocol.TfbGetRequests;
import com.elverel.telemetry.protocol.TfbLongValue;
import com.elverel.telemetry.protocol.TfbPostRequests;
import com.elverel.telemetry.protocol.TfbProperty;
import com.elverel.telemetry.protocol.TfbScrubbedField;
import com.elverel.telemetry.protocol.TfbStandardPropertyKey;
import com.elverel.telemetry.protocol.TfbStringPropertyKey;
import com.elverel.telemetry.protocol.TfbStringValue;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.flatbuffers.FlatBufferBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small collection service on the loopback address:
 * <ul>
 * <li>GET /GetEventsConfiguration answers the configured status; on 200 a TfbConfigResponsePayload that blocks the
 * blocked categories and scrubs the configured fields, with an ETag (304 when If-None-Match matches);</li>
 * <li>POST /PostEvents decodes the TfbEventBatch, records each event and prints it as one line;</li>
 * <li>GET /Recorded gives what was recorded as JSON: configRequests, posts (events per POST) and events.</li>
 * </ul>
 * A body that does not decode gets 400, any other path 404.
 */
public final class TelemetryServiceStandIn {
    /** Scrubbing methods of the protocol */
    public static final byte MASK = 0;
    public static final byte DROP = 1;

    private static final ObjectMapper s_json = new ObjectMapper();

    private final HttpServer m_server;
    private final Set<String> m_blockedCategories = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, Byte>> m_scrubbedFields = new ConcurrentHashMap<>();
    private volatile int m_configStatus = 200;

    private final List<Map<String, Object>> m_configRequests = new ArrayList<>();
    private final List<Integer> m_posts = new ArrayList<>();
    private final List<Map<String, Object>> m_events = new ArrayList<>();

    private TelemetryServiceStandIn(int port) throws IOException {
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.createContext("/", this::handle);
        m_server.start();
    }

    /**
     * Starts a stand-in on the loopback address.
     *
     * @param port the port, 0 for any free one
     */
    public static TelemetryServiceStandIn start(int port) throws IOException {
        return new TelemetryServiceStandIn(port);
    }

    public int getPort() {
        return m_server.getAddress().getPort();
    }

    /** Blocks a category: the client drops its events. */
    public void block(String category) {
        m_blockedCategories.add(category);
    }

    /** Has the client scrub a custom property of a category with MASK or DROP. */
    public void scrub(String category, String field, byte method) {
        m_scrubbedFields.computeIfAbsent(category, c -> new ConcurrentHashMap<>()).put(field, method);
    }

    /** Sets the status that the configuration request answers (200 by default). */
    public void setConfigStatus(int status) {
        m_configStatus = status;
    }

    public void stop() {
        m_server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/" + TfbGetRequests.names[0])) {
                getEventsConfiguration(exchange, body);
            } else if (path.equals("/" + TfbPostRequests.names[0])) {
                postEvents(exchange, body);
            } else if (path.equals("/Recorded")) {
                byte[] json;
                synchronized (this) {
                    Map<String, Object> recorded = new LinkedHashMap<>();
                    recorded.put("configRequests", m_configRequests);
                    recorded.put("posts", m_posts);
                    recorded.put("events", m_events);
                    json = s_json.writeValueAsBytes(recorded);
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                respond(exchange, 200, json);
            } else {
                respond(exchange, 404, new byte[0]);
            }
        } catch (RuntimeException e) {
            System.out.println("Bad request " + exchange.getRequestURI() + ": " + e);
            respond(exchange, 400, new byte[0]);
        } finally {
            exchange.close();
        }
    }

    private void getEventsConfiguration(HttpExchange exchange, byte[] body) throws IOException {
        TfbConfigRequestPayload payload = TfbConfigRequestPayload.getRootAsTfbConfigRequestPayload(ByteBuffer.wrap(body));
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("protocolVersion", payload.protocolVersion());
        request.put("requestType", payload.requestType());
        request.put("productFamily", payload.productFamily());
        request.put("productVersion", payload.productVersion());
        request.put("podName", payload.podName());
        request.put("clientType", payload.clientType());
        Map<String, String> headers = new TreeMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> {
            if (name.toLowerCase().startsWith("c-") || name.equalsIgnoreCase("If-None-Match")) {
                headers.put(name.toLowerCase(), values.get(0));
            }
        });
        request.put("headers", headers);
        synchronized (this) {
            m_configRequests.add(request);
        }
        System.out.println("GetEventsConfiguration " + s_json.writeValueAsString(request));

        if (m_configStatus != 200) {
            respond(exchange, m_configStatus, new byte[0]);
            return;
        }
        byte[] configuration = configurationPayload();
        String eTag = "\"" + Integer.toHexString(Arrays.hashCode(configuration)) + "\"";
        if (eTag.equals(headers.get("if-none-match"))) {
            respond(exchange, 304, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("ETag", eTag);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        respond(exchange, 200, configuration);
    }

    /** The blocked categories as a block list, and the scrubbed fields per category. */
    private byte[] configurationPayload() {
        FlatBufferBuilder builder = new FlatBufferBuilder();
        int[] blocked = new TreeSet<>(m_blockedCategories).stream().mapToInt(builder::createString).toArray();
        List<Integer> eventConfigs = new ArrayList<>();
        new TreeMap<>(m_scrubbedFields).forEach((category, fields) -> {
            int[] scrubbed = new TreeMap<>(fields).entrySet().stream()
                    .mapToInt(f -> TfbScrubbedField.createTfbScrubbedField(builder, builder.createString(f.getKey()), f.getValue()))
                    .toArray();
            eventConfigs.add(TfbEventConfig.createTfbEventConfig(builder, builder.createString(category),
                    TfbEventConfig.createFieldsToScrubVector(builder, scrubbed)));
        });
        builder.finish(TfbConfigResponsePayload.createTfbConfigResponsePayload(builder, true,
                TfbConfigResponsePayload.createBlockedOrAllowedEventConfigListVector(builder, blocked),
                TfbConfigResponsePayload.createEventConfigsVector(builder, eventConfigs.stream().mapToInt(i -> i).toArray())));
        return builder.sizedByteArray();
    }

    private void postEvents(HttpExchange exchange, byte[] body) throws IOException {
        TfbEventBatch batch = TfbEventBatch.getRootAsTfbEventBatch(ByteBuffer.wrap(body));
        List<Map<String, Object>> events = new ArrayList<>();
        for (int i = 0; i < batch.eventsLength(); i++) {
            events.add(decode(batch.events(i)));
        }
        List<String> lines = new ArrayList<>();
        synchronized (this) {
            for (Map<String, Object> event : events) {
                event.put("post", m_posts.size());
                m_events.add(event);
                lines.add(s_json.writeValueAsString(event));
            }
            m_posts.add(events.size());
        }
        lines.forEach(line -> System.out.println("PostEvents " + line));
        respond(exchange, 200, new byte[0]);
    }

    /** An event with its custom properties by name and standard properties by index, values typed. */
    private static Map<String, Object> decode(TfbEvent event) {
        Map<String, Object> properties = new TreeMap<>();
        Map<Integer, Object> standard = new TreeMap<>();
        for (int i = 0; i < event.propertiesLength(); i++) {
            TfbProperty property = event.properties(i);
            Object value;
            switch (property.valueType()) {
                case 1:
                    value = ((TfbLongValue) property.value(new TfbLongValue())).value();
                    break;
                case 2:
                    value = ((TfbDoubleValue) property.value(new TfbDoubleValue())).value();
                    break;
                case 3:
                    value = ((TfbStringValue) property.value(new TfbStringValue())).value();
                    break;
                default:
                    throw new IllegalArgumentException("unknown value type " + property.valueType());
            }
            if (property.keyType() == 1) {
                properties.put(((TfbStringPropertyKey) property.key(new TfbStringPropertyKey())).name(), value);
            } else if (property.keyType() == 2) {
                standard.put(((TfbStandardPropertyKey) property.key(new TfbStandardPropertyKey())).index(), value);
            } else {
                throw new IllegalArgumentException("unknown key type " + property.keyType());
            }
        }
        Map<String, Object> decoded = new LinkedHashMap<>();
        decoded.put("id", event.id());
        decoded.put("type", event.type());
        decoded.put("category", event.categoryName());
        decoded.put("categoryVersion", event.categoryVersion());
        decoded.put("sendTimestamp", event.sendTimestamp());
        decoded.put("properties", properties);
        decoded.put("standard", standard);
        return decoded;
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * Runs a stand-in that blocks nothing on the port given as the one argument, until the process is stopped.
     */
    public static void main(String[] args) throws IOException {
        TelemetryServiceStandIn standIn = start(Integer.parseInt(args[0]));
        System.out.println("Telemetry service stand-in listening on http://localhost:" + standIn.getPort());
    }
}
