/*
 * Turns each batch of events into one FlatBuffers TfbEventBatch and posts it asynchronously to a
 * post-events URL derived at startup from the endpoint. onStart must run before processInput,
 * since it sets the URL and HTTP client that processInput uses. Each response, failure or
 * cancellation is counted in one result monitor shared by all emitting stages.
 */
package com.elverel.telemetry.client.impl;

import com.google.flatbuffers.FlatBufferBuilder;
import com.elverel.telemetry.protocol.TfbEventBatch;
import com.elverel.telemetry.protocol.TfbPostRequests;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.springframework.http.HttpStatus;

/**
 * Last pipeline stage: serialises each batch of events as one TfbEventBatch and posts it to the
 * telemetry service. There is no retry.
 */
final class EmittingStage extends PipelineStage {
    private static final long RESULT_REPORT_INTERVAL_MILLISECONDS = 60000;
    private static final TelemetryHttpResultMonitor s_resultMonitor =
            new TelemetryHttpResultMonitor(RESULT_REPORT_INTERVAL_MILLISECONDS);

    private String m_postEventsUrl;
    private IHttpEngineClient m_httpClient;

    @Override
    protected void onStart(PipelineStartupInfo startupInfo) {
        // Joins the endpoint, a slash and the first request name, so an endpoint E yields E/
        // followed by that name.
        m_postEventsUrl = String.format("%s%s%s", startupInfo.getEndpoint(), "/", TfbPostRequests.names[0]);
        m_httpClient = HttpEngineClientProvider.get();
        s_resultMonitor.reportResultStatistics();
    }

    /** Stops the result monitor's logging thread; the next emitting stage to start starts it again. */
    static void shutdownResultMonitor() {
        s_resultMonitor.shutdown();
    }

    @Override
    public void processInput(List<EventModel> events) {
        // An empty batch returns before any builder or request is made, so no empty post is sent.
        if (events.isEmpty()) {
            return;
        }
        FlatBufferBuilder builder = new FlatBufferBuilder();
        int[] eventOffsets = new int[events.size()];
        for (int i = 0; i < eventOffsets.length; i++) {
            EventModel event = events.get(i);
            // Each event is stamped with the current time just before it is written into the
            // shared builder.
            event.setSendTimestamp(System.currentTimeMillis());
            eventOffsets[i] = event.buildTfbEvent(builder);
        }
        // finish must come before sizedByteArray, which copies the finished buffer out for the
        // request body.
        builder.finish(TfbEventBatch.createTfbEventBatch(builder, TfbEventBatch.createEventsVector(builder, eventOffsets)));

        HttpPost request = new HttpPost(m_postEventsUrl);
        request.setEntity(new ByteArrayEntity(builder.sizedByteArray(), ContentType.DEFAULT_BINARY));
        m_httpClient.execute(request, new HttpResponseFutureCallback("Post events") {
            @Override
            public void completed(HttpResponse response) {
                // Any 2xx status counts as success; every other status counts as an error,
                // including codes outside the known series, for which resolve returns null.
                if (HttpStatus.Series.resolve(response.getStatusLine().getStatusCode()) == HttpStatus.Series.SUCCESSFUL) {
                    s_resultMonitor.recordSuccess();
                } else {
                    s_resultMonitor.recordError();
                }
                super.completed(response);
            }

            @Override
            public void failed(Exception e) {
                s_resultMonitor.recordFailure();
                super.failed(e);
            }

            @Override
            public void cancelled() {
                s_resultMonitor.recordFailure();
                super.cancelled();
            }
        });
    }
}
