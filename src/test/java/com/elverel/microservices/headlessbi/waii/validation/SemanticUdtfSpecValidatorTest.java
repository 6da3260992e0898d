/*
 * Gets the validator bean from the started context and validates a request that uses CastNode, a
 * Call measure and an In filter whose value is a literal without type. Validation writes into the
 * tree it is given, because that value gains type Literal. A node lacking type yields exactly that
 * one message. A validator made with new, outside the context, has no spec loaded and throws
 * instead of validating.
 */
package com.elverel.microservices.headlessbi.waii.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.ServerContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.openapi4j.core.validation.ValidationResults.ValidationItem;
import org.openapi4j.schema.validator.ValidationData;

/**
 * Validation of UDTF requests against the SemanticUDTF schema of the shipped spec, as the started program loads it.
 */
class SemanticUdtfSpecValidatorTest {

    @Test
    void validatesAgainstShippedSpec() throws Exception {
        SemanticUdtfSpecValidator validator = ServerContext.bean(SemanticUdtfSpecValidator.class);
        JsonNode good = new ObjectMapper().readTree(
            "{\"model\":\"m\",\"dimensions\":[{\"type\":\"CastNode\",\"to\":\"DATE\",\"arg\":{\"type\":\"Column\",\"name\":\"d\"}}],"
            + "\"measures\":[{\"type\":\"Call\",\"func\":\"SUM\",\"args\":[{\"type\":\"Column\",\"name\":\"sales\"}],\"alias\":\"total\"}],"
            + "\"filter\":{\"type\":\"In\",\"arg\":{\"type\":\"Column\",\"name\":\"r\"},\"values\":[{\"kind\":\"NULL\",\"lit\":null}]}}");
        ValidationData<Void> data = validator.validate(good);
        assertTrue(data.isValid(), data.results().toString());
        assertEquals("Literal", good.at("/filter/values/0/type").asText());

        // The string overload is checked too, with a dimension that lacks type.
        data = validator.validate("{\"model\":\"m\",\"dimensions\":[{\"name\":\"region\"}]}");
        assertFalse(data.isValid());
        List<String> messages = data.results().items().stream().map(ValidationItem::message).collect(Collectors.toList());
        assertEquals(List.of("Property name in content 'type' is not set."), messages);

        // Only the start of the message is fixed, and the reason that follows it may vary.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> new SemanticUdtfSpecValidator().validate(good));
        assertTrue(e.getMessage().startsWith("Spec not loaded; "), e.getMessage());
    }
}
