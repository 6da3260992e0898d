/*
 * Builds one shared async HTTP engine on demand and hands it out through a synchronized get;
 * shutdown closes it and clears it, so the next get builds a new one. Creation sets up an IO
 * reactor, a pooled connection manager with size limits, and a keep-alive strategy, then wraps the
 * async client and a connection monitor thread in a private engine and starts both. The monitor
 * wakes about every five seconds to close expired connections and those idle for more than 30
 * seconds, until it is shut down. If the reactor cannot be created, the supplier logs a warning
 * and returns null, so get returns null and tries again on its next call.
 */
package com.elverel.telemetry.client.impl;

import com.google.common.base.Supplier;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.nio.reactor.IOReactorException;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;

class HttpEngineClientProvider {
    private static final Logger LOGGER = TelemetryLoggerFactory.getLogger(HttpEngineClientProvider.class);

    private static final int MAX_TOTAL_CONNECTIONS = 250;
    private static final int MAX_CONNECTIONS_PER_ROUTE = 50;
    private static final int CONNECT_TIMEOUT_MILLISECONDS = 1000;
    private static final int RESPONSE_TIMEOUT_MILLISECONDS = 1000;
    private static final int MILLISECONDS_IN_SECOND = 1000;
    private static final int KEEP_ALIVE_MILLISECONDS = 5000;


    /** The engine client, created on first use and again after {@link #shutdown()} */
    private static IHttpEngineClient s_engine;

    /**
     * Synchronized so that concurrent first calls create a single engine; a null result from a
     * failed creation leaves the field null, so the next call tries again.
     */
    public static synchronized IHttpEngineClient get() {
        if (s_engine == null) {
            s_engine = ENGINE_SUPPLIER.get();
        }
        return s_engine;
    }

    /**
     * Closes the engine client and stops its connection monitor thread, if one was created.
     */
    static synchronized void shutdown() {
        if (s_engine != null) {
            ((HttpEngineClientImpl) s_engine).shutdown();
            s_engine = null;
        }
    }

    private static final Supplier<IHttpEngineClient> ENGINE_SUPPLIER = new Supplier<IHttpEngineClient>() {
        @Override
        public IHttpEngineClient get() {
            try {
                return create();
            } catch (IOReactorException e) {
                LOGGER.warn("Failed to create http async engine", e);
                return null;
            }
        }
    };

    /**
     * Uses one IO thread per available processor, and 1000 ms each for connect and socket
     * timeouts, so a silent server makes a request fail after about a second.
     */
    private static IHttpEngineClient create() throws IOReactorException {

        IOReactorConfig ioReactorConfig = IOReactorConfig.custom()
                .setIoThreadCount(Runtime.getRuntime().availableProcessors())
                .setConnectTimeout(CONNECT_TIMEOUT_MILLISECONDS)
                .setSoTimeout(RESPONSE_TIMEOUT_MILLISECONDS)
                .build();
        ConnectingIOReactor ioReactor = new DefaultConnectingIOReactor(ioReactorConfig);

        PoolingNHttpClientConnectionManager connManager = new PoolingNHttpClientConnectionManager(ioReactor);

        // At most 50 connections go to any one host and port, and 250 in total, so five busy
        // routes can fill the pool.
        connManager.setDefaultMaxPerRoute(MAX_CONNECTIONS_PER_ROUTE);
        connManager.setMaxTotal(MAX_TOTAL_CONNECTIONS);

        CloseableHttpAsyncClient httpclient = HttpAsyncClients.custom()
                .setKeepAliveStrategy(getKeepAliveStrategy())
                .setConnectionManager(connManager)
                .build();

        // Create a connection monitor thread to manage our pooled connections.
        ConnectionMonitorThread monitor = new ConnectionMonitorThread(connManager);

        HttpEngineClientImpl engine = new HttpEngineClientImpl(httpclient, monitor);
        // Both the async client and the monitor thread must be running before the engine is
        // returned, or execute would fail on an unstarted client.
        engine.start();
        return engine;
    }

    // The timed wait below is not used to block until a condition becomes true; it waits a set period
    // of time unless the thread is interrupted or shut down, so a spurious wakeup changes nothing.

    @SuppressFBWarnings(value="STS_SPURIOUS_THREAD_STATES",
            justification="Timed wait is intentional: used as a sleep-with-interruption mechanism" +
                    " for periodic connection eviction, not as a condition wait")
    private static final class ConnectionMonitorThread extends Thread {

        private final PoolingNHttpClientConnectionManager m_connMgr;
        private volatile boolean m_shutdown;

        public ConnectionMonitorThread(PoolingNHttpClientConnectionManager connMgr) {
            this.m_connMgr = connMgr;
        }

        @Override
        public void run() {
            try {
                // The monitor waits on its own lock; wait releases it, which lets shutdown take
                // the lock and call notifyAll to wake the thread early.
                synchronized (this) {
                    while (!m_shutdown) {
                        this.wait(5000);
                        // The flag is checked again after waking, so a wakeup caused by shutdown
                        // exits the loop without one last cleanup pass.
                        if (!m_shutdown) {

                            // Close expired connections
                            m_connMgr.closeExpiredConnections();
                            // Close connections that have been idle longer than 30 seconds
                            m_connMgr.closeIdleConnections(30, TimeUnit.SECONDS);
                        }
                    }
                }
            } catch (InterruptedException ex) {
                // An interrupt is treated as a shutdown request: the flag is set and the thread
                // ends.
                shutdown();
            }
        }

        public void shutdown() {
            synchronized (this) {
                m_shutdown = true;
                notifyAll();
            }
        }

    }

    private static final class HttpEngineClientImpl implements IHttpEngineClient {
        private CloseableHttpAsyncClient m_asyncClient;
        private ConnectionMonitorThread m_connMonitor;

        public HttpEngineClientImpl(CloseableHttpAsyncClient asyncClient, ConnectionMonitorThread connMonitor) {
            this.m_asyncClient = asyncClient;
            this.m_connMonitor = connMonitor;
        }

        public void start() {
            m_asyncClient.start();
            m_connMonitor.start();
        }

        public void shutdown() {
            // The monitor is signalled before the client is closed; an IOException from close is
            // logged and not rethrown, so the caller can go on.
            m_connMonitor.shutdown();
            try {
                m_asyncClient.close();
            } catch (IOException e) {
                LOGGER.warn("Failed to close http async engine", e);
            }
        }

        @Override
        public Future<HttpResponse> execute(HttpUriRequest request, FutureCallback<HttpResponse> callback) {
            return m_asyncClient.execute(request, callback);
        }

        @Override
        public HttpResponse execute(HttpUriRequest request) throws ExecutionException, InterruptedException {
            // This passes no callback and blocks on the future; request failures arrive wrapped in
            // ExecutionException, and the wait is bounded only by the reactor's timeouts.
            return m_asyncClient.execute(request, null).get();
        }
    }


    private static ConnectionKeepAliveStrategy getKeepAliveStrategy() {
        return new ConnectionKeepAliveStrategy() {

            @Override
            public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                // Honor 'keep-alive' header
                HeaderElementIterator it = new BasicHeaderElementIterator(
                        response.headerIterator(HTTP.CONN_KEEP_ALIVE));
                while (it.hasNext()) {
                    HeaderElement he = it.nextElement();
                    String param = he.getName();
                    String value = he.getValue();
                    // Only a "timeout" parameter with a value counts; for example "Keep-Alive:
                    // timeout=15" gives 15000 ms, and a value that is not a number makes parseLong
                    // throw NumberFormatException.
                    if (value != null && param.equalsIgnoreCase("timeout")) {
                        return Long.parseLong(value) * MILLISECONDS_IN_SECOND;
                    }
                }
                // With no usable Keep-Alive header, connections are kept for 5000 ms.
                return KEEP_ALIVE_MILLISECONDS;
            }

        };
    }
}
