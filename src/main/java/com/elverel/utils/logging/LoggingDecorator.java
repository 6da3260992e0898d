package com.elverel.utils.logging;

import com.tableau.threadutils.IRunnableDecorator;

import java.util.Map;

import org.slf4j.MDC;

/**
 * Runs a Runnable with a copy of the decorating thread's logging MDC, then restores the running thread's own MDC.
 */
public class LoggingDecorator implements IRunnableDecorator {

    public LoggingDecorator() {
    }

    @Override
    public Runnable apply(final Runnable runnable) {
        // Captured when apply runs, on the decorating thread, not when the task later runs.
        final Map<String, String> callerContext = MDC.getCopyOfContextMap();
        return () -> {
            Map<String, String> ownContext = MDC.getCopyOfContextMap();
            setContext(callerContext);
            try {
                runnable.run();
            } finally {
                // Restores the worker's own context even if the task throws, so the caller's
                // entries do not leak into later tasks.
                setContext(ownContext);
            }
        };
    }

    private static void setContext(Map<String, String> context) {
        if (context == null) {
            // A null copy means there was no context, so the MDC is cleared.
            MDC.clear();
        } else {
            MDC.setContextMap(context);
        }
    }
}
