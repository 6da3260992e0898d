/*
 * Logs the outcome of an async HTTP request under the name given at construction. On completion
 * the status code is mapped to its series: 2xx is logged at debug and every other series at warn.
 * Failures and cancellations are also logged at warn, and nothing is rethrown.
 */
package com.elverel.telemetry.client.impl;

import org.apache.http.HttpResponse;
import org.apache.http.concurrent.FutureCallback;
import org.slf4j.Logger;
import org.springframework.http.HttpStatus;

/**
 * Future callback with the success, failed and canceled methods implemented to report an http result.
 */
class HttpResponseFutureCallback implements FutureCallback<HttpResponse> {
    private static final Logger LOGGER = TelemetryLoggerFactory.getLogger(HttpResponseFutureCallback.class);
    private final String m_requestName;
    public HttpResponseFutureCallback(String requestName) {
        m_requestName = requestName;
    }

    @Override
    public void completed(HttpResponse response) {
        // The series is taken from the hundreds digit, e.g. 404 maps to CLIENT_ERROR and is logged
        // at warn, while 204 maps to SUCCESSFUL and is logged at debug.
        HttpStatus.Series responseSeries = HttpStatus.Series.valueOf(response.getStatusLine().getStatusCode());

        switch (responseSeries) {
            case INFORMATIONAL:
                LOGGER.warn("{}, http status: {}", m_requestName, response.getStatusLine());
                break;
            case SUCCESSFUL:
                LOGGER.debug("{}, http status: {}", m_requestName, response.getStatusLine());
                break;
            case REDIRECTION:
                LOGGER.warn("{}, http status: {}", m_requestName, response.getStatusLine());
                break;
            case CLIENT_ERROR:
            case SERVER_ERROR:
                LOGGER.warn("{}, http status: {}", m_requestName, response.getStatusLine());
                break;
            default:
                break;
        }
    }

    @Override
    public void failed(Exception e) {
        // The exception is the extra argument after the one placeholder, so SLF4J logs its stack
        // trace along with the message.
        LOGGER.warn("{} has failed", m_requestName, e);
    }

    @Override
    public void cancelled() {
        LOGGER.warn("{} was canceled", m_requestName);
    }
}
