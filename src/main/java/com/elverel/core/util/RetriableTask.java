package com.elverel.core.util;

import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

/**
 * Task which encapsulates retry logic.
 */
public final class RetriableTask<T> implements Callable<T> {

    private static final int DEFAULT_NUMBER_OF_RETRIES = 5;
    private static final long DEFAULT_WAIT_TIME_IN_MILLISECONDS = 1000;

    private final int m_numberOfRetries;
    private final long m_timeToWaitInMilliseconds;
    private final Callable<T> m_task;

    /**
     * Encapsulates task with the default number (5) of retries and default wait time (1000
     * miliiseconds) between retries.
     * 
     * @param task - the task.
     */
    public RetriableTask(Callable<T> task) {
	// Defaults mean at most 5 calls and 4 waits of 1000 ms, 4000 ms of sleep in all.
	this(DEFAULT_NUMBER_OF_RETRIES, DEFAULT_WAIT_TIME_IN_MILLISECONDS, task);
    }

    /**
     * Encapsulates task.
     * 
     * @param numberOfRetries - number of numberOfRetries.
     * @param timeToWaitInMilliseconds - time to wait in milliseconds.
     * @param task - the task.
     */
    public RetriableTask(int numberOfRetries, long timeToWaitInMilliseconds, Callable<T> task) {
	// Counts total calls of the task, not extra calls after the first, so 1 means a single call
	// with no retry.
	Preconditions.checkArgument(numberOfRetries > 0, "The number of retries have to be positive.");
	Preconditions.checkArgument(timeToWaitInMilliseconds >= 0, "The time to wait in milliseconds can not be negative.");
	m_numberOfRetries = numberOfRetries;
	m_timeToWaitInMilliseconds = timeToWaitInMilliseconds;
	m_task = task;
    }

    /**
     * Executes specified task with number of retries and wait time between.
     */
    @Override
    public T call() throws InterruptedException {
	int numberOfTriesLeft = m_numberOfRetries;
	while (true) {
	    try {
		return m_task.call();
	    } catch (InterruptedException ex) {
		// Interruption and cancellation are passed on at once and never retried.
		throw ex;
	    } catch (CancellationException ex) {
		throw ex;
	    } catch (Exception ex) {
		numberOfTriesLeft--;
		// The last failure is wrapped and thrown, keeping it as the cause.
		if (numberOfTriesLeft == 0) {
		    String errorMessage = String.format(
			    "%d attempts to retry failed at %d milliseconds interval. ErrorMessage = %s",
			    m_numberOfRetries, m_timeToWaitInMilliseconds, ex.getMessage());
		    throw new RuntimeException(errorMessage, ex);
		}
		// Sleeps only between calls, never after the last one; an interrupt here ends the loop
		// with InterruptedException.
		Thread.sleep(m_timeToWaitInMilliseconds);
	    }
	}
    }
}
