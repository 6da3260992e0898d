/*
 * Tests HttpService.get and WebDataConnectorHelper against a loopback HttpServer started once for
 * the class. The server's handler records each request path and the latest request headers in
 * static fields that the tests read afterwards. The connector test points the shared program
 * settings at this server, and restoreSettings puts each changed key back after every test, using
 * the snapshot taken when the test instance was made.
 */
package com.elverel.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.ServerContext;
import com.elverel.core.configuration.IApp;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** HTTP GET and the web data connector probe, against a loopback server; settings changed here are restored. */
class HttpJobsTest {

    private static HttpServer s_server;
    /**
     * The server's handler thread writes while the test thread reads, hence a thread-safe list.
     */
    private static final List<String> s_paths = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the handler thread writes it and the test thread reads it; it holds only
     * the most recent request's headers.
     */
    private static volatile Headers s_headers;
    private static String s_base;
    /**
     * The only keys the tests change in the shared settings; restoreSettings handles exactly
     * these.
     */
    private static final List<String> CHANGED =
            List.of("worker.hosts", "gateway.port", "gateway.public.host", "gateway.public.port");
    /**
     * JUnit makes a new instance per test by default, so this snapshot is taken before each test
     * can change anything.
     */
    private final Properties m_saved = (Properties) ServerContext.bean(IApp.class).getProperties().clone();

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the OS pick a free port on the loopback address; backlog 0 asks for the
        // system default.
        s_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s_server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            s_paths.add(path);
            s_headers = exchange.getRequestHeaders();
            byte[] body = "line1\nline2\n".getBytes();
            // Only "/ok" and paths ending in "/a.html" get 200; anything else gets 404 with the
            // same body.
            exchange.sendResponseHeaders(path.equals("/ok") || path.endsWith("/a.html") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        s_server.start();
        s_base = "http://localhost:" + s_server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        s_server.stop(0);
    }

    @AfterEach
    void restoreSettings() {
        Properties properties = ServerContext.bean(IApp.class).getProperties();
        for (String key : CHANGED) {
            // A key that had no value before is removed rather than left with the test's value.
            if (m_saved.containsKey(key)) {
                properties.put(key, m_saved.get(key));
            } else {
                properties.remove(key);
            }
        }
    }

    @Test
    void getSendsHeadersAndReadsTheBody() throws Exception {
        // The last argument is a timeout in milliseconds, as the silent-server test shows; the
        // middle three come back as the headers checked below.
        HttpService.HttpResponse response = ServerContext.bean(HttpService.class)
                .get(s_base + "/ok", "agent-1", "10.1.2.3", "req-1", 2000);
        assertEquals(200, response.m_status);
        assertEquals("line1\nline2\n", response.m_body);
        assertEquals("req-1", s_headers.getFirst("X-Request-Id"));
        assertEquals("agent-1", s_headers.getFirst("User-Agent"));
        assertEquals("10.1.2.3", s_headers.getFirst("X-ORIGINATING-IP"));
    }

    @Test
    void getFailures() {
        HttpService http = ServerContext.bean(HttpService.class);
        // An unknown scheme fails before any request is sent.
        assertThrows(MalformedURLException.class, () -> http.get("htp:/x", null, null, null, 2000));
        // A 404 from the server surfaces as FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> http.get(s_base + "/missing", null, null, null, 2000));
    }

    @Test
    void getTimesOutOnASilentServer() throws Exception {
        HttpService http = ServerContext.bean(HttpService.class);
        // The OS completes connections into the backlog, but nothing ever accepts or answers, so
        // only the 500 ms read timeout can end the call; the outer 10 seconds keep a hang from
        // stalling the run.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(SocketTimeoutException.class,
                    () -> http.get("http://localhost:" + silent.getLocalPort() + "/", null, null, null, 500)));
        }
    }

    @Test
    void webDataConnectorIsFoundOnTheGateway() {
        WebDataConnectorHelper helper = ServerContext.bean(WebDataConnectorHelper.class);
        Properties settings = ServerContext.bean(IApp.class).getProperties();
        settings.setProperty("worker.hosts", "localhost");
        // The helper reaches the gateway through this port, so its probe lands on the loopback
        // server.
        settings.setProperty("gateway.port", String.valueOf(s_server.getAddress().getPort()));
        settings.setProperty("gateway.public.host", "pub.example");
        settings.setProperty("gateway.public.port", "443");

        // The probe requests the page on the gateway; a 200 for a.html gives true, and the
        // recorded path shows the URL it built.
        assertTrue(helper.isWebDataConnectorLocal("/webdataconnectors/", "a.html"));
        assertEquals("/webdataconnectors/a.html", s_paths.get(s_paths.size() - 1));
        assertFalse(helper.isWebDataConnectorLocal("/webdataconnectors/", "b.html"));
        int requests = s_paths.size();
        // A blank name gives false without any request, as the unchanged path count shows.
        assertFalse(helper.isWebDataConnectorLocal("/webdataconnectors/", " "));
        assertEquals(requests, s_paths.size());

        String format = helper.getUrlFormat("/webdataconnectors/", "a.html");
        // The three placeholders take scheme, host and port.
        assertEquals("%s://%s:%s/webdataconnectors/a.html", format);
        // With no host or port given, the public host and port are used, with https as the scheme.
        assertEquals("https://pub.example:443/webdataconnectors/a.html", helper.getUrl(format, null, null, null));
        assertEquals("http://srv:8080/webdataconnectors/a.html", helper.getUrl(format, null, "srv", "8080"));
        // The space in the file name is encoded as %20.
        assertEquals("http://srv:8080/webdataconnectors/my%20wdc.html",
                helper.getUrl(helper.getUrlFormat("/webdataconnectors/", "my wdc.html"), null, "srv", "8080"));
    }
}
