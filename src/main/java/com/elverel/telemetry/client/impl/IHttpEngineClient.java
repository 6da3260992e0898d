package com.elverel.telemetry.client.impl;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.concurrent.FutureCallback;

/**
 * Package-private, so callers and implementations live in this package only.
 */
interface IHttpEngineClient {

    /**
     * Non-blocking call. The outcome goes to the callback, and the same response is reachable
     * through the returned future.
     */
    Future<HttpResponse> execute(HttpUriRequest request, FutureCallback<HttpResponse> callback);

    /**
     * Execute a blocking call.
     *
     * @param request Http request object.
     * @return Http response.
     * @throws ExecutionException   Exception thrown during query.
     * @throws InterruptedException Exception thrown during query.
     */
    HttpResponse execute(HttpUriRequest request) throws ExecutionException, InterruptedException;
}
