package com.elverel.utils.threads;

/**
 * Applies the standard decorations to a Runnable.
 */
public interface IRunnableDecoratorHelper {
    /**
     * Returns a Runnable wrapping the given one with the standard decorations.
     */
    Runnable decorate(Runnable runnable);
}
