package com.elverel.utils.threads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

class StandardRunnableDecoratorHelperTest {

    @Test
    void runsInsideSiteContextWithCallersLoggingContext() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        StandardRunnableDecoratorHelper helper = new StandardRunnableDecoratorHelper(runnable -> () -> {
            events.add("site in, req=" + MDC.get("req"));
            runnable.run();
            events.add("site out");
        });
        Runnable task = () -> events.add("task, req=" + MDC.get("req"));

        MDC.put("req", "r-42");
        Runnable decorated;
        try {
            decorated = helper.decorate(task);
        } finally {
            MDC.remove("req");
        }
        Thread worker = new Thread(() -> {
            decorated.run();
            events.add("after, req=" + MDC.get("req"));
        });
        worker.start();
        worker.join();

        assertEquals(List.of("site in, req=r-42", "task, req=r-42", "site out", "after, req=null"), events);
        assertNull(MDC.get("req"));
    }

    @Test
    void defaultHelperLeavesRunnableAsIs() {
        Runnable task = () -> { };
        assertSame(task, new StandardRunnableDecoratorHelper().decorate(task));
    }
}
