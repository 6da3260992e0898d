package com.elverel.microservices.headlessbi.waii;

import java.util.Optional;

/**
 * Utility for parsing and classifying semantic model names.
 * <p>
 * A <b>workbook-embedded</b> model (one tied to a specific workbook's embedded datasource) has an API name
 * that is a triple: {@code <site-luid>_<workbook-luid>_<workbook-datasource-id>}. A <b>published datasource</b>
 * model has a single name (its LUID or API name). This parser extracts the site and workbook from embedded
 * models and returns the trimmed name otherwise.
 */
public final class SemanticModelApiNameParser {

    private SemanticModelApiNameParser() {}

    /**
     * Parts of a workbook-embedded semantic model API name: site-luid, workbook-luid, workbook-datasource-id.
     */
    public record WorkbookEmbeddedTriple(String siteLuid, String workbookLuid, String workbookDatasourceId) {}

    /**
     * Returns {@code true} if the given API name (or model) identifies a workbook-embedded model.
     * Assumption: any model name that parses as site-luid_workbook-luid_wb-ds-id is a workbook-embedded model.
     */
    public static boolean isWorkbookEmbeddedTriple(String apiNameOrModel) {
        return parseWorkbookEmbeddedTriple(apiNameOrModel).isPresent();
    }

    /**
     * Parses a model name as a workbook-embedded triple. If the name splits into exactly three
     * underscore-delimited segments, it is treated as workbook-embedded (we do not parse UUIDs).
     *
     * @param apiNameOrModel model name or API name
     * @return parsed triple if it is a workbook-embedded model, empty otherwise
     */
    public static Optional<WorkbookEmbeddedTriple> parseWorkbookEmbeddedTriple(String apiNameOrModel) {
        if (apiNameOrModel == null || apiNameOrModel.isBlank()) {
            return Optional.empty();
        }
        // Trimmed first, so surrounding whitespace never ends up in the site LUID or the
        // datasource id.
        String trimmed = apiNameOrModel.trim();
        // The limit of 3 puts any further underscores into the last segment, so "a_b_c_d" gives
        // ("a", "b", "c_d"). Empty segments are kept, so "a__" still counts as a triple. Any name
        // with two or more underscores is classified as workbook-embedded.
        String[] parts = trimmed.split("_", 3);
        if (parts.length != 3) {
            return Optional.empty();
        }
        return Optional.of(new WorkbookEmbeddedTriple(parts[0], parts[1], parts[2]));
    }

    /**
     * Returns the published-datasource LUID when the given value is not a workbook-embedded model name.
     *
     * @param apiNameOrModel model name
     * @return the trimmed value if it is not a workbook-embedded triple (i.e. treat as published LUID),
     *         empty if blank or a workbook-embedded triple
     */
    public static Optional<String> parsePublishedDatasourceLuid(String apiNameOrModel) {
        if (apiNameOrModel == null || apiNameOrModel.isBlank()) {
            return Optional.empty();
        }
        String trimmed = apiNameOrModel.trim();
        // This checks the same trimmed value, so for any non-blank input exactly one of the two
        // parse methods returns a value.
        if (isWorkbookEmbeddedTriple(trimmed)) {
            return Optional.empty();
        }
        return Optional.of(trimmed);
    }
}
