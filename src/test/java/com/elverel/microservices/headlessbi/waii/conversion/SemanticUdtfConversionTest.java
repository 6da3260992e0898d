/*
 * Runs Semantic View UDTF JSON through the converter bean via the Udtf builders, then checks
 * either the whole QueryRequest it builds or the kind and message of the
 * SemanticUdtfConversionException it throws. Column names in requests are SDM apiNames, and the
 * expected queries carry the matching externalIds from sdm() as field captions and inside
 * calculations as [externalId]. Failures are covered for unreadable JSON, schema violations,
 * deserialization, the model string, the SDM callback, and field and filter conversion. Filters
 * are expected as set filters on calculations, one per AND conjunct.
 */
package com.elverel.microservices.headlessbi.waii.conversion;

import static com.elverel.microservices.headlessbi.waii.conversion.Udtf.LUID;
import static com.elverel.microservices.headlessbi.waii.conversion.Udtf.aliased;
import static com.elverel.microservices.headlessbi.waii.conversion.Udtf.bin;
import static com.elverel.microservices.headlessbi.waii.conversion.Udtf.call;
import static com.elverel.microservices.headlessbi.waii.conversion.Udtf.col;
import static com.elverel.microservices.headlessbi.waii.conversion.Udtf.convert;
import static com.elverel.microservices.headlessbi.waii.conversion.Udtf.extra;
import static com.elverel.microservices.headlessbi.waii.conversion.Udtf.fail;
import static com.elverel.microservices.headlessbi.waii.conversion.Udtf.filtered;
import static com.elverel.microservices.headlessbi.waii.conversion.Udtf.node;
import static com.elverel.microservices.headlessbi.waii.conversion.Udtf.num;
import static com.elverel.microservices.headlessbi.waii.conversion.Udtf.q;
import static com.elverel.microservices.headlessbi.waii.conversion.Udtf.request;
import static com.elverel.microservices.headlessbi.waii.conversion.Udtf.sdm;
import static com.elverel.microservices.headlessbi.waii.conversion.Udtf.str;
import static com.elverel.microservices.headlessbi.waii.conversion.Udtf.unary;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.microservice.headlessbi.v1.model.Datasource;
import com.elverel.microservice.headlessbi.v1.model.Field;
import com.elverel.microservice.headlessbi.v1.model.Filter;
import com.elverel.microservice.headlessbi.v1.model.FilterField;
import com.elverel.microservice.headlessbi.v1.model.Function;
import com.elverel.microservice.headlessbi.v1.model.Query;
import com.elverel.microservice.headlessbi.v1.model.QueryDatasourceOptions;
import com.elverel.microservice.headlessbi.v1.model.QueryRequest;
import com.elverel.microservice.headlessbi.v1.model.SetFilter;
import com.elverel.microservices.headlessbi.waii.conversion.SemanticUdtfConversionException.FailureKind;
import com.renrevia.semanticmodel.api.v1.model.SemanticDimension;
import com.renrevia.semanticmodel.api.v1.model.SemanticModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.openapi4j.core.validation.ValidationResults.ValidationItem;

/**
 * The conversion of Semantic View UDTF requests into Headless-BI queries: the request, the SDM, the query frame,
 * the fields and the filters.
 */
class SemanticUdtfConversionTest {

    /**
     * Checks the exact message text as well as the kind, so rewording a converter message breaks
     * every test that uses this helper.
     */
    private static void assertFailure(SemanticUdtfConversionException e, FailureKind kind, String message) {
        assertEquals(kind, e.getFailureKind());
        assertEquals(message, e.getMessage());
    }

    /**
     * For requests expected to fail schema validation; it returns each validation item's text, so
     * callers can look for one message among several.
     */
    private static List<String> schemaMessages(String json) {
        SemanticUdtfConversionException e = fail(json);
        assertEquals(FailureKind.SCHEMA_VALIDATION_FAILED, e.getFailureKind());
        // Schema failures carry no message of their own; the details are only in the validation
        // results read below.
        assertNull(e.getMessage());
        assertEquals(json, e.getSemanticUdtfJson());
        // orElseThrow fails the test outright if a schema failure arrives without validation
        // results.
        return e.getValidationResults().orElseThrow().items().stream().map(ValidationItem::message).collect(Collectors.toList());
    }

    @Test
    void convertsRequestIntoQuery() {
        // The filter's right side is a literal with kind and lit but no type, which is still
        // accepted and rendered as the bare number 100.
        String json = "{\"model\":\"" + LUID + "\",\"dimensions\":[{\"type\":\"Column\",\"name\":\"region\"}],"
            + "\"measures\":[{\"type\":\"Call\",\"func\":\"SUM\",\"args\":[{\"type\":\"Column\",\"name\":\"sales\"}],\"alias\":\"total\"}],"
            + "\"filter\":{\"type\":\"BinaryOp\",\"op\":\"GT\",\"left\":{\"type\":\"Column\",\"name\":\"sales\"},\"right\":{\"kind\":\"INT\",\"lit\":100}}}";

        // region and SUM(sales) become the captions Region and Sales, and the call's alias becomes
        // fieldAlias; the whole filter becomes one set filter on a calculation, selected by the
        // single value true.
        QueryRequest expected = new QueryRequest()
            .datasource(new Datasource().datasourceLuid(LUID))
            .query(new Query()
                .fields(List.of(new Field().fieldCaption("Region"),
                                new Field().fieldCaption("Sales").fieldAlias("total").function(Function.SUM)))
                .filters(List.of(new SetFilter(List.of(true), new FilterField().calculation("([Sales] > 100)"),
                                               Filter.FilterTypeEnum.SET))))
            .options(new QueryDatasourceOptions().interpretFieldCaptionsAsFieldNames(true));
        // Whole models are compared by equals, so any extra field or option the converter sets
        // makes this fail.
        assertEquals(expected, convert(json));

        // A dimension name absent from the SDM fails at query conversion, and the unknown name
        // follows the colon in the message.
        SemanticUdtfConversionException e = fail(request(col("nope"), ""));
        assertFailure(e, FailureKind.QUERY_CONVERSION_FAILED,
                      "QueryConversionFailed: UDTF references fields not found in datasource metadata: nope");
    }

    @Test
    void reportsInputAndSdmErrors() {
        // For text that is not JSON, the parser's IOException is kept as the cause and the raw
        // input stays on the exception.
        SemanticUdtfConversionException e = fail("not json");
        assertEquals(FailureKind.INVALID_JSON, e.getFailureKind());
        assertTrue(e.getMessage().startsWith("Invalid JSON: "), e.getMessage());
        assertInstanceOf(java.io.IOException.class, e.getCause());
        assertEquals("not json", e.getSemanticUdtfJson());
        // An empty string is INVALID_JSON too, but with a fixed message and no parser text.
        assertFailure(fail(""), FailureKind.INVALID_JSON, "Invalid JSON: Missing Semantic UDTF Node");

        // Three schema violations follow: a node without type, a request without model, and an
        // unknown function; FOO also has no alias, yet the schema rejects it before any alias rule
        // is checked.
        assertTrue(schemaMessages(request(q("{'name':'region'}"), "")).contains("Property name in content 'type' is not set."));
        assertTrue(schemaMessages(q("{'dimensions':[%s]}", col("region"))).contains("Field 'model' is required."));
        assertTrue(schemaMessages(request("", call("FOO", col("sales")))).contains("Value 'FOO' is not defined in the schema."));

        // A Call inside facts passes the schema but fails deserialization, which is reported as
        // INVALID_JSON rather than as a schema failure.
        e = fail(q("{'model':'%s','facts':[%s]}", LUID, call("SUM", col("sales"))));
        assertEquals(FailureKind.INVALID_JSON, e.getFailureKind());
        assertTrue(e.getMessage().startsWith("Failed to deserialize SemanticUDTF: "), e.getMessage());

        // A model of only spaces gets past the schema and fails as SDM_FETCH_FAILED; the message
        // echoes the untrimmed value.
        assertFailure(fail(q("{'model':'  ','dimensions':[%s]}", col("region"))),
                      FailureKind.SDM_FETCH_FAILED, "Invalid datasource model:   ");

        // An exception thrown by the callback is kept unchanged as the cause, under a fixed
        // message.
        IllegalStateException down = new IllegalStateException("down");
        e = fail(request(col("region"), ""), ds -> { throw down; });
        assertFailure(e, FailureKind.SDM_FETCH_FAILED, "Fetching SDM Failed");
        assertSame(down, e.getCause());

        // A null SDM is refused, and the message names the datasource that was asked for, here the
        // LUID datasource built from the model.
        e = fail(request(col("region"), ""), ds -> null);
        assertFailure(e, FailureKind.SDM_FETCH_FAILED, "SDM callback returned null for datasource: " + new Datasource().datasourceLuid(LUID));

        // A dimension without externalId fails the fetch even though the request never uses it
        // (city), so the SDM is checked beyond the fields a request references.
        SemanticModel noExternalId = sdm();
        noExternalId.getSemanticDataObjects().get(0).addSemanticDimensionsItem(new SemanticDimension().apiName("city"));
        e = fail(request(col("region"), ""), ds -> noExternalId);
        assertEquals(FailureKind.SDM_FETCH_FAILED, e.getFailureKind());
        assertTrue(e.getMessage().startsWith("SDM dimension has null externalId for apiName: city"), e.getMessage());
    }

    @Test
    void framesQueryOnDatasource() {
        // Captures the Datasource handed to the callback, so the test can show it is the very
        // object the query carries.
        AtomicReference<Datasource> seen = new AtomicReference<>();
        // The spaces around the LUID are trimmed before the datasource is built.
        QueryRequest published = convert(q("{'model':' %s ','dimensions':[%s]}", LUID, col("region")),
                                         ds -> { seen.set(ds); return sdm(); });
        assertEquals(new Datasource().datasourceLuid(LUID), published.getDatasource());
        assertSame(seen.get(), published.getDatasource());

        // A model starting with site_wb_ is framed as a workbook datasource: "
        // site_wb_sqlproxy.0ab_c " is trimmed, loses that prefix, and gives workbookDatasourceId
        // sqlproxy.0ab_c.
        QueryRequest embedded = convert(q("{'model':' site_wb_sqlproxy.0ab_c ','dimensions':[%s]}", col("region")));
        assertEquals(new Datasource().workbookDatasourceId("sqlproxy.0ab_c"), embedded.getDatasource());

        // Facts become plain fields with no function, in request order, and the options gain
        // disaggregate.
        QueryRequest facts = convert(q("{'model':'%s','facts':[%s,%s]}", LUID, col("sales"), col("region")));
        assertEquals(List.of(new Field().fieldCaption("Sales"), new Field().fieldCaption("Region")), facts.getQuery().getFields());
        assertEquals(new QueryDatasourceOptions().interpretFieldCaptionsAsFieldNames(true).disaggregate(true), facts.getOptions());

        // Facts cannot be mixed with dimensions or measures, and a request with none of the three
        // fails as well.
        assertFailure(fail(q("{'model':'%s','facts':[%s],'dimensions':[%s]}", LUID, col("sales"), col("region"))),
                      FailureKind.QUERY_CONVERSION_FAILED, "QueryConversionFailed: Facts cannot be used with Dimension or Measures");
        assertFailure(fail(q("{'model':'%s'}", LUID)),
                      FailureKind.QUERY_CONVERSION_FAILED, "QueryConversionFailed: No Dimensions, Measures or Facts supplied");

        // Dimensions come before measures in the field list, each group in request order:
        // customer, region, qty, sales.
        QueryRequest ordered = convert(request(col("customer") + "," + col("region"), col("qty") + "," + col("sales")));
        assertEquals(List.of("Customer Name", "Region", "Quantity", "Sales"),
                     ordered.getQuery().getFields().stream().map(Field::getFieldCaption).collect(Collectors.toList()));
    }

    @Test
    void mapsEachKindOfField() {
        // A column alias becomes fieldAlias, and the calculated measurement profit_ratio maps by
        // its externalId like a plain column.
        assertEquals(List.of(new Field().fieldCaption("Region").fieldAlias("R"), new Field().fieldCaption("Profit Ratio")),
                     convert(request(col("region", "R"), col("profit_ratio"))).getQuery().getFields());

        // Calls on a column whose function maps to a Headless-BI function
        List<String> measures = new ArrayList<>();
        List<Field> expected = new ArrayList<>();
        // Each entry is a UDTF function, or NAME:FUNCTION where the Headless-BI name differs:
        // COUNTDISTINCT:COUNTD sends COUNTDISTINCT and expects COUNTD, while SUM is used for both
        // sides.
        for (String f : new String[] {"SUM", "AVG", "MEDIAN", "COUNT", "MIN", "MAX", "VAR", "YEAR", "QUARTER", "MONTH", "WEEK", "DAY",
                                      "TRUNC_YEAR", "TRUNC_QUARTER", "TRUNC_MONTH", "TRUNC_WEEK", "TRUNC_DAY",
                                      "COUNTDISTINCT:COUNTD", "STDDEV:STDEV", "ARRAYAGG:COLLECT", "USERAGG:AGG", "NONE:NONE"}) {
            String[] names = f.split(":");
            measures.add(aliased(names[0], "a", col("sales")));
            // names.length - 1 picks the only name when there is no colon, and the second one
            // otherwise.
            expected.add(new Field().fieldCaption("Sales").fieldAlias("a").function(Function.fromValue(names[names.length - 1])));
        }
        String[] units = {"year", "quarter", "month", "week", "day"};
        for (int i = 0; i < units.length; i++) {
            // Even indexes get a fiscal_ prefix, giving fiscal_year, quarter, fiscal_month, week
            // and fiscal_day; the prefix never changes the expected function.
            String unit = (i % 2 == 0 ? "fiscal_" : "") + units[i];
            // The first three units use DATE_TRUNC and DATE_PART, and the last two use
            // TIMESTAMPTRUNC and DATEPART. The alias is on the column, not the call, and that
            // still meets the alias rule.
            measures.add(extra(i < 3 ? "DATE_TRUNC" : "TIMESTAMPTRUNC", "unit", unit, col("order_date", "a")));
            // A truncation maps to TRUNC_ plus the upper-cased unit, so week gives TRUNC_WEEK.
            expected.add(new Field().fieldCaption("Order Date").fieldAlias("a").function(Function.fromValue("TRUNC_" + units[i].toUpperCase())));
            measures.add(extra(i < 3 ? "DATE_PART" : "DATEPART", "unit", unit, col("order_date", "a")));
            // A date part maps to the bare upper-cased unit, so week gives WEEK.
            expected.add(new Field().fieldCaption("Order Date").fieldAlias("a").function(Function.fromValue(units[i].toUpperCase())));
        }
        // Every one of these fields shares alias a; the repeats are accepted and kept in request
        // order.
        assertEquals(expected, convert(request("", String.join(",", measures))).getQuery().getFields());

        // Date functions need a unit in named_extras; a missing unit and an unknown one (hour)
        // both fail as UNSUPPORTED_FUNCTION.
        assertFailure(fail(request("", aliased("DATE_TRUNC", "a", col("order_date")))),
                      FailureKind.UNSUPPORTED_FUNCTION, "Function not supported: DATE_TRUNC missing units");
        assertFailure(fail(request("", extra("DATE_TRUNC", "unit", "hour", col("order_date", "a")))),
                      FailureKind.UNSUPPORTED_FUNCTION, "Function not supported: DATE_TRUNC bad units hour");
        // A mapped call needs an alias, on itself or on its column, and at least one argument.
        assertFailure(fail(request("", call("SUM", col("sales")))),
                      FailureKind.QUERY_CONVERSION_FAILED, "QueryConversionFailed: CallNode or it's Column must have an alias");
        assertFailure(fail(request("", aliased("SUM", "a"))),
                      FailureKind.QUERY_CONVERSION_FAILED, "QueryConversionFailed: CallNode must have at least one argument");
        // COUNT over a Star node is refused rather than mapped; only the start of its message is
        // fixed.
        SemanticUdtfConversionException e = fail(request("", aliased("COUNT", "n", q("{'type':'Star'}"))));
        assertTrue(e.getMessage().startsWith("QueryConversionFailed: CallNode with COUNT(*) is not supported"), e.getMessage());

        // A call without a function mapping, and any other node, become calculations
        String other = q("{'type':'BinaryOp','op':'MUL','left':%s,'right':%s,'alias':'x'}", col("sales"), col("qty"));
        // UPPER has no mapping, so it becomes a calculation whose caption is its alias, with no
        // fieldAlias. The aliased BinaryOp gets x as both caption and fieldAlias.
        assertEquals(List.of(new Field().fieldCaption("u").calculation("UPPER([Customer Name])"),
                             new Field().fieldCaption("x").fieldAlias("x").calculation("([Sales] * [Quantity])")),
                     convert(request(aliased("UPPER", "u", col("customer")), other)).getQuery().getFields());
    }

    @Test
    void splitsFilterOnAnd() {
        String a = bin("GT", col("sales"), num(100));
        String b = bin("EQ", col("region"), str("East"));
        String c = node("IsNull", col("customer"));
        // Nested ANDs are flattened into one filter per conjunct, in left-to-right order a, b, c,
        // even through Paren nodes.
        List<Filter> filters = convert(filtered(node("Paren", bin("AND", a, node("Paren", bin("AND", b, c)))))).getQuery().getFilters();
        List<Filter> expected = new ArrayList<>();
        // The string literal East, sent without type, is quoted as 'East', and IsNull becomes
        // ISNULL(...).
        for (String calc : new String[] {"([Sales] > 100)", "([Region] = 'East')", "ISNULL([Customer Name])"}) {
            expected.add(new SetFilter(List.of(true), new FilterField().calculation(calc), Filter.FilterTypeEnum.SET));
        }
        assertEquals(expected, filters);

        // OR and NOT are not split: each stays a single parenthesised filter.
        assertEquals(List.of("(([Sales] > 100) OR ([Region] = 'East'))"), calcs(filtered(bin("OR", a, b))));
        assertEquals(List.of("(NOT ISNULL([Region]))"), calcs(filtered(unary("NOT", node("IsNull", col("region"))))));

        // An unknown field in a filter gets a different message from an unknown field in the field
        // list.
        assertFailure(fail(filtered(bin("EQ", col("nope"), num(1)))), FailureKind.QUERY_CONVERSION_FAILED,
                      "QueryConversionFailed: Unknown field apiName: nope. Field not found in datasource metadata.");
    }

    /**
     * Gives one calculation string per filter, in filter order.
     */
    private static List<String> calcs(String json) {
        return convert(json).getQuery().getFilters().stream().map(f -> f.getField().getCalculation()).collect(Collectors.toList());
    }
}
