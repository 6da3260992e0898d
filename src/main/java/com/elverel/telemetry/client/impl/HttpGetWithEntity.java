package com.elverel.telemetry.client.impl;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * A GET request that carries a body (the configuration request payload).
 */
class HttpGetWithEntity extends HttpEntityEnclosingRequestBase {

    HttpGetWithEntity(String uri) {
        setURI(URI.create(uri));
    }

    /**
     * The entity-enclosing base lets this request carry a body while still sending the GET method.
     */
    @Override
    public String getMethod() {
        return "GET";
    }
}
