package com.tableau.threadutils;

/**
 * Wraps a Runnable, e.g. to carry context from the submitting thread to the thread that runs it.
 */
@FunctionalInterface
public interface IRunnableDecorator {
    /**
     * Returns the Runnable to run in place of the given one; the given one runs only if the
     * returned one calls it.
     */
    Runnable apply(Runnable runnable);
}
