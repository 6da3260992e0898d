/*
 * Checks that the IRunnableDecoratorHelper bean from ServerContext carries the caller's SLF4J MDC
 * into a task run on another thread. It also checks that the worker's MDC is clear again once the
 * task ends, and that a bare StandardRunnableDecoratorHelper returns the runnable unchanged.
 */
package com.elverel.utils.threads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.elverel.ServerContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

class StandardRunnableDecoratorHelperTest {

    /** The program's helper: its site context (a stand-in) leaves the task as it is, its logging context is real. */
    @Test
    void runsWithCallersLoggingContext() throws Exception {
        // Copy-on-write, since the worker thread appends and the test thread reads afterwards.
        List<String> events = new CopyOnWriteArrayList<>();
        IRunnableDecoratorHelper helper = ServerContext.bean(IRunnableDecoratorHelper.class);
        Runnable task = () -> events.add("task, req=" + MDC.get("req"));

        MDC.put("req", "r-42");
        Runnable decorated;
        try {
            decorated = helper.decorate(task);
        } finally {
            // The MDC is cleared before the task runs, so the task can only see r-42 if decorate
            // captured it.
            MDC.remove("req");
        }
        Thread worker = new Thread(() -> {
            decorated.run();
            events.add("after, req=" + MDC.get("req"));
        });
        worker.start();
        worker.join();

        // "after, req=null" shows the worker's MDC does not keep the caller's value after the run.
        assertEquals(List.of("task, req=r-42", "after, req=null"), events);
        assertNull(MDC.get("req"));
    }

    @Test
    void defaultHelperLeavesRunnableAsIs() {
        Runnable task = () -> { };
        assertSame(task, new StandardRunnableDecoratorHelper().decorate(task));
    }
}
