/*
 * Turns a Semantic UDTF JSON request into an HBI QueryRequest. convert parses the text and checks
 * it against a schema through the injected validator, then deserializes it, resolves the
 * datasource from the model string, and asks the callback for the semantic model so each field
 * apiName maps to its externalId. Dimensions, measures and facts become Fields: either a column
 * caption with an optional aggregate Function, or calculation text built by rendering the node
 * tree recursively. The filter tree is split at top-level ANDs into set filters. Per-request data
 * travels in the immutable ConversionContext record, and the mapping must exist before any node is
 * rendered.
 */
package com.elverel.microservices.headlessbi.waii.conversion;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elverel.microservice.headlessbi.v1.model.Datasource;
import com.elverel.microservice.headlessbi.v1.model.Field;
import com.elverel.microservice.headlessbi.v1.model.Filter;
import com.elverel.microservice.headlessbi.v1.model.FilterField;
import com.elverel.microservice.headlessbi.v1.model.Function;
import com.elverel.microservice.headlessbi.v1.model.Query;
import com.elverel.microservice.headlessbi.v1.model.QueryDatasourceOptions;
import com.elverel.microservice.headlessbi.v1.model.QueryRequest;
import com.elverel.microservice.headlessbi.v1.model.SetFilter;
import com.elverel.microservices.headlessbi.waii.SemanticModelApiNameParser;
import com.elverel.microservices.headlessbi.waii.validation.SemanticUdtfSpecValidator;
import com.renrevia.semanticmodel.api.v1.model.SemanticCalculation;
import com.renrevia.semanticmodel.api.v1.model.SemanticDataObject;
import com.renrevia.semanticmodel.api.v1.model.SemanticDimension;
import com.renrevia.semanticmodel.api.v1.model.SemanticMeasurement;
import com.renrevia.semanticmodel.api.v1.model.SemanticModel;
import com.renrevia.udtf.api.v1.model.BetweenNode;
import com.renrevia.udtf.api.v1.model.BinaryOpNode;
import com.renrevia.udtf.api.v1.model.BinaryOperator;
import com.renrevia.udtf.api.v1.model.CallFuncEnum;
import com.renrevia.udtf.api.v1.model.CallNode;
import com.renrevia.udtf.api.v1.model.CaseBranchNode;
import com.renrevia.udtf.api.v1.model.CaseNode;
import com.renrevia.udtf.api.v1.model.CastNode;
import com.renrevia.udtf.api.v1.model.ColumnNode;
import com.renrevia.udtf.api.v1.model.DistinctNode;
import com.renrevia.udtf.api.v1.model.InNode;
import com.renrevia.udtf.api.v1.model.IsNullNode;
import com.renrevia.udtf.api.v1.model.LiteralNode;
import com.renrevia.udtf.api.v1.model.Node;
import com.renrevia.udtf.api.v1.model.ParenNode;
import com.renrevia.udtf.api.v1.model.SemanticUDTF;
import com.renrevia.udtf.api.v1.model.StarNode;
import com.renrevia.udtf.api.v1.model.TryCastNode;
import com.renrevia.udtf.api.v1.model.UnaryOpNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.openapi4j.schema.validator.ValidationData;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class SemanticUdtfToHBIQueryConverter {

    /**
     * Bundles what one convert call needs: the raw JSON, which is echoed into every exception, the
     * parsed UDTF, the resolved datasource and the apiName-to-externalId map. Passing this record
     * to every helper keeps per-request state out of the component's fields, which hold only the
     * validator and the mapper.
     */
    private record ConversionContext(
        String semanticUdtfJson,
        SemanticUDTF semanticUDTF,
        Datasource datasource,
        Map<String, String> apiNameToOriginalFieldNameMap
    ) {}

    /**
     * Operators placed between the rendered operands by binaryOpNodeToCalculation; NE is written
     * as "<>". An operator missing from this map makes operatorToString throw
     * IllegalArgumentException, which convert's catch-all reports as a general translation
     * failure.
     */
    private static final Map<BinaryOperator, String> OPERATOR_TO_STRING_MAP =
        Map.ofEntries(
            Map.entry(BinaryOperator.LT, "<"),
            Map.entry(BinaryOperator.LTE, "<="),
            Map.entry(BinaryOperator.GT, ">"),
            Map.entry(BinaryOperator.GTE, ">="),
            Map.entry(BinaryOperator.EQ, "="),
            Map.entry(BinaryOperator.NE, "<>"),
            Map.entry(BinaryOperator.AND, "AND"),
            Map.entry(BinaryOperator.OR, "OR"),
            Map.entry(BinaryOperator.ADD, "+"),
            Map.entry(BinaryOperator.SUB, "-"),
            Map.entry(BinaryOperator.MUL, "*"),
            Map.entry(BinaryOperator.DIV, "/"),
            Map.entry(BinaryOperator.MOD, "%")
        );

    /**
     * Collapses the TRY_CAST target spellings onto five type functions. INT and INTEGER give INT;
     * FLOAT, DECIMAL and DOUBLE give FLOAT; STR, STRING and TEXT give STR; DATE stays DATE;
     * TIMESTAMP and DATETIME give DATETIME.
     */
    private static final Map<TryCastNode.ToEnum, String> TRY_CAST_MAP =
        Map.ofEntries(
            Map.entry(TryCastNode.ToEnum.INT, "INT"),
            Map.entry(TryCastNode.ToEnum.INTEGER, "INT"),
            Map.entry(TryCastNode.ToEnum.FLOAT, "FLOAT"),
            Map.entry(TryCastNode.ToEnum.DECIMAL, "FLOAT"),
            Map.entry(TryCastNode.ToEnum.DOUBLE, "FLOAT"),
            Map.entry(TryCastNode.ToEnum.STR, "STR"),
            Map.entry(TryCastNode.ToEnum.STRING, "STR"),
            Map.entry(TryCastNode.ToEnum.TEXT, "STR"),
            Map.entry(TryCastNode.ToEnum.DATE, "DATE"),
            Map.entry(TryCastNode.ToEnum.TIMESTAMP, "DATETIME"),
            Map.entry(TryCastNode.ToEnum.DATETIME, "DATETIME")
        );

    /**
     * Schema validator applied to the raw JSON tree before deserialization; its results are
     * attached to the exception when the tree is invalid.
     */
    private final SemanticUdtfSpecValidator m_validator;
    private final ObjectMapper m_objectMapper;

    /**
     * Builds the mapper once for the component. findAndRegisterModules picks up the Jackson
     * modules on the classpath. Ignoring unknown properties lets the UDTF carry keys that the
     * model classes do not declare. NON_EMPTY affects only output, dropping null and empty values
     * when this mapper writes JSON.
     */
    public SemanticUdtfToHBIQueryConverter(final SemanticUdtfSpecValidator validator) {
        m_validator = validator;

        // Configure ObjectMapper for flexible deserialization
        m_objectMapper = new ObjectMapper()
            .findAndRegisterModules()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .setDefaultPropertyInclusion(JsonInclude.Include.NON_EMPTY);
    }

    /**
     * Returns the configured ObjectMapper used for parsing Semantic UDTF JSON.
     */
    public ObjectMapper getObjectMapper() {
        // Returns the same instance that convert uses, so any reconfiguration by a caller also
        // changes how later convert calls parse.
        return m_objectMapper;
    }

    /**
     * Converts a Semantic UDTF JSON string to a HBI {@link QueryRequest}.
     * 
     * The datasource is embedded within the returned QueryRequest.
     * 
     * @param semanticUdtfJson The Semantic UDTF JSON string.
     * @param sdmCallback      Callback to get the Semantic Data Model (SDM) for translation.
     * @return The HBI QueryRequest.
     * @throws SemanticUdtfConversionException if parsing, validation or conversion fails.
     */
    public QueryRequest convert(
            final String semanticUdtfJson,
            final IGetSDMForUdtfTranslation sdmCallback) {
        // Parsing, schema validation and binding run in this order so that each failure gets its
        // own exception kind. Malformed text is invalidJson, a well-formed tree that breaks the
        // schema is schemaValidationFailed, and a valid tree the model classes cannot bind is
        // modelDeserializationFailed.
        final JsonNode node;
        try {
            node = m_objectMapper.readTree(semanticUdtfJson);
            // readTree returns a MissingNode instead of throwing when the content holds no JSON
            // value, so that case is reported here with the same invalidJson kind as a syntax
            // error.
            if (node.isMissingNode()) {
                throw SemanticUdtfConversionException.invalidJson(
                    semanticUdtfJson,
                    "Invalid JSON: Missing Semantic UDTF Node",
                    null
                );
            }
        } catch (final java.io.IOException e) {
            throw SemanticUdtfConversionException.invalidJson(
                semanticUdtfJson,
                "Invalid JSON: " + e.getMessage(),
                e
            );
        }

        // Validate the node
        final ValidationData<Void> validationData = m_validator.validate(node);
        // The validator sees the generic tree, not the bound SemanticUDTF, so schema rules apply
        // to exactly what the caller sent, including properties the lenient mapper would later
        // ignore.
        if (!validationData.isValid()) {
            throw SemanticUdtfConversionException.schemaValidationFailed(
                semanticUdtfJson,
                validationData.results()
            );
        }

        final SemanticUDTF semanticUDTF;
        try {
            // Deserialize to SemanticUDTF
            semanticUDTF = m_objectMapper.treeToValue(node, SemanticUDTF.class);
        } catch (final java.io.IOException e) {
            throw SemanticUdtfConversionException.modelDeserializationFailed(
                semanticUdtfJson,
                "Failed to deserialize SemanticUDTF: " + e.getMessage(),
                e
            );
        }

        // The datasource must be resolved first because the SDM callback is keyed by it; the map
        // built from that SDM then drives every column lookup during rendering.
        final Datasource datasource = extractDatasource(semanticUdtfJson, semanticUDTF);
        final Map<String, String> apiNameToOriginalFieldNameMap = buildApiNameMapping(
            semanticUdtfJson,
            sdmCallback,
            datasource
        );
        // The context is built only after the mapping exists, so the pre-check and every renderer
        // share one view. The pre-check lists every unknown apiName found in dimensions, measures
        // and facts at once, whereas rendering would stop at the first one.
        final ConversionContext context = new ConversionContext(
            semanticUdtfJson,
            semanticUDTF,
            datasource,
            apiNameToOriginalFieldNameMap
        );

        // Validate that all fields referenced in the UDTF exist in the mapping
        validateUdtfFieldsExistInMapping(context);

        // A SemanticUdtfConversionException passes through unchanged so its specific kind
        // survives. Anything else thrown while building the request, Errors included since
        // Throwable is caught, becomes queryConversionFailed carrying only the message text.
        try {
            return toQueryRequest(context);
        } catch (SemanticUdtfConversionException se) {
            throw se;
        } catch (final Throwable th) {
            throw SemanticUdtfConversionException.queryConversionFailed(
                semanticUdtfJson,
                "General Translation Exception: " + th.getMessage()
            );
        }
    }

    /**
     * Fields are added as facts first, then dimensions, then measures, each in UDTF order. Facts
     * cannot be combined with the other two lists, and a request whose three lists are all null or
     * empty is rejected once the lists have been walked.
     */
    private QueryRequest toQueryRequest(final ConversionContext context) throws SemanticUdtfConversionException {
        final List<Field> fields = new ArrayList<>();
        // Every column caption set below holds an SDM externalId, obtained through getColumnName,
        // and this option is set so that those captions are read as field names.
        final QueryDatasourceOptions options = new QueryDatasourceOptions().interpretFieldCaptionsAsFieldNames(true);

        // A non-empty facts list together with any dimension or measure fails before any field is
        // built.
        if (!CollectionUtils.isEmpty(context.semanticUDTF().getFacts())) {
            if (!CollectionUtils.isEmpty(context.semanticUDTF().getDimensions())
                    || !CollectionUtils.isEmpty(context.semanticUDTF().getMeasures())) {
                throw SemanticUdtfConversionException.queryConversionFailed(
                    context.semanticUdtfJson(),
                    "Facts cannot be used with Dimension or Measures"
                );
            }
            for (final ColumnNode fn : context.semanticUDTF().getFacts()) {
                fields.add(factToField(context, fn));
            }
            // Only a facts request sets disaggregate; requests built from dimensions and measures
            // leave the option at its default.
            options.disaggregate(true);
        }
        if (!CollectionUtils.isEmpty(context.semanticUDTF().getDimensions())) {
            for (final Node dn : context.semanticUDTF().getDimensions()) {
                fields.add(dimensionToField(context, dn));
            }
        }
        if (!CollectionUtils.isEmpty(context.semanticUDTF().getMeasures())) {
            for (final Node mn : context.semanticUDTF().getMeasures()) {
                fields.add(measureToField(context, mn));
            }
        }

        // The Query is created before the emptiness check, but an empty field list still throws
        // before anything is attached to it.
        Query query = new Query();
        // treat empty fields as an error
        if (fields.isEmpty()) {
            throw SemanticUdtfConversionException.queryConversionFailed(
                context.semanticUdtfJson(),
                "No Dimensions, Measures or Facts supplied"
            );
        }
        query.setFields(fields);
        
        // Each top-level AND conjunct of the filter becomes its own filter item, added from left
        // to right.
        if (context.semanticUDTF().getFilter() != null) {            
            for (final Filter filter : createFilters(context, context.semanticUDTF().getFilter())) {                
                query.addFiltersItem(filter);
            }
        }

        // The datasource resolved from the model string is carried inside the request, so callers
        // need no separate datasource argument.
        return new QueryRequest().query(query).options(options).datasource(context.datasource());
    }


    /**
     * Columns become plain caption fields, and calls may become a column field with a Function or
     * a calculation. Every other node type becomes a calculated field through
     * nodeToCalculatedField.
     */
    private Field dimensionToField(final ConversionContext context, final Node dn) {
        if (dn instanceof ColumnNode) {
            return columnToField(context, (ColumnNode) dn);
        } else if (dn instanceof CallNode) {
            return callToField(context, (CallNode) dn);
        }
        return nodeToCalculatedField(context, dn);
    }

    /**
     * Same three-way dispatch as dimensionToField, with the call test done first.
     */
    private Field measureToField(final ConversionContext context, final Node mn) {
        if (mn instanceof CallNode) {
            return callToField(context, (CallNode) mn);
        } else if (mn instanceof ColumnNode) {
            return columnToField(context, (ColumnNode) mn);
        }
        return nodeToCalculatedField(context, mn);
    }

    /**
     * Facts are typed as ColumnNode in the UDTF model, so they only ever become plain caption
     * fields, never functions or calculations.
     */
    private Field factToField(final ConversionContext context, final ColumnNode fn) {
        return columnToField(context, fn);
    }

    /**
     * Split a Node filter into one or more Filters.
     * 
     * The filter node is split at every top-level AND (ignoring enclosing parentheses);
     * each remaining part becomes a set filter on its calculation being true.
     * Any other node, including OR, becomes a single filter with the entire node as a calculation.
     */
    private List<Filter> createFilters(final ConversionContext context, final Node filterNode) {
        // A null filter produces an empty list, so the result can always be iterated.
        if (filterNode == null) {
            return List.of();
        }
        final List<Filter> filters = new ArrayList<>();
        splitBinaryOpsIntoSeparateFilters(context, filterNode, filters);
        return filters;
    }

    /**
     * Worked example for (A AND (B OR C)) AND D. The outer AND recurses left into the ParenNode,
     * which unwraps to an AND and gives filter A. Next comes the ParenNode around B OR C; it
     * unwraps to an OR, which is not split, so it becomes one filter ([B] OR [C]). Recursing right
     * yields D, so three filters result, in the order A, B OR C, D.
     */
    private void splitBinaryOpsIntoSeparateFilters(final ConversionContext context, final Node node, final List<Filter> filters) {
        Node current = node;

        // Do not consider parentheses for deciding if AND clauses can be split.
        while (current instanceof ParenNode) {
            // Parentheses are peeled off before the AND test so that (A AND B) splits exactly like
            // A AND B. The unwrapped node is the one rendered; binary operations add their own
            // parentheses anyway.
            current = ((ParenNode) current).getArg();
        }

        // Split expression into filters if AND is found at the top level.
        if (current instanceof BinaryOpNode) {
            BinaryOpNode bin = (BinaryOpNode) current;
            if (bin.getOp() == BinaryOperator.AND) {
                splitBinaryOpsIntoSeparateFilters(context, bin.getLeft(), filters);
                splitBinaryOpsIntoSeparateFilters(context, bin.getRight(), filters);
                return;
            }
        }
        // Anything that is not a top-level AND, such as a bare column, a NOT or an OR, is rendered
        // whole and becomes one filter.
        String formula = nodeToCalculation(context, current);
        filters.add(buildSetFilter(formula));
    }

    /**
     * Encodes a condition as a SET filter whose field is the calculation and whose single value is
     * true. For example, formula ([Sales] > 100) gives calculation ([Sales] > 100) with values
     * [true].
     */
    private Filter buildSetFilter(final String formula) {
        // This is valid for a calculation
        final FilterField filterField = new FilterField();
        filterField.setCalculation(formula);

        final List<Object> val = new ArrayList<>();
        val.add(true);
        return new SetFilter(val, filterField, Filter.FilterTypeEnum.SET);
    }

    /**
     * The caption is the mapped datasource field name, never the UDTF apiName. An alias is set
     * only when it is non-null and non-empty; otherwise the field stays unaliased.
     */
    private Field columnToField(final ConversionContext context, final ColumnNode col) {
        final Field field = new Field();
        field.setFieldCaption(getColumnName(context, col));
        if (col.getAlias() != null && !col.getAlias().isEmpty()) {
            field.setFieldAlias(col.getAlias());
        }
        return field;
    }

    /**
     * Resolves an apiName through the map built in buildApiNameMapping and throws for a null name
     * or an absent one. The pre-check in convert already reports absent names in dimensions,
     * measures and facts, so the unknown-name error here mainly concerns filter columns and
     * columns nested in node types the pre-check does not walk.
     */
    private String getColumnName(final ConversionContext context, final ColumnNode column) {
        // Map the column's apiName to the datasource field name
        final String waiiColumnName = column.getName();
        if (waiiColumnName == null) {
            throw SemanticUdtfConversionException.queryConversionFailed(
                context.semanticUdtfJson(),
                "ColumnNode must have a name"
            );
        }
        final String originalFieldName = context.apiNameToOriginalFieldNameMap().get(column.getName());
        
        // If we cannot find the field in the datasource, do not attempt to use it in the query
        if (originalFieldName == null) {
            throw SemanticUdtfConversionException.queryConversionFailed(
                context.semanticUdtfJson(),
                "Unknown field apiName: " + waiiColumnName + ". Field not found in datasource metadata."
            );
        }
        return originalFieldName;
    }

    /**
     * Produces one of two field shapes. If the first argument is a column and mapFuncToHBIFunction
     * returns a Function, the result is that column's caption field with the Function and the
     * chosen alias attached; for example SUM(sales) aliased total gives the mapped caption, alias
     * total and Function.SUM. Otherwise the whole call is rendered as a calculation, and the alias
     * is used as its caption.
     */
    private Field callToField(final ConversionContext context, final CallNode call) {
        if (call.getArgs() == null || call.getArgs().isEmpty()) {
            throw SemanticUdtfConversionException.queryConversionFailed(
                context.semanticUdtfJson(),
                "CallNode must have at least one argument"
            );
        }
        // Only a ColumnNode that is directly the first argument qualifies for the function form;
        // one wrapped in a ParenNode, as in SUM((x)), leads to a calculation instead.
        final ColumnNode column = (call.getArgs().get(0) instanceof ColumnNode) ? (ColumnNode) call.getArgs().get(0) : null;
        // Runs for every call, before the alias and star checks, so a call without a function
        // fails here. So does a DATE_TRUNC or DATE_PART with a missing or unsupported unit, even
        // when the call would otherwise become a calculation. A null result means the function has
        // no Function equivalent.
        Function function = mapFuncToHBIFunction(context, call);

        // The call's own alias wins over the first-argument column's alias. Having neither is an
        // error, because the alias names the field in both result shapes.
        String alias = call.getAlias() != null ? call.getAlias() : (column != null && column.getAlias() != null ? column.getAlias() : null);

        if (alias == null) {
            // If there is an alias on the node then it is used
            // If not, the column's alias is used
            // If neither exists we will throw a runtime exception
            throw SemanticUdtfConversionException.queryConversionFailed(
                context.semanticUdtfJson(),
                "CallNode or it's Column must have an alias"
            );
        }
        if (column != null && function != null) {
            final Field field = columnToField(context, column);
            field.setFieldAlias(alias);
            field.setFunction(function);
            return field;
        }
        
        // Reached only when the function form did not apply. A StarNode first argument is rejected
        // here, so an aliased COUNT(*) fails at this point, while an unaliased one already failed
        // at the alias check.
        if (call.getArgs().get(0) instanceof StarNode) {
            // COUNT(*) or similar is not supported. Use COUNT(Column).
            throw SemanticUdtfConversionException.queryConversionFailed(
                context.semanticUdtfJson(),
                "CallNode with COUNT(*) is not supported. Use CallNode argument:Column function:COUNT."
            );
        }
        // There is no function available, so we create a calculation
        final Field field = new Field();
        // In the calculation form the alias serves as the caption, and no separate alias is set.
        field.setFieldCaption(alias);
        field.setCalculation(callNodeToCalculation(context, call));
        return field;
    }

    /**
     * Handles nodes that are neither columns nor calls. The alias is read only from the node types
     * listed; any other type, such as BetweenNode, leaves both caption and alias null. Caption and
     * alias always receive the same value, and the calculation is the full rendered node.
     */
    private Field nodeToCalculatedField(final ConversionContext context, final Node node) {
        // Fetch the node's alias if there is one.
        String alias = null;
        if (node instanceof BinaryOpNode) {
            alias = ((BinaryOpNode) node).getAlias();
        } else if (node instanceof CaseNode) {
            alias = ((CaseNode) node).getAlias();
        } else if (node instanceof ParenNode) {
            alias = ((ParenNode) node).getAlias();
        } else if (node instanceof CastNode) {
            alias = ((CastNode) node).getAlias();
        } else if (node instanceof TryCastNode) {
            alias = ((TryCastNode) node).getAlias();
        } else if (node instanceof IsNullNode) {
            alias = ((IsNullNode) node).getAlias();
        } else if (node instanceof UnaryOpNode) {
            alias = ((UnaryOpNode) node).getAlias();
        } else if (node instanceof InNode) {
            alias = ((InNode) node).getAlias();
        } else if (node instanceof LiteralNode) {
            alias = ((LiteralNode) node).getAlias();
        }

        Field field = new Field();
        field.setFieldCaption(alias);
        field.setFieldAlias(alias);
        field.setCalculation(nodeToCalculation(context, node));
        return field;
    }

    /**
     * Maps a call to an HBI Function when one exists, which lets callToField keep a column field
     * instead of a calculation. Aggregates and date parts map one to one, for example
     * COUNTDISTINCT to COUNTD, ARRAYAGG to COLLECT and USERAGG to AGG. The four truncation and
     * part spellings choose by unit, and every other function, DATETRUNC included, returns null.
     */
    private Function mapFuncToHBIFunction(final ConversionContext context, final CallNode call) {
        final CallFuncEnum func = call.getFunc();

        if (func == null) {
            throw SemanticUdtfConversionException.queryConversionFailed(
                context.semanticUdtfJson(),
                "CallNode missing function"
            );
        }

        switch (func) {
            case SUM:
                return Function.SUM;
            case AVG:
                return Function.AVG;
            case MEDIAN:
                return Function.MEDIAN;
            case COUNT:
                return Function.COUNT;
            case COUNTDISTINCT:
                return Function.COUNTD;
            case MIN:
                return Function.MIN;
            case MAX:
                return Function.MAX;
            case STDDEV:
                return Function.STDEV;
            case VAR:
                return Function.VAR;
            case ARRAYAGG:
                return Function.COLLECT;
            case YEAR:
                return Function.YEAR;
            case QUARTER:
                return Function.QUARTER;
            case MONTH:
                return Function.MONTH;
            case WEEK:
                return Function.WEEK;
            case DAY:
                return Function.DAY;
            case TRUNC_YEAR:
                return Function.TRUNC_YEAR;
            case TRUNC_QUARTER:
                return Function.TRUNC_QUARTER;
            case TRUNC_MONTH:
                return Function.TRUNC_MONTH;
            case TRUNC_WEEK:
                return Function.TRUNC_WEEK;
            case TRUNC_DAY:
                return Function.TRUNC_DAY;
            case USERAGG:
                return Function.AGG;
            case NONE:
                return Function.NONE;
            
            case DATE_TRUNC:
            case TIMESTAMPTRUNC: {
                // The unit is compared unquoted and case-sensitively, unlike the calculation path,
                // which lowercases it through patchFiscalDate. Fiscal units map to the calendar
                // truncation, so fiscal_quarter gives TRUNC_QUARTER. Any other text, such as
                // upper-case YEAR, raises unsupportedFunction.
                final String unit = getUnits(context, call, false);
                switch (unit) {
                    case "year":
                    case "fiscal_year":
                        return Function.TRUNC_YEAR;
                    case "quarter":
                    case "fiscal_quarter":
                        return Function.TRUNC_QUARTER;
                    case "month":
                    case "fiscal_month":
                        return Function.TRUNC_MONTH;
                    case "week":
                    case "fiscal_week":
                        return Function.TRUNC_WEEK;
                    case "day":
                    case "fiscal_day":
                        return Function.TRUNC_DAY;
                    default:
                        throw SemanticUdtfConversionException.unsupportedFunction(
                            context.semanticUdtfJson(),
                            func.toString() + " bad units " + unit
                        );
                }
            }

            case DATE_PART:
            case DATEPART: {
                // Same unit rules as the truncation branch, choosing the date-part Function
                // instead; for example fiscal_month gives MONTH.
                final String dateUnit = getUnits(context, call, false);
                switch (dateUnit) {
                    case "year":
                    case "fiscal_year":
                        return Function.YEAR;
                    case "quarter":
                    case "fiscal_quarter":
                        return Function.QUARTER;
                    case "month":
                    case "fiscal_month":
                        return Function.MONTH;
                    case "week":
                    case "fiscal_week":
                        return Function.WEEK;
                    case "day":
                    case "fiscal_day":
                        return Function.DAY;
                    default:
                        throw SemanticUdtfConversionException.unsupportedFunction(
                            context.semanticUdtfJson(),
                            func.toString() + " bad units " + dateUnit
                        );
                }
            }

            // A null result makes callToField render the call with callNodeToCalculation, which
            // throws unsupportedFunction for functions it does not know either.
            default:
                return null;
        }
    }

    // breakdown a tree node and convert it to a string calculation
    // used in handling node types in call functions, filters, fields and other nodes.
    private String nodeToCalculation(final ConversionContext context, final Node node) {
        // Every branch renders its children through this same method, so a null operand, branch
        // condition or argument anywhere in the tree is reported with this one message.
        if (node == null) {
            throw SemanticUdtfConversionException.queryConversionFailed(
                context.semanticUdtfJson(),
                "Unexpected null filter node"
            );
        }

        if (node instanceof ColumnNode) {
            // A column reference renders as the mapped field name in square brackets; for example
            // apiName order_date mapped to Order Date gives [Order Date].
            return "[" + getColumnName(context, (ColumnNode) node) + "]";
        }
        if (node instanceof CallNode) {
            return callNodeToCalculation(context, (CallNode) node);
        }
        if (node instanceof LiteralNode) {
            // Parsed here because a node could be part of a calculation
            return parseLiteral(context, (LiteralNode) node);
        }
        // NEG and NOT wrap their rendered operand in parentheses, so NOT of [Flag] gives (NOT
        // [Flag]) and stays grouped inside larger expressions. Any other unary op is rejected.
        if (node instanceof UnaryOpNode) {
            final UnaryOpNode unary = (UnaryOpNode) node;
            if (unary.getOp() == UnaryOpNode.OpEnum.NEG) {
                return "(- " + nodeToCalculation(context, unary.getArg()) + ")";
            }
            if (unary.getOp() == UnaryOpNode.OpEnum.NOT) {
                return "(NOT " + nodeToCalculation(context, unary.getArg()) + ")";
            }
            throw SemanticUdtfConversionException.queryConversionFailed(
                context.semanticUdtfJson(),
                "UnaryOp not supported: " + unary.getOp()
            );
        }
        if (node instanceof ParenNode) {
            // Explicit parentheses are kept as written. Because binary ops also add their own, a
            // parenthesized sum renders as (([A] + [B])).
            return "(" + nodeToCalculation(context, ((ParenNode) node).getArg()) + ")";
        }
        if (node instanceof BinaryOpNode) {
            return binaryOpNodeToCalculation(context, (BinaryOpNode) node);
        }
        if (node instanceof BetweenNode) {
            return betweenNodeToCalculation(context, (BetweenNode) node);
        }
        if (node instanceof InNode) {
            return inNodeToCalculation(context, (InNode) node);
        }
        if (node instanceof CaseNode) {
            return caseNodeToCalculation(context, (CaseNode) node);
        }
        if (node instanceof TryCastNode) {
            return tryCastNodeToCalculation(context, (TryCastNode) node);
        }
        if (node instanceof CastNode) {
            return castNodeToCalculation(context, (CastNode) node);
        }
        if (node instanceof DistinctNode) {
            // A DistinctNode renders as an empty string. The COUNT branch of callNodeToCalculation
            // reads a DistinctNode's first expression directly to build COUNTD.
            return "";
        }
        if (node instanceof IsNullNode) {
            // Null tests render as ISNULL around the rendered operand.
            return "ISNULL(" + nodeToCalculation(context, ((IsNullNode) node).getArg()) + ")";
        }
        // Reached by node types with no branch above, for example a StarNode or a CaseBranchNode
        // appearing outside a CaseNode.
        throw SemanticUdtfConversionException.queryConversionFailed(
            context.semanticUdtfJson(),
            "Node cannot be converted to calculation: " + node.getType()
        );
    }

    /**
     * The operator is looked up before either operand is rendered, so an unsupported operator
     * fails first. The result is always parenthesized, which keeps UDTF grouping without
     * precedence rules; for example ADD of column a and literal 1 under MUL by column c gives
     * (([A] + 1) * [C]).
     */
    private String binaryOpNodeToCalculation(final ConversionContext context, final BinaryOpNode binNode) {
        final String operator = operatorToString(binNode.getOp());
        final String left = nodeToCalculation(context, binNode.getLeft());
        final String right =  nodeToCalculation(context, binNode.getRight());

        return "(" + left + " " + operator + " " + right + ")";
    }

    private String inNodeToCalculation(final ConversionContext context, final InNode inNode) {
        // The arg and at least one value are required. Values are literals rendered by
        // parseLiteral and joined by a comma and space; for example region IN ('East', 'West')
        // gives [Region] IN ('East', 'West'), with no outer parentheses.
        if (inNode.getArg() == null || inNode.getValues() == null || inNode.getValues().isEmpty()) {
            throw SemanticUdtfConversionException.queryConversionFailed(
                context.semanticUdtfJson(),
                "InNode must have arg and at least one value"
            );
        }
        final String left = nodeToCalculation(context, (Node) inNode.getArg());
        final String values = inNode.getValues().stream()
            .map(value -> parseLiteral(context, value))
            .collect(Collectors.joining(", "));

        return left + " IN (" + values + ")";
    }

    private String caseNodeToCalculation(final ConversionContext context, final CaseNode caseNode) {
        // Renders IF c1 THEN v1 ELSEIF c2 THEN v2 ... END, with branches in list order and ELSE
        // added only when a default exists. For example, two branches plus a default give IF ([A]
        // > 1) THEN 'hi' ELSEIF ([A] < 0) THEN 'neg' ELSE 'mid' END.
        if (caseNode.getIfs() == null || caseNode.getIfs().isEmpty()) {
            throw SemanticUdtfConversionException.queryConversionFailed(
                context.semanticUdtfJson(),
                "CaseNode must contain at least one branch"
            );
        }

        final StringBuilder expression = new StringBuilder();
        boolean isFirstBranch = true;

        for (final Node node : caseNode.getIfs()) {
            // The branch list is typed as Node, so each entry's type is checked here at run time.
            if (!(node instanceof CaseBranchNode)) {
                throw SemanticUdtfConversionException.queryConversionFailed(
                    context.semanticUdtfJson(),
                    "CaseNode branch must be a CaseBranchNode"
                );
            }
            final CaseBranchNode branch = (CaseBranchNode) node;

            expression.append(isFirstBranch ? "IF " : " ELSEIF ");
            expression.append(nodeToCalculation(context, branch.getCondition()));
            expression.append(" THEN ");
            expression.append(nodeToCalculation(context, branch.getThen()));

            isFirstBranch = false;
        }

        if (caseNode.getDefault() != null) {
            expression.append(" ELSE ");
            expression.append(nodeToCalculation(context, caseNode.getDefault()));
        }

        expression.append(" END");
        return expression.toString();
    }

    private String castNodeToCalculation(final ConversionContext context, final CastNode castNode) {
        // Only a DATE target keeps DATE; every other cast target renders as DATETIME.
        final String function = (castNode.getTo() == CastNode.ToEnum.DATE) ? "DATE" : "DATETIME";
        return function + "(" + nodeToCalculation(context, castNode.getArg()) + ")";
    }

    private String tryCastNodeToCalculation(final ConversionContext context, final TryCastNode tryCastNode) {
        // map the Waii cast target to the matching Tableau type function
        final String castTo = TRY_CAST_MAP.get(tryCastNode.getTo());
        // The target is looked up in TRY_CAST_MAP; for example TRY_CAST of [Amount] to DECIMAL
        // gives FLOAT([Amount]).
        return castTo + "(" + nodeToCalculation(context, tryCastNode.getArg()) + ")";
    }

    /**
     * These helpers only concatenate. Their arguments arrive already rendered and are inserted
     * without extra quoting; for example "'day'", "[X]" and DATETRUNC give DATETRUNC('day', [X]).
     */
    private String getOneArgumentFunctionCalculation(final String argument, final String functionName) {
        return functionName + "(" + argument + ")";
    }

    private String getTwoArgumentFunctionCalculation(
            final String argument1,
            final String argument2,
            final String functionName
    ) {
        return functionName + "(" + argument1 + ", " + argument2 + ")";
    }

    private String getThreeArgumentFunctionCalculation(
            final String argument1,
            final String argument2,
            final String argument3,
            final String functionName
    ) {
        return functionName + "(" + argument1 + ", " + argument2  + ", " + argument3 + ")";
    }

    /**
     * Lowercases a unit and drops the fiscal_ prefix so that calculation functions receive the
     * calendar unit; for example 'FISCAL_WEEK' becomes 'week'. EXTRACT also passes its rendered
     * first argument through here.
     */
    private String patchFiscalDate(String date) {
        date = date.toLowerCase();
        if (date.contains("fiscal_")) {
            return date.replace("fiscal_", "");
        }
        return date;
    }

    /**
     * Functions without arguments are handled before the argument list is touched. For all other
     * functions the first argument, and the second if present, are rendered up front, so an
     * argument that cannot be rendered fails the call even when the function ignores it.
     */
    private String callNodeToCalculation(final ConversionContext context, final CallNode call) {
        final CallFuncEnum func = call.getFunc();

        if (func == null) {
            throw SemanticUdtfConversionException.queryConversionFailed(
                context.semanticUdtfJson(),
                "CallNode missing function"
            );
        }

        // routine for handling functions without arguments
        switch (func) {
            // These functions ignore any arguments and render fixed expressions; CURRENTYEAR
            // renders as the year part of today.
            case CURRENT_DATE:
            case CURRENTDATE:
                return "TODAY()";
            case CURRENTTIMESTAMP:
            case CURRENT_TIMESTAMP:
                return "NOW()";
            case CURRENTYEAR:
                return "DATEPART('year', TODAY())";
            default:
                break;
        }

        // routine for handling all functions with at least one argument
        if (call.getArgs().isEmpty()) {
            // Every remaining function needs at least one argument, and an empty list is rejected
            // before argument1 is read.
            throw SemanticUdtfConversionException.queryConversionFailed(
                context.semanticUdtfJson(),
                "CallNode with no arguments"
            );
        }
        final String argument1 = nodeToCalculation(context, call.getArgs().get(0));

        // The second argument is rendered eagerly when present and wrapped in an Optional. Each
        // case that needs it calls orElseThrow with noArgSupplier, which raises the error only
        // when the argument is missing.
        final Optional<String> argument2 = Optional.ofNullable(
            call.getArgs().size() > 1
                ? nodeToCalculation(context, call.getArgs().get(1))
                : null
        );
        final Supplier<SemanticUdtfConversionException> noArgSupplier =
            () -> SemanticUdtfConversionException.queryConversionFailed(
                context.semanticUdtfJson(),
                "CallNode missing second argument"
            );

        switch (func) {
            ///////////////////////////////////////
            // Callnode functions (one arguments)
            ///////////////////////////////////////
            case SUM:
                return getOneArgumentFunctionCalculation(argument1, "SUM");
            case AVG:
                return getOneArgumentFunctionCalculation(argument1, "AVG");
            case MEDIAN:
                return getOneArgumentFunctionCalculation(argument1, "MEDIAN");
            // COUNT over a DistinctNode becomes COUNTD of the DistinctNode's first expression, so
            // COUNT(DISTINCT region) gives COUNTD([Region]). argument1, rendered as an empty
            // string for that node, is not used.
            case COUNT:
                // Handle COUNT(DISTINCT(X)) case
                if (call.getArgs().get(0) instanceof DistinctNode) {
                    final DistinctNode dn = ((DistinctNode) call.getArgs().get(0));
                    return getOneArgumentFunctionCalculation(
                        nodeToCalculation(context, dn.getExpressions().get(0)),
                        "COUNTD"
                    );
                }
                return getOneArgumentFunctionCalculation(argument1, "COUNT");
            case COUNTDISTINCT:
                return getOneArgumentFunctionCalculation(argument1, "COUNTD");
            case MIN:
                return getOneArgumentFunctionCalculation(argument1, "MIN");
            case MAX:
                return getOneArgumentFunctionCalculation(argument1, "MAX");
            case STDDEV:
                return getOneArgumentFunctionCalculation(argument1, "STDEV");
            case VAR:
                return getOneArgumentFunctionCalculation(argument1, "VAR");
            case ARRAYAGG:
                return getOneArgumentFunctionCalculation(argument1, "COLLECT");
            case YEAR:
                return getOneArgumentFunctionCalculation(argument1, "YEAR");
            case QUARTER:
                return getOneArgumentFunctionCalculation(argument1, "QUARTER");
            case MONTH:
                return getOneArgumentFunctionCalculation(argument1, "MONTH");
            case WEEK:
                return getOneArgumentFunctionCalculation(argument1, "WEEK");
            case DAY:
                return getOneArgumentFunctionCalculation(argument1, "DAY");
            case TRUNC_YEAR:
                // Fixed truncations put the quoted unit first and the value second; for example
                // TRUNC_MONTH of [Order Date] gives DATETRUNC('month', [Order Date]).
                return getTwoArgumentFunctionCalculation("'year'", argument1, "DATETRUNC");
            case TRUNC_QUARTER:
                return getTwoArgumentFunctionCalculation("'quarter'", argument1, "DATETRUNC");
            case TRUNC_MONTH:
                return getTwoArgumentFunctionCalculation("'month'", argument1, "DATETRUNC");
            case TRUNC_WEEK:
                return getTwoArgumentFunctionCalculation("'week'", argument1, "DATETRUNC");
            case TRUNC_DAY:
                return getTwoArgumentFunctionCalculation("'day'", argument1, "DATETRUNC");
            case USERAGG:
                return getOneArgumentFunctionCalculation(argument1, "AGG");

            ///////////////////////////////////////
            // Callnode functions (two arguments)
            ///////////////////////////////////////
            case TIMESTAMPTRUNC:
            case DATETRUNC:
            case DATE_TRUNC: {
                // Here the unit is quoted and normalized by patchFiscalDate, unlike
                // mapFuncToHBIFunction, which matches it raw, so FISCAL_YEAR is accepted as
                // 'year'. DATETRUNC arrives only through this branch, because mapFuncToHBIFunction
                // has no case for it.
                final String unit = patchFiscalDate(getUnits(context, call, true));
                return getTwoArgumentFunctionCalculation(
                    unit,
                    argument1,
                    "DATETRUNC"
                );
            }
            case DATEPART:
            case DATE_PART: {
                // Date parts use the same unit handling; for example unit fiscal_day gives
                // DATEPART('day', [Order Date]).
                final String dateUnit = patchFiscalDate(getUnits(context, call, true));
                return getTwoArgumentFunctionCalculation(
                    dateUnit,
                    argument1,
                    "DATEPART"
                );
            }
            ///////////////////////////////////////
            // Callnode functions (three arguments)
            ///////////////////////////////////////
            case DATEDIFF: {
                // Handle fiscal date parts appropriately
                final String dateDiffUnits = patchFiscalDate(getUnits(context, call, true));
                // The UDTF's second argument becomes the second DATEDIFF argument and its first
                // becomes the third. For example, arguments [A] and [B] with unit day give
                // DATEDIFF('day', [B], [A]), and a missing second argument throws.
                return getThreeArgumentFunctionCalculation(
                    dateDiffUnits,
                    argument2.orElseThrow(noArgSupplier),
                    argument1,
                    "DATEDIFF"
                );
            }
            case AGE: {
                // AGE has one argument and renders as DATEDIFF('year', argument, TODAY()).
                return getThreeArgumentFunctionCalculation("'year'", argument1, "TODAY()", "DATEDIFF");
            }
            case EXTRACT: {
                // The date part comes from the rendered first argument, lowercased with fiscal_
                // removed. For example, a string literal YEAR renders as 'YEAR', becomes 'year',
                // and gives DATEPART('year', [Order Date]).
                return getTwoArgumentFunctionCalculation(
                    patchFiscalDate(argument1),
                    argument2.orElseThrow(noArgSupplier),
                    "DATEPART"
                );
            }
            case CONTAINS:
                return getTwoArgumentFunctionCalculation(
                    argument1,
                    argument2.orElseThrow(noArgSupplier),
                    "CONTAINS"
                );
            case CONTAINS_IGNORE_CASE:
            case CONTAINSIGNORECASE: {
                // The case-insensitive variants wrap both sides in LOWER before the case-sensitive
                // test, giving CONTAINS(LOWER([Name]), LOWER('abc')). The ENDSWITH and STARTSWITH
                // variants below have the same shape.
                return getTwoArgumentFunctionCalculation(
                    getOneArgumentFunctionCalculation(argument1, "LOWER"),
                    getOneArgumentFunctionCalculation(argument2.orElseThrow(noArgSupplier), "LOWER"),
                    "CONTAINS"
                );
            }
            case DATE_ADD:
            case DATEADD: {
                // Handle fiscal date parts appropriately for DateAdd
                final String dateAddUnits = patchFiscalDate(getUnits(context, call, true));
                // Uses the same argument swap as DATEDIFF. For example, first argument [Order
                // Date], second argument 3 and unit month give DATEADD('month', 3, [Order Date]).
                return getThreeArgumentFunctionCalculation(
                    dateAddUnits,
                    argument2.orElseThrow(noArgSupplier),
                    argument1,
                    "DATEADD"
                );
            }
            case ENDS_WITH:
            case ENDSWITH:
                return getTwoArgumentFunctionCalculation(
                    argument1,
                    argument2.orElseThrow(noArgSupplier),
                    "ENDSWITH"
                );
            case ENDS_WITH_IGNORE_CASE:
            case ENDSWITHIGNORECASE: {
                return getTwoArgumentFunctionCalculation(
                    getOneArgumentFunctionCalculation(argument1, "LOWER"),
                    getOneArgumentFunctionCalculation(argument2.orElseThrow(noArgSupplier), "LOWER"),
                    "ENDSWITH"
                );
            }
            case EQUALSIGNORECASE:
            case EQUALS_IGNORE_CASE: {
                // Equality is written as an operator rather than a function, so it renders as a
                // parenthesized comparison of the two lowered sides.
                return "(" + getOneArgumentFunctionCalculation(argument1, "LOWER") + " = "
                            + getOneArgumentFunctionCalculation(argument2.orElseThrow(noArgSupplier), "LOWER") + ")";
            }
            case FLOOR:
                return getOneArgumentFunctionCalculation(argument1, "FLOOR");
            case IIF:
                // Exactly three arguments are required, counted on the raw list. The third is
                // rendered only here, for example IIF(([A] > 1), 'y', 'n').
                if (call.getArgs().size() != 3) {
                    throw SemanticUdtfConversionException.queryConversionFailed(
                        context.semanticUdtfJson(),
                        "IFF missing 3 arguments"
                    );
                }
                // Using the third argument here
                return getThreeArgumentFunctionCalculation(
                    argument1,
                    argument2.orElseThrow(noArgSupplier),
                    nodeToCalculation(context, call.getArgs().get(2)),
                    "IIF");
            case ISEMPTY:
            case IS_EMPTY: {
                // Compares the parenthesized argument with an empty double-quoted string literal.
                return "(" + argument1 + ") = \"\"";
            }
            case LOWER:
                return getOneArgumentFunctionCalculation(argument1, "LOWER");
            case LTRIM:
                return getOneArgumentFunctionCalculation(argument1, "LTRIM");
            case NULLIF: {
                // NULLIF(a, b) becomes IIF(a = b, null, a), with both texts inserted
                // unparenthesized; for example IIF([A] = 0, null, [A]).
                return getThreeArgumentFunctionCalculation(
                    argument1 + " = " + argument2.orElseThrow(noArgSupplier),
                    "null",
                    argument1,
                    "IIF"
                );
            }
            case REGEXPILIKE: {
                // The case-insensitive regex match lowercases both the subject and the pattern
                // before REGEXP_MATCH.
                return getTwoArgumentFunctionCalculation(
                    getOneArgumentFunctionCalculation(argument1, "LOWER"),
                    getOneArgumentFunctionCalculation(argument2.orElseThrow(noArgSupplier), "LOWER"),
                    "REGEXP_MATCH"
                );
            }
            case REGEXPLIKE: {
                return getTwoArgumentFunctionCalculation(
                    argument1,
                    argument2.orElseThrow(noArgSupplier),
                    "REGEXP_MATCH"
                );
            }
            case ROUND: {
                // Decimals come from the named extras when given as a literal, so 2 gives
                // ROUND([Price], 2). Otherwise ROUND takes the single argument.
                String decimals = getDecimals(context, call);
                if (decimals != null) {
                    return getTwoArgumentFunctionCalculation(
                        argument1,
                        decimals,
                        "ROUND"
                    );
                }
                return getOneArgumentFunctionCalculation(argument1, "ROUND");
            }
            case RTRIM:
                return getOneArgumentFunctionCalculation(argument1, "RTRIM");
            case UPPER:
                return getOneArgumentFunctionCalculation(argument1, "UPPER");
            case STARTS_WITH:
            case STARTSWITH:
                return getTwoArgumentFunctionCalculation(
                    argument1,
                    argument2.orElseThrow(noArgSupplier),
                    "STARTSWITH"
                );
            case STARTSWITHIGNORECASE:
            case STARTS_WITH_IGNORE_CASE: {
                return getTwoArgumentFunctionCalculation(
                    getOneArgumentFunctionCalculation(argument1, "LOWER"),
                    getOneArgumentFunctionCalculation(argument2.orElseThrow(noArgSupplier), "LOWER"),
                    "STARTSWITH"
                );
            }
            case STRTOTIME: {
                // With a format, the first argument must be a string literal. Its raw text is
                // placed between single quotes, without going through parseLiteral, so it never
                // becomes a date literal. Without a format, the already-rendered argument is
                // wrapped in DATE.
                final String format = getFormat(context, call);
                if (format != null
                    && call.getArgs().get(0) instanceof LiteralNode literalNode
                    && literalNode.getKind() == LiteralNode.KindEnum.STRING) {
                    return getTwoArgumentFunctionCalculation(
                        "'" + format + "'",
                        "'" + (String) literalNode.getLit() + "'",
                        "DATEPARSE"
                    );
                }
                // A format requires a string literal argument
                if (format != null) {
                    throw SemanticUdtfConversionException.queryConversionFailed(
                        context.semanticUdtfJson(),
                        "Failed to parse LiteralNode: " + call.getArgs().get(0).toString()
                    );
                }
                // Convert to Date by using the DATE function.
                return getOneArgumentFunctionCalculation(argument1, "DATE");
            }
            case TRIM:
                return getOneArgumentFunctionCalculation(argument1, "TRIM");
            case TODATE:
            case DATE:
                return getOneArgumentFunctionCalculation(argument1, "DATE");
            case ZN:
                return getOneArgumentFunctionCalculation(argument1, "ZN");
            case STDDEVP:
                return getOneArgumentFunctionCalculation(argument1, "STDEVP");
            case VARP:
                return getOneArgumentFunctionCalculation(argument1, "VARP");
            case ABS:
                return getOneArgumentFunctionCalculation(argument1, "ABS");
            case CEILING:
                return getOneArgumentFunctionCalculation(argument1, "CEILING");
            case SIGN:
                return getOneArgumentFunctionCalculation(argument1, "SIGN");
            case DATETIME:
                return getOneArgumentFunctionCalculation(argument1, "DATETIME");
        }

        // Any function without a case above ends here as unsupportedFunction; NONE is one example,
        // since only mapFuncToHBIFunction knows it.
        throw SemanticUdtfConversionException.unsupportedFunction(
            context.semanticUdtfJson(),
            func.toString()
        );
    }

    /**
     * Static lookup in OPERATOR_TO_STRING_MAP. Unlike the other helpers it throws
     * IllegalArgumentException, which convert wraps as a general translation failure.
     */
    private static String operatorToString(final BinaryOperator op)
            throws IllegalArgumentException {
        final String result = OPERATOR_TO_STRING_MAP.get(op);
        if (result == null) {
            throw new IllegalArgumentException("Unsupported operator: " + op);
        }
        return result;
    }

    /**
     * A missing extras object, a missing unit and a non-literal unit all raise the same
     * missing-units error. The literal is stringified as given, so case and the fiscal_ prefix
     * survive. addQuotes wraps it for calculation text, turning month into 'month'.
     */
    private String getUnits(final ConversionContext context, final CallNode call, boolean addQuotes) {
        if (call.getNamedExtras() == null) {
            throw SemanticUdtfConversionException.unsupportedFunction(
                context.semanticUdtfJson(),
                call.getFunc().toString() + " missing units"
            );
        }
        if (call.getNamedExtras().getUnit() == null) {
            throw SemanticUdtfConversionException.unsupportedFunction(
                context.semanticUdtfJson(),
                call.getFunc().toString() + " missing units"
            );
        }
        if (!(call.getNamedExtras().getUnit() instanceof LiteralNode)) {
            throw SemanticUdtfConversionException.unsupportedFunction(
                context.semanticUdtfJson(),
                call.getFunc().toString() + " missing units"
            );
        }
        String unit = call.getNamedExtras().getUnit().getLit().toString();
        return addQuotes ? "'" + unit + "'" : unit;
    }

    /**
     * Unlike getUnits, a missing or non-literal decimals extra is not an error; null makes ROUND
     * use its one-argument form.
     */
    private String getDecimals(final ConversionContext context, final CallNode call) {
        if (call.getNamedExtras() == null) {
            return null;
        }
        if (call.getNamedExtras().getDecimals() == null) {
            return null;
        }
        if (!(call.getNamedExtras().getDecimals() instanceof LiteralNode)) {
            return null;
        }
        return call.getNamedExtras().getDecimals().getLit().toString();
    }

    /**
     * Uses the same lenient lookup for the STRTOTIME format; null selects the DATE fallback.
     */
    private String getFormat(final ConversionContext context, final CallNode call) {
        if (call.getNamedExtras() == null) {
            return null;
        }
        if (call.getNamedExtras().getFormat() == null) {
            return null;
        }
        if (!(call.getNamedExtras().getFormat() instanceof LiteralNode)) {
            return null;
        }
        return call.getNamedExtras().getFormat().getLit().toString();
    }

    /**
     * Rendered as an inclusive range test with the argument text repeated, so x between 1 and 5
     * gives ([X] >= 1 AND [X] <= 5). The bounds can be any renderable node, not only literals.
     */
    private String betweenNodeToCalculation(final ConversionContext context, final BetweenNode bNode) {
        final String arg = nodeToCalculation(context, bNode.getArg());
        final String low = nodeToCalculation(context, bNode.getLow());
        final String high = nodeToCalculation(context, bNode.getHigh());

        // BETWEEN is a shorthand, just convert to >= <=
        return "(" + arg + " >= " + low + " AND " + arg + " <= " + high + ")";
    }

    /**
     * Parser for Waii date/datetime literals (ISO-8601).
     *
     * <p>Accepted inputs include:
     * <ul>
     *   <li>{@code yyyy-MM-dd}</li>
     *   <li>{@code yyyy-MM-dd HH:mm:ss}</li>
     *   <li>{@code yyyy-MM-dd HH:mm:ss.SSSSSS}</li>
     * </ul>
     *
     * <p>Output must be Tableau DQA canonical date literals:
     * <ul>
     *   <li>{@code #yyyy-MM-dd#}</li>
     *   <li>{@code #yyyy-MM-dd HH:mm:ss#}</li>
     *   <li>{@code #yyyy-MM-dd HH:mm:ss.SSSSSSSSS#}</li>
     * </ul>
     */
    private static final java.time.format.DateTimeFormatter WAII_DATE_PARSER = new java.time.format.DateTimeFormatterBuilder()
        .appendPattern("uuuu-MM-dd")
        .optionalStart()
            .appendLiteral('T')
            .appendPattern("HH:mm")
            .optionalStart()
                .appendPattern(":ss")
            .optionalEnd()
            .optionalStart()
                .appendFraction(java.time.temporal.ChronoField.NANO_OF_SECOND, 1, 9, true)
            .optionalEnd()
            .optionalStart()
                .appendLiteral('Z')
            .optionalEnd()
        .optionalEnd()
        .toFormatter()
        .withResolverStyle(java.time.format.ResolverStyle.STRICT);

    /**
     * Output patterns: a bare date uses the date pattern, a date-time with zero nanoseconds uses
     * the seconds pattern, and any other date-time prints nine fraction digits.
     */
    private static final java.time.format.DateTimeFormatter TABLEAU_DATE_FORMAT = java.time.format.DateTimeFormatter.ofPattern("uuuu-MM-dd");
    private static final java.time.format.DateTimeFormatter TABLEAU_DATE_TIME_FORMAT = java.time.format.DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");
    private static final java.time.format.DateTimeFormatter TABLEAU_DATE_TIME_FRACTION_FORMAT = java.time.format.DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss.SSSSSSSSS");

    // Returns null if the provided string does not look like a date/datetime value.
    private static String toTableauDateLiteral(final String value) {
        // Normalize common variant: "yyyy-MM-dd HH:mm:ss" -> "yyyy-MM-ddTHH:mm:ss"
        String normalized = value;
        // The parser requires T between date and time, so a space just after yyyy-MM-dd, at index
        // 10, is swapped for T. A space anywhere else is left in place and makes the parse fail.
        if (normalized.length() > 10 && normalized.charAt(10) == ' ') {
            normalized = normalized.substring(0, 10) + "T" + normalized.substring(11);
        }

        final java.time.temporal.TemporalAccessor parsed;
        try {
            // parseBest tries LocalDateTime first and falls back to LocalDate, so a bare date
            // yields LocalDate and any time part yields LocalDateTime. A trailing Z is matched as
            // a literal with no zone conversion. The strict resolver rejects impossible values
            // such as month 13; such strings then stay ordinary text.
            parsed = WAII_DATE_PARSER.parseBest(
                normalized,
                java.time.LocalDateTime::from,
                java.time.LocalDate::from
            );
        } catch (java.time.format.DateTimeParseException ignored) {
            return null;
        }

        if (parsed instanceof java.time.LocalDateTime dt) {
            // A time with zero nanoseconds prints with seconds, so 10:15 becomes 10:15:00, while a
            // .5 fraction prints as .500000000. Either way the result is wrapped in # marks.
            final java.time.format.DateTimeFormatter fmt = (dt.getNano() == 0)
                ? TABLEAU_DATE_TIME_FORMAT
                : TABLEAU_DATE_TIME_FRACTION_FORMAT;
            return "#" + fmt.format(dt) + "#";
        }
        // A bare date prints as #yyyy-MM-dd# using the date-only pattern.
        return "#" + TABLEAU_DATE_FORMAT.format(parsed) + "#";
    }

    /**
     * Parses a WAII {@link LiteralNode} into its equivalent Tableau quoted textual representation.
     *
     * @param context the conversion context
     * @param litNode the literal to convert
     * @return literal as a string
     * @throws SemanticUdtfConversionException if the literal cannot be converted
     */
    private String parseLiteral(
            final ConversionContext context,
            final LiteralNode litNode
    ) throws SemanticUdtfConversionException {
        String value = null;

        try {
            // Numeric literals are rebuilt through BigDecimal, so non-numeric text fails and the
            // scale is kept: lit 42 gives 42 and lit 3.50 gives 3.50. A null lit or an unparsable
            // number throws inside the try and becomes the generic error below.
            if (litNode.getKind() == LiteralNode.KindEnum.INT) {
                value = new BigDecimal(litNode.getLit().toString()).toString();
                return value;
            }
            if (litNode.getKind() == LiteralNode.KindEnum.DECIMAL) {
                value = new BigDecimal(litNode.getLit().toString()).toString();
                return value;
            }
            // A string that parses as a date becomes a date literal. Any other text is
            // single-quoted with embedded single quotes doubled, so it's gives 'it''s'. A Boolean
            // lit under STRING renders as true or false without quotes.
            if (litNode.getKind() == LiteralNode.KindEnum.STRING) {
                if (litNode.getLit() instanceof Boolean) {
                    value = litNode.getLit().toString();
                }
                if (litNode.getLit() instanceof String) {
                    final String dateLiteral = toTableauDateLiteral((String) litNode.getLit());
                    if (dateLiteral != null) {
                        return dateLiteral;
                    }
                    value = (String)litNode.getLit();
                    value = value.replace("'", "''");
                    value = "'" + value + "'";
                }
                return value;
            }
            // BOOL literals are emitted as their text, for example true.
            if (litNode.getKind() == LiteralNode.KindEnum.BOOL) {
                return litNode.getLit().toString();
            }
            // Any other kind is accepted only with a null lit, which renders as null. A non-null
            // lit throws here so that it reaches the shared error in the catch block.
            if (litNode.getLit() != null) {
                throw new Exception(); // Go to catch block for error
            }
            return "null";
        } catch (Exception e) {
            // Every failure above, including NumberFormatException from BigDecimal and
            // NullPointerException from a null lit, becomes one queryConversionFailed naming the
            // literal.
            throw SemanticUdtfConversionException.queryConversionFailed(
                context.semanticUdtfJson(),
                "Failed to parse LiteralNode: " + litNode.toString()
            );
        }
    }

    /**
     * A model string in the workbook-embedded form yields a workbookDatasourceId. Otherwise a
     * published-datasource LUID must parse from it. A missing model, or one matching neither form,
     * is reported as sdmFetchFailed.
     */
    private Datasource extractDatasource(final String semanticUdtfJson, final SemanticUDTF semanticUDTF) {
        if (semanticUDTF.getModel() == null) {
            throw SemanticUdtfConversionException.sdmFetchFailed(
                semanticUdtfJson,
                "Semantic UDTF missing model",
                null
            );
        }
        final String model = semanticUDTF.getModel();
        return SemanticModelApiNameParser.parseWorkbookEmbeddedTriple(model)
            .map(t -> new Datasource().workbookDatasourceId(t.workbookDatasourceId()))
            .orElseGet(() -> new Datasource()
                .datasourceLuid(SemanticModelApiNameParser.parsePublishedDatasourceLuid(model)
                    .orElseThrow(() -> SemanticUdtfConversionException.sdmFetchFailed(
                        semanticUdtfJson,
                        "Invalid datasource model: " + model,
                        null
                    ))));
    }

    /**
     * Entries are added from each data object's dimensions and measurements, then from calculated
     * dimensions, then from calculated measurements. Because HashMap.put replaces earlier entries,
     * a repeated apiName keeps the last externalId in that order. Any exception from the callback,
     * and a null SDM, is reported as sdmFetchFailed.
     */
    private Map<String, String> buildApiNameMapping(
            final String semanticUdtfJson,
            final IGetSDMForUdtfTranslation sdmCallback,
            final Datasource datasource
    ) {
        // Fetch the SDM for this datasource and map each field's apiName to its datasource field name
        final Map<String, String> apiNameToOriginalFieldNameMap = new HashMap<>();
        final SemanticModel sdm;
        try {
            sdm = sdmCallback.getSDM(datasource);
        } catch (Exception e) {
            throw SemanticUdtfConversionException.sdmFetchFailed(
                semanticUdtfJson,
                "Fetching SDM Failed",
                e
            );
        }
        if (sdm == null) {
            throw SemanticUdtfConversionException.sdmFetchFailed(
                semanticUdtfJson,
                "SDM callback returned null for datasource: " + datasource,
                null
            );
        }

        // Extract fields from semantic data objects (physical dimensions and measurements)
        if (sdm.getSemanticDataObjects() != null) {
            for (SemanticDataObject dataObject : sdm.getSemanticDataObjects()) {
                extractFieldMappingsFromDimensions(
                    semanticUdtfJson,
                    apiNameToOriginalFieldNameMap,
                    dataObject.getSemanticDimensions()
                );
                extractFieldMappingsFromMeasurements(
                    semanticUdtfJson,
                    apiNameToOriginalFieldNameMap,
                    dataObject.getSemanticMeasurements()
                );
            }
        }

        // Extract fields from calculated dimensions and measures (top-level lists in SemanticModel)
        extractFieldMappingsFromCalculations(
            semanticUdtfJson,
            apiNameToOriginalFieldNameMap,
            sdm.getSemanticCalculatedDimensions()
        );
        extractFieldMappingsFromCalculations(
            semanticUdtfJson,
            apiNameToOriginalFieldNameMap,
            sdm.getSemanticCalculatedMeasurements()
        );

        return apiNameToOriginalFieldNameMap;
    }

    /**
     * Both ids are required, and the checks are ordered so the message says which one is missing,
     * with the label included to locate the entry. Only a complete pair is stored, keyed by
     * apiName.
     */
    private void validateAndAddFieldMapping(
            final String semanticUdtfJson,
            final Map<String, String> apiNameToOriginalFieldNameMap,
            final String apiName,
            final String externalId,
            final String label,
            final String fieldType
    ) {
        if (apiName == null && externalId == null) {
            throw SemanticUdtfConversionException.sdmFetchFailed(
                semanticUdtfJson,
                "SDM " + fieldType + " has both null apiName and null externalId. Label: " + label +
                    ". This indicates a bug in SDM generation.",
                null
            );
        }
        if (apiName == null) {
            throw SemanticUdtfConversionException.sdmFetchFailed(
                semanticUdtfJson,
                "SDM " + fieldType + " has null apiName but non-null externalId: " + externalId +
                    ". Label: " + label + ". This indicates a bug in SDM generation - apiName is required.",
                null
            );
        }
        if (externalId == null) {
            throw SemanticUdtfConversionException.sdmFetchFailed(
                semanticUdtfJson,
                "SDM " + fieldType + " has null externalId for apiName: " + apiName +
                    ". Label: " + label + ". This indicates a bug in SDM generation - externalId is required for DQA translation.",
                null
            );
        }
        // Add field mapping: apiName -> externalId
        apiNameToOriginalFieldNameMap.put(apiName, externalId);
    }

    /**
     * Null lists are skipped without error. The three extract methods differ only in element type
     * and in the kind word used in error messages.
     */
    private void extractFieldMappingsFromDimensions(
            final String semanticUdtfJson,
            final Map<String, String> apiNameToOriginalFieldNameMap,
            final List<SemanticDimension> dimensions
    ) {
        if (dimensions != null) {
            for (SemanticDimension dimension : dimensions) {
                validateAndAddFieldMapping(
                    semanticUdtfJson,
                    apiNameToOriginalFieldNameMap,
                    dimension.getApiName(),
                    dimension.getExternalId(),
                    dimension.getLabel(),
                    "dimension"
                );
            }
        }
    }

    /**
     * Measurements follow the same rule, with measurement as the kind word.
     */
    private void extractFieldMappingsFromMeasurements(
            final String semanticUdtfJson,
            final Map<String, String> apiNameToOriginalFieldNameMap,
            final List<SemanticMeasurement> measurements
    ) {
        if (measurements != null) {
            for (SemanticMeasurement measurement : measurements) {
                validateAndAddFieldMapping(
                    semanticUdtfJson,
                    apiNameToOriginalFieldNameMap,
                    measurement.getApiName(),
                    measurement.getExternalId(),
                    measurement.getLabel(),
                    "measurement"
                );
            }
        }
    }

    /**
     * Calculated dimensions and calculated measurements share this method, and both are labelled
     * calculation in error messages.
     */
    private void extractFieldMappingsFromCalculations(
            final String semanticUdtfJson,
            final Map<String, String> apiNameToOriginalFieldNameMap,
            final List<SemanticCalculation> calculations
    ) {
        if (calculations != null) {
            for (SemanticCalculation calc : calculations) {
                validateAndAddFieldMapping(
                    semanticUdtfJson,
                    apiNameToOriginalFieldNameMap,
                    calc.getApiName(),
                    calc.getExternalId(),
                    calc.getLabel(),
                    "calculation"
                );
            }
        }
    }

    /**
     * Validates that all field apiNames referenced in the UDTF exist in the API name mapping.
     * Collects all referenced fields from dimensions, measures, and facts, then checks against the mapping.
     * Throws an exception if any fields are missing.
     *
     * @param context The conversion context containing the UDTF and mappings
     * @throws SemanticUdtfConversionException if any referenced fields are missing
     */
    private void validateUdtfFieldsExistInMapping(final ConversionContext context) {
        // Collect all field apiNames referenced in the UDTF
        final Set<String> referencedFields = new HashSet<>();

        // Collect from dimensions
        if (context.semanticUDTF().getDimensions() != null) {
            // Only dimensions, measures and facts are walked; the filter is not, so unknown
            // columns in a filter are caught later by getColumnName.
            for (Node dim : context.semanticUDTF().getDimensions()) {
                collectFieldNames(dim, referencedFields);
            }
        }

        // Collect from measures
        if (context.semanticUDTF().getMeasures() != null) {
            for (Node measure : context.semanticUDTF().getMeasures()) {
                collectFieldNames(measure, referencedFields);
            }
        }

        // Collect from facts
        if (context.semanticUDTF().getFacts() != null) {
            for (ColumnNode fact : context.semanticUDTF().getFacts()) {
                collectFieldNames(fact, referencedFields);
            }
        }

        // Find missing fields (in UDTF but not in mapping)
        final List<String> missingFields = referencedFields.stream()
            .filter(fieldName -> !context.apiNameToOriginalFieldNameMap().containsKey(fieldName))
            .sorted()
            .collect(Collectors.toList());

        // Names are sorted so the message is stable. For example, if a, b and c are referenced and
        // only b is mapped, the message ends with a, c.
        if (!missingFields.isEmpty()) {
            throw SemanticUdtfConversionException.queryConversionFailed(
                context.semanticUdtfJson(),
                "UDTF references fields not found in datasource metadata: " + String.join(", ", missingFields)
            );
        }
    }

    /**
     * Recursively collects column names referenced in a Node.
     * Traverses columns, call arguments, binary operations, parentheses and the args of
     * IN, BETWEEN and TRY_CAST nodes.
     *
     * @param node The node to traverse
     * @param fieldNames The set to collect field names into
     */
    private void collectFieldNames(final Node node, final Set<String> fieldNames) {
        // Null children are skipped here; rendering reports them later with its own error.
        if (node == null) {
            return;
        }

        // Handle ColumnNode - this is a field reference
        if (node instanceof ColumnNode col) {
            // A column with no name adds nothing here; getColumnName rejects it during rendering.
            if (col.getName() != null) {
                fieldNames.add(col.getName());
            }
            return;
        }

        // Handle CallNode - traverse arguments
        if (node instanceof CallNode call) {
            if (call.getArgs() != null) {
                call.getArgs().forEach(arg -> collectFieldNames(arg, fieldNames));
            }
            return;
        }

        // Handle BinaryOpNode - traverse left and right
        if (node instanceof BinaryOpNode bin) {
            collectFieldNames(bin.getLeft(), fieldNames);
            collectFieldNames(bin.getRight(), fieldNames);
            return;
        }

        // Handle ParenNode - traverse inner
        if (node instanceof ParenNode paren) {
            collectFieldNames(paren.getArg(), fieldNames);
            return;
        }

        // Handle InNode - traverse the arg
        if (node instanceof InNode in) {
            // Only the IN argument is walked, because the values are literals.
            collectFieldNames((Node) in.getArg(), fieldNames);
            return;
        }

        // Handle BetweenNode - traverse the arg
        if (node instanceof BetweenNode between) {
            // BETWEEN bounds are not walked, so a column used as a bound is checked only when
            // rendered.
            collectFieldNames(between.getArg(), fieldNames);
            return;
        }

        // Handle TryCastNode - traverse the arg
        if (node instanceof TryCastNode cast) {
            collectFieldNames(cast.getArg(), fieldNames);
            return;
        }

        // Other node types are not traversed
    }
}
