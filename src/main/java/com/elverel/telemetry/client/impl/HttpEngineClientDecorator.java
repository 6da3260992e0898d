/*
 * Base class for clients that wrap another IHttpEngineClient: it stores the wrapped client and
 * passes both execute overloads straight through to it. Subclasses override execute, do their own
 * work on the request, and call super to send it on.
 */
package com.elverel.telemetry.client.impl;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.concurrent.FutureCallback;

/**
 * Http engine client used to decorate an existing http client.
 */
public abstract class HttpEngineClientDecorator implements IHttpEngineClient{

    /**
     * Http client to be decorated.
     */
    private IHttpEngineClient m_decoratedHttpEngineClient;

    public HttpEngineClientDecorator(IHttpEngineClient decoratedHttpEngineClient) {
        // The wrapped client is stored without a check; if it is null, the first execute call
        // throws a NullPointerException.
        m_decoratedHttpEngineClient = decoratedHttpEngineClient;
    }

    @Override
    public Future<HttpResponse> execute(HttpUriRequest request, FutureCallback<HttpResponse> callback) {
        return m_decoratedHttpEngineClient.execute(request, callback);
    }

    @Override
    public HttpResponse execute(HttpUriRequest request) throws ExecutionException, InterruptedException {
        return m_decoratedHttpEngineClient.execute(request);
    }
}
