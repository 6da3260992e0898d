/*
 * Holds the outcome of one blob storage operation: whether it succeeded, an optional reason and
 * cause, and how long it took. The duration is kept in nanoseconds and converted on every read and
 * write, so reading in a coarser unit truncates, e.g. 1,500 ns read as MICROSECONDS gives 1.
 */
package com.elverel.core.blobstorage;

import java.util.concurrent.TimeUnit;

public class BlobStorageResultInfo {

    public enum Reason {
        EXCEPTION, NOT_FOUND, PARTIAL_FAILURE, TIMED_OUT, UNKNOWN
    }

    public enum Status {
        SUCCEEDED, FAILED
    }

    /**
     * Converting to nanoseconds saturates at Long.MAX_VALUE instead of overflowing for very large
     * durations.
     */
    private long m_durationInNanoSec;
    /**
     * Status, reason and cause stay null until set.
     */
    private Status m_status;
    private Reason m_reason;
    private Throwable m_cause;

    public long getDuration(TimeUnit timeUnit) {
        return timeUnit.convert(m_durationInNanoSec, TimeUnit.NANOSECONDS);
    }

    public void setDuration(long duration, TimeUnit timeUnit) {
        m_durationInNanoSec = TimeUnit.NANOSECONDS.convert(duration, timeUnit);
    }

    public Status getStatus() {
        return m_status;
    }

    public void setStatus(Status status) {
        this.m_status = status;
    }

    public Reason getReason() {
        return m_reason;
    }

    public void setReason(Reason reason) {
        m_reason = reason;
    }

    public Throwable getCause() {
        return m_cause;
    }

    public void setCause(Throwable cause) {
        m_cause = cause;
    }

}
