/*
 * Interface for reporting progress: status and detail messages, setting, adding and incrementing
 * step counts, and errors; it is Closeable.
 */
package com.elverel.core.progress;

import java.io.Closeable;

public interface IProgressReporter extends Closeable {

    void setStatus(String statusMessage);

    void setDetails(String detailsMessage);

    void addStepCount(int step);

    void setStepCount(int stepCount);

    void incrementStep();

    void error(String errorMessage);
}
