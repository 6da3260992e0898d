package com.elverel.telemetry.client.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * Pipeline stage which cuts its input into batches of at most the post batch size and hands each
 * batch on, on the pipeline's executor.
 */
final class BatchingStage extends PipelineStage {
    private volatile int m_batchSize;

    @Override
    protected void onStart(PipelineStartupInfo startupInfo) {
        // Read once at start; volatile so processInput on executor threads sees it.
        m_batchSize = startupInfo.getPostEventsBatchSize();
    }

    @Override
    public void processInput(List<EventModel> events) {
        // 250 events with a batch size of 100 give batches of 100, 100 and 50; empty input hands
        // on nothing.
        for (int i = 0; i < events.size(); i += m_batchSize) {
            // Copied because subList is a view on the caller's list, which can change after the
            // asynchronous hand-off.
            asyncReturnOutput(new ArrayList<>(events.subList(i, Math.min(i + m_batchSize, events.size()))));
        }
    }
}
