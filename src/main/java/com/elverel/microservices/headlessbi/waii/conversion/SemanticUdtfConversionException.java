package com.elverel.microservices.headlessbi.waii.conversion;

import java.util.Objects;
import java.util.Optional;

import org.openapi4j.core.validation.ValidationResults;

/**
 * Exception for failures when converting a Semantic View UDTF (SemanticUDTF JSON) to Tableau
 * Logical Queries. Carries the semantic UDTF as a JSON string plus a failure kind to disambiguate
 * specific cases such as {@code QueryConversionFailed:} and invalid input.
 */
public final class SemanticUdtfConversionException extends RuntimeException {

    /**
     * Kind of failure during UDTF to LQS conversion.
     */
    public enum FailureKind {
        /** Input string could not be parsed as JSON. */
        INVALID_JSON,
        /** Parsed JSON does not conform to the SemanticUDTF model (schema validation failed). */
        SCHEMA_VALIDATION_FAILED,
        /** Failed to fetch or create the Semantic Data Model for the REST datasource. */
        SDM_FETCH_FAILED,
        /** {@code QueryConversionFailed:} or similar conversion error. */
        QUERY_CONVERSION_FAILED,
        /** UDTF uses a function that is not supported. */
        UNSUPPORTED_FUNCTION
    }

    private final String m_semanticUdtfJson;
    private final FailureKind m_failureKind;
    private final ValidationResults m_validationResults;

    /**
     * Private, so instances come only from the factories below, and every instance carries a
     * failure kind.
     */
    private SemanticUdtfConversionException(
        final String semanticUdtfJson,
        final FailureKind kind,
        final String message,
        final Throwable cause,
        final ValidationResults validationResults
    ) {
        super(message, cause);
        // Every factory throws NullPointerException on a null JSON string, even when it is
        // reporting some other failure.
        m_semanticUdtfJson = Objects.requireNonNull(semanticUdtfJson, "semanticUdtfJson");
        m_failureKind = Objects.requireNonNull(kind, "kind");
        // Null for every kind except SCHEMA_VALIDATION_FAILED; the getter wraps it in an Optional.
        m_validationResults = validationResults;
    }

    /**
     * Returns the semantic UDTF JSON string that was being converted when the failure occurred.
     */
    public String getSemanticUdtfJson() {
        return m_semanticUdtfJson;
    }

    /**
     * Returns the kind of failure.
     */
    public FailureKind getFailureKind() {
        return m_failureKind;
    }

    /**
     * Returns schema validation results when {@link #getFailureKind()} is {@link FailureKind#SCHEMA_VALIDATION_FAILED}.
     */
    public Optional<ValidationResults> getValidationResults() {
        return Optional.ofNullable(m_validationResults);
    }

    /**
     * Input could not be parsed as JSON.
     */
    public static SemanticUdtfConversionException invalidJson(
        final String semanticUdtfJson,
        final String message,
        final Throwable cause
    ) {
        return new SemanticUdtfConversionException(
            semanticUdtfJson,
            FailureKind.INVALID_JSON,
            message,
            cause,
            null
        );
    }

    /**
     * Parsed JSON failed OpenAPI schema validation.
     */
    public static SemanticUdtfConversionException schemaValidationFailed(
        final String semanticUdtfJson,
        final ValidationResults results
    ) {
        // Message and cause are both null, so getMessage() returns null. The failure details are
        // only in the validation results.
        return new SemanticUdtfConversionException(
            semanticUdtfJson,
            FailureKind.SCHEMA_VALIDATION_FAILED,
            null,
            null,
            results
        );
    }

    /**
     * Model deserialization failed (invalid semantic UDTF JSON).
     */
    public static SemanticUdtfConversionException modelDeserializationFailed(
        final String semanticUdtfJson,
        final String message,
        final Throwable cause
    ) {
        // There is no separate kind for this; it reports as INVALID_JSON, so callers cannot tell
        // it apart from a parse failure by kind.
        return invalidJson(semanticUdtfJson, message, cause);
    }

    /**
     * Failed to fetch or create the Semantic Data Model for the REST datasource.
     */
    public static SemanticUdtfConversionException sdmFetchFailed(
        final String semanticUdtfJson,
        final String message,
        final Throwable cause
    ) {
        return new SemanticUdtfConversionException(
            semanticUdtfJson,
            FailureKind.SDM_FETCH_FAILED,
            message,
            cause,
            null
        );
    }

    /**
     * Query conversion failed; the message is prefixed with {@code QueryConversionFailed:}.
     */
    public static SemanticUdtfConversionException queryConversionFailed(
        final String semanticUdtfJson,
        final String message
    ) {
        // The prefix is added here, so callers pass the bare text. A message "bad field" becomes
        // "QueryConversionFailed: bad field", and a null message becomes "QueryConversionFailed:
        // null".
        return new SemanticUdtfConversionException(
            semanticUdtfJson,
            FailureKind.QUERY_CONVERSION_FAILED,
            "QueryConversionFailed: " + message,
            null,
            null
        );
    }

    /**
     * UDTF uses a function that is not supported.
     */
    public static SemanticUdtfConversionException unsupportedFunction(
        final String semanticUdtfJson,
        final String message
    ) {
        // Prefixed the same way as query conversion failures, with "Function not supported: " in
        // front of the given text.
        return new SemanticUdtfConversionException(
            semanticUdtfJson,
            FailureKind.UNSUPPORTED_FUNCTION,
            "Function not supported: " + message,
            null,
            null
        );
    }
}
