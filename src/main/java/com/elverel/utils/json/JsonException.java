package com.elverel.utils.json;

/**
 * Thrown when an object cannot be converted to or from JSON.
 */
public class JsonException extends RuntimeException {

    /**
     * Unchecked, so callers need no throws clause for conversion failures.
     */
    public JsonException(String message) {
        super(message);
    }
}
