/*
 * Tests RetriableTask, which calls a task up to a given number of attempts with a pause between
 * them. It returns the first success, wraps the last failure once attempts run out, and rethrows
 * an interruption at once.
 */
package com.elverel.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RetriableTaskTest {

    @Test
    void retriesUntilSuccess() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // Three attempts at 1 ms apart, as the failure message below shows for its own arguments.
        assertEquals("ok", new RetriableTask<>(3, 1, () -> {
            // Fails on calls 1 and 2 and succeeds on call 3, so exactly three calls are made.
            if (calls.incrementAndGet() < 3) {
                throw new IllegalStateException("not yet");
            }
            return "ok";
        }).call());
        assertEquals(3, calls.get());
    }

    @Test
    void failures() {
        AtomicInteger calls = new AtomicInteger();
        RuntimeException e = assertThrows(RuntimeException.class, () -> new RetriableTask<String>(2, 10, () -> {
            calls.incrementAndGet();
            throw new Exception("boom");
        }).call());
        // The message gives the attempt count, the interval and the last failure's message.
        assertEquals("2 attempts to retry failed at 10 milliseconds interval. ErrorMessage = boom", e.getMessage());
        assertEquals(2, calls.get());

        calls.set(0);
        // InterruptedException is not retried: it is rethrown after the first call, out of three
        // allowed.
        assertThrows(InterruptedException.class, () -> new RetriableTask<String>(3, 1, () -> {
            calls.incrementAndGet();
            throw new InterruptedException();
        }).call());
        assertEquals(1, calls.get());

        IllegalArgumentException zero = assertThrows(IllegalArgumentException.class,
                () -> new RetriableTask<>(0, 1, () -> "x"));
        assertEquals("The number of retries have to be positive.", zero.getMessage());
    }
}
