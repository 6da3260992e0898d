/*
 * Downloads the event pipeline configuration from the telemetry endpoint over HTTP. The
 * constructor builds the binary request payload and the URL once, and each request sends that
 * payload as the body of a GET. The async path sends the last known ETag so the server can answer
 * 304 Not Modified, in which case the callback is not called; a 200 is parsed into a
 * PipelineConfiguration and any other status reports null. The blocking path sends no ETag and
 * throws on any status but 200.
 */
package com.elverel.telemetry.client.impl;

import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.google.flatbuffers.FlatBufferBuilder;
import com.elverel.telemetry.protocol.TfbConfigRequestPayload;
import com.elverel.telemetry.protocol.TfbConfigResponsePayload;
import com.elverel.telemetry.protocol.TfbGetRequests;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.springframework.http.HttpStatus;

class PipelineConfigurationRefresher {
    private static final Logger LOGGER = TelemetryLoggerFactory.getLogger(PipelineConfigurationRefresher.class);
    /**
     * Serialized request body, built once and reused for every request.
     */
    private final byte[] m_requestPayload;
    private final String m_getEventsConfigurationUrl;

    PipelineConfigurationRefresher(PipelineStartupInfo startupInfo) {
        FlatBufferBuilder builder = new FlatBufferBuilder();

        ComputedProperties cp = startupInfo.getComputedProperties();
        // fixed placeholder pod name
        String podName = "podName";
        String productVersion = cp.getProductVersion();

        // Request fields: a fixed "1.0" string, the events-configuration request kind, product
        // family, product version and pod name with nulls sent as empty strings, and a fixed byte
        // value.
        int requestPayloadOffset = TfbConfigRequestPayload.createTfbConfigRequestPayload(
            builder,
            builder.createString("1.0"),
            TfbGetRequests.GetEventsConfiguration,
            cp.getTfbProductFamily(),
            builder.createString(productVersion == null ? "" : productVersion),
            builder.createString(podName == null ? "" : podName),
            (byte)2
        );
        // finish must precede sizedByteArray so the buffer holds a complete root table;
        // sizedByteArray then returns just the written bytes.
        builder.finish(requestPayloadOffset);
        m_requestPayload = builder.sizedByteArray();

        // Joins endpoint and the first name in TfbGetRequests.names with a slash, e.g. endpoint
        // "E" and name "N" give "E/N".
        m_getEventsConfigurationUrl = String.format("%s%s%s", startupInfo.getEndpoint(), "/", TfbGetRequests.names[0]);
    }

    public void downloadPipelineConfigurationAsync(final IHttpEngineClient httpClient, final String eTag, final ICallback callback) {
        HttpGetWithEntity request = createHttpRequest(eTag);
        final HttpResponseFutureCallback pipelineDownloadedCallback = new HttpResponseFutureCallback("Refresh pipeline configuration ") {
            @Override
            public void completed(final HttpResponse response) {
                HttpStatus status= HttpStatus.valueOf(response.getStatusLine().getStatusCode());
                // A 304 means the configuration the caller holds is still current, so the callback
                // is not invoked.
                if (status == HttpStatus.NOT_MODIFIED) {
                    LOGGER.debug("Pipeline configuration not modified.");
                } else if (status == HttpStatus.OK) {
                    PipelineConfiguration pipelineConfiguration = null;
                    try {
                        pipelineConfiguration = createPipelineConfiguration(response);
                    } catch (final IOException e) {
                        LOGGER.warn("Pipeline configuration processing failed, {}", response.getStatusLine(), e);
                    }
                    callback.update(pipelineConfiguration);
                } else {
                    callback.update(null);
                    // Other statuses report null and then also pass the response to the base
                    // callback.
                    super.completed(response);
                }
            }
        };

        httpClient.execute(request, pipelineDownloadedCallback);
    }

    public PipelineConfiguration downloadPipelineConfiguration(final IHttpEngineClient httpClient) throws ExecutionException, InterruptedException, IOException {
        // Sends no ETag, so any reply but 200 ends in an HttpResponseException carrying its status
        // code and reason phrase.
        final HttpResponse response = httpClient.execute(createHttpRequest(null));
        HttpStatus status= HttpStatus.valueOf(response.getStatusLine().getStatusCode());
        if (status == HttpStatus.OK) {
            return createPipelineConfiguration(response);
        }
        throw new HttpResponseException(status.value(), status.getReasonPhrase());
    }

    private HttpGetWithEntity createHttpRequest(String eTag) {
        // HttpGetWithEntity lets the GET carry the binary payload as its body.
        HttpGetWithEntity request = new HttpGetWithEntity(m_getEventsConfigurationUrl);
        request.setEntity(new ByteArrayEntity(m_requestPayload, ContentType.DEFAULT_BINARY));
        // Null or empty ETags add no If-None-Match header, so the request is unconditional.
        if (! Strings.isNullOrEmpty(eTag)) {
            request.setHeader("If-None-Match", eTag);
        }
        return request;
    }

    private PipelineConfiguration createPipelineConfiguration(final HttpResponse response) throws IOException {
        final HttpEntity entity = response.getEntity();
        if (entity == null) {
            throw new IOException("Download pipeline request has no entiry");
        }
        final Header eTagHeader = response.getFirstHeader("ETag");
        // The new configuration keeps this ETag for the next conditional request; it is null when
        // the header is absent.
        final String eTag = eTagHeader == null ? null : eTagHeader.getValue();
        final byte[] payload;
        // try-with-resources closes the content stream even when reading fails; the whole body is
        // read into memory before decoding.
        try (final InputStream stream = entity.getContent()) {
            payload = ByteStreams.toByteArray(stream);
        }
        // ByteBuffer.wrap decodes over the bytes without copying, and the configuration
        // constructor reads every field into its own sets and maps.
        return new PipelineConfiguration(
                TfbConfigResponsePayload.getRootAsTfbConfigResponsePayload(ByteBuffer.wrap(payload)),
                eTag
        );
    }

    /**
     * Receives a new configuration, or null when the download failed or could not be parsed.
     */
    interface ICallback {
        void update(PipelineConfiguration configuration);
    }
}
