package com.elverel.telemetry.client.impl;

import java.util.Map;

/**
 * Counts the results of requests sent to the telemetry service.
 */
interface IResultMonitor {

    /** Records a request answered with a success status */
    void recordSuccess();

    /** Records a request answered with an error status */
    void recordError();

    /** Records a request that failed or was cancelled */
    void recordFailure();

    /** Reports the counts */
    void reportResultStatistics();

    /** @return the counts by name */
    Map<String, Integer> getEventStatistics();
}
