package com.elverel.microservices.headlessbi.waii.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;

import org.openapi4j.core.exception.EncodeException;
import org.openapi4j.core.exception.ResolutionException;
import org.openapi4j.core.validation.ValidationException;
import org.openapi4j.parser.OpenApi3Parser;
import org.openapi4j.parser.model.v3.OpenApi3;
import org.openapi4j.parser.model.v3.Schema;
import org.openapi4j.schema.validator.ValidationContext;
import org.openapi4j.schema.validator.ValidationData;
import org.openapi4j.schema.validator.v3.SchemaValidator;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

/**
 * Wrapper that parses the Semantic Views UDTF OpenAPI spec and validates JSON input against
 * the {@code SemanticUDTF} schema from the spec (loaded via org.openapi4j schema-validator).
 * <p>
 * The spec is provided by Spring as a {@link Resource} (e.g. from {@code headlessbi.semantic-udtf.spec} or classpath)
 * through {@link #setSpecResource(Resource)}. Alternatively, the spec can be loaded from a file path,
 * a file URL or a {@link File} via the constructors.
 */
@Component
public final class SemanticUdtfSpecValidator {

    /**
     * This must match the key under components/schemas exactly, including case.
     */
    private static final String SEMANTIC_UDTF_SCHEMA_NAME = "SemanticUDTF";
    private static final ObjectMapper JSON = new ObjectMapper();

    private OpenApi3 m_openApi3;
    private Schema m_semanticUdtfSchema;
    private JsonNode m_semanticUdtfSchemaNode;
    private SchemaValidator m_schemaValidator;

    /**
     * Spring uses this constructor. The instance stays unusable until setSpecResource runs.
     */
    public SemanticUdtfSpecValidator() {}

    /**
     * Loads the OpenAPI spec from the given resource (e.g. from {@code headlessbi.semantic-udtf.spec}).
     * Intended to be invoked by Spring with the configured {@link Resource}.
     *
     * @param specResource resource for the UDTF OpenAPI spec
     * @throws IOException if the spec cannot be read
     * @throws ResolutionException if the spec cannot be resolved or lacks the {@code SemanticUDTF} schema
     * @throws EncodeException if the spec cannot be encoded
     * @throws ValidationException if the spec is invalid
     */
    @Value("${headlessbi.semantic-udtf.spec:classpath:v1/semantic-view-udtf.json}")
    public void setSpecResource(Resource specResource)
            throws IOException, ResolutionException, EncodeException, ValidationException {
        // The second argument asks openapi4j to validate the spec itself, which is where a
        // ValidationException for an invalid spec comes from. Unlike the URL constructor, this
        // path takes the resource URL directly, so classpath resources inside a jar can be loaded.
        final OpenApi3 openApi3 = new OpenApi3Parser().parse(specResource.getURL(), true);
        if (openApi3 == null) {
            throw new ResolutionException("Failed to parse OpenAPI spec: " + specResource);
        }
        final Schema schema = openApi3.getComponents().getSchema(SEMANTIC_UDTF_SCHEMA_NAME);
        if (schema == null) {
            throw new ResolutionException(
                "OpenAPI spec does not define a schema named '" + SEMANTIC_UDTF_SCHEMA_NAME + "' in components/schemas"
            );
        }
        // Fields are assigned only after both checks pass, so a failed call leaves any previously
        // loaded spec in place.
        m_openApi3 = openApi3;
        m_semanticUdtfSchema = schema;
        // The JSON form is what the validator consumes. Converting it can throw EncodeException.
        m_semanticUdtfSchemaNode = schema.toNode();
        // The context is built from the parsed spec so that $ref pointers inside the SemanticUDTF
        // schema resolve against the other components. The null property name makes this schema
        // the root of validation.
        m_schemaValidator = new SchemaValidator(
            new ValidationContext(openApi3.getContext()),
            null,
            m_semanticUdtfSchemaNode
        );
    }

    /**
     * Constructs a validator from the given spec file path.
     *
     * @param specPath path to the OpenAPI spec file (e.g. a file on disk)
     * @throws IOException if the spec cannot be read
     * @throws ResolutionException if the spec cannot be resolved
     * @throws EncodeException if the spec cannot be encoded
     * @throws ValidationException if the spec is invalid
     */
    public SemanticUdtfSpecValidator(final Path specPath)
        throws IOException, ResolutionException, EncodeException, ValidationException {
        // Delegates to the File constructor, so loading behaves the same.
        this(specPath.toFile());
    }

    /**
     * Constructs a validator from a spec at the given URL.
     * The URL must use the {@code file} scheme.
     *
     * @param specUrl file URL to the OpenAPI spec
     * @throws IOException if the URL is not a file URL or cannot be converted to a file, or the spec cannot be read
     * @throws ResolutionException if the spec cannot be resolved
     * @throws EncodeException if the spec cannot be encoded
     * @throws ValidationException if the spec is invalid
     */
    public SemanticUdtfSpecValidator(final URL specUrl)
        throws IOException, ResolutionException, EncodeException, ValidationException {
        // Only file: URLs are accepted, so jar: or http: URLs fail here with an IOException.
        this(specToFile(specUrl));
    }

    /**
     * Constructs a validator from the given spec file.
     *
     * @param specFile OpenAPI spec file
     * @throws IOException if the spec cannot be read
     * @throws ResolutionException if the spec cannot be resolved
     * @throws EncodeException if the spec cannot be encoded
     * @throws ValidationException if the spec is invalid
     */
    public SemanticUdtfSpecValidator(final File specFile)
        throws IOException, ResolutionException, EncodeException, ValidationException {
        m_openApi3 = new OpenApi3Parser().parse(specFile, true);
        if (m_openApi3 == null) {
            throw new ResolutionException("Failed to parse OpenAPI spec: " + specFile);
        }
        final Schema schema = m_openApi3.getComponents().getSchema(SEMANTIC_UDTF_SCHEMA_NAME);
        if (schema == null) {
            throw new ResolutionException(
                "OpenAPI spec does not define a schema named '" + SEMANTIC_UDTF_SCHEMA_NAME + "' in components/schemas"
            );
        }
        m_semanticUdtfSchema = schema;
        m_semanticUdtfSchemaNode = schema.toNode();
        m_schemaValidator = new SchemaValidator(
            new ValidationContext(m_openApi3.getContext()),
            null,
            m_semanticUdtfSchemaNode
        );
    }

    /**
     * Converts a {@code file:} URL to a {@link File}; other protocols are rejected.
     */
    private static File specToFile(final URL specUrl) throws IOException {
        if ("file".equalsIgnoreCase(specUrl.getProtocol())) {
            try {
                // toURI rejects malformed URLs, and File(URI) rejects URIs with an authority,
                // query or fragment. Both failures are wrapped as IOException.
                return new File(specUrl.toURI());
            } catch (final Exception e) {
                throw new IOException("Cannot convert URL to file: " + specUrl, e);
            }
        }
        throw new IOException("URL must be a file URL: " + specUrl);
    }

    /**
     * Adds {@code "type": "Literal"} to any object that has {@code kind} and {@code lit} but no {@code type}.
     * This accommodates input that omits the discriminator for Literal nodes.
     */
    private static void injectLiteralTypeInTree(final JsonNode node) {
        if (node == null) {
            return;
        }
        if (node.isObject()) {
            // isObject() guarantees the node is an ObjectNode, so this cast cannot fail.
            final ObjectNode obj = (ObjectNode) node;
            if (obj.has("kind") && obj.has("lit") && !obj.has("type")) {
                // Only objects that have both "kind" and "lit" and no "type" are tagged. An
                // existing "type" is left as it is, whatever its value. The added value is a text
                // node, so the recursion below never descends into it.
                obj.put("type", "Literal");
            }
            obj.properties().forEach(e -> injectLiteralTypeInTree(e.getValue()));
        } else if (node.isArray()) {
            for (final JsonNode element : node) {
                injectLiteralTypeInTree(element);
            }
        }
    }

    /**
     * Validates the given JSON object against the {@code SemanticUDTF} schema from the loaded spec.
     * Literal nodes missing an explicit {@code "type": "Literal"} are accommodated by injecting
     * the type before validation.
     *
     * @param semanticUdtfJson the semantic UDTF JSON (e.g. from parsing the request body)
     * @return validation results; use {@link ValidationData#isValid()} to check for errors
     * @throws IllegalStateException if the spec has not been loaded
     */
    public ValidationData<Void> validate(final JsonNode semanticUdtfJson) {
        // The validator is the last field set on load, so checking it means loading completed.
        if (m_schemaValidator == null) {
            throw new IllegalStateException("Spec not loaded; setSpecResource(Resource) must be called (e.g. by Spring)");
        }
        // This rewrites the caller's tree in place, so the node passed in keeps any injected
        // "type" fields after the call returns. Pass a deep copy if the original has to stay
        // unchanged.
        injectLiteralTypeInTree(semanticUdtfJson);
        // A fresh result holder is created per call, so messages from earlier validations never
        // accumulate.
        final ValidationData<Void> data = new ValidationData<>();
        m_schemaValidator.validate(semanticUdtfJson, data);
        return data;
    }

    /**
     * Parses the JSON string as a tree and validates it against the {@code SemanticUDTF} schema from the loaded spec.
     *
     * @param semanticUdtfJsonString the semantic UDTF as a JSON string
     * @return validation results; use {@link ValidationData#isValid()} to check for errors
     * @throws IOException if the string cannot be parsed as JSON
     * @throws IllegalStateException if the spec has not been loaded
     */
    public ValidationData<Void> validate(final String semanticUdtfJsonString) throws IOException {
        // Any JSON value is accepted here, not only objects. A non-object value is still handed to
        // the schema validator.
        final JsonNode node = JSON.readTree(semanticUdtfJsonString);
        return validate(node);
    }

    /**
     * Returns the loaded OpenAPI model.
     *
     * @throws IllegalStateException if the spec has not been loaded
     */
    public OpenApi3 getOpenApi3() {
        if (m_openApi3 == null) {
            throw new IllegalStateException("Spec not loaded; setSpecResource(Resource) must be called (e.g. by Spring)");
        }
        return m_openApi3;
    }

    /**
     * Returns the {@code SemanticUDTF} schema as a JSON node.
     *
     * @throws IllegalStateException if the spec has not been loaded
     */
    public JsonNode getSemanticUdtfSchemaNode() {
        if (m_semanticUdtfSchemaNode == null) {
            throw new IllegalStateException("Spec not loaded; setSpecResource(Resource) must be called (e.g. by Spring)");
        }
        return m_semanticUdtfSchemaNode;
    }

    /**
     * Returns the {@code SemanticUDTF} schema model.
     *
     * @throws IllegalStateException if the spec has not been loaded
     */
    public Schema getSemanticUdtfSchema() {
        if (m_semanticUdtfSchema == null) {
            throw new IllegalStateException("Spec not loaded; setSpecResource(Resource) must be called (e.g. by Spring)");
        }
        return m_semanticUdtfSchema;
    }

}
