package com.elverel.microservices.headlessbi.waii.conversion;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elverel.ServerContext;
import com.elverel.microservice.headlessbi.v1.model.QueryRequest;
import com.renrevia.semanticmodel.api.v1.model.SemanticCalculation;
import com.renrevia.semanticmodel.api.v1.model.SemanticDataObject;
import com.renrevia.semanticmodel.api.v1.model.SemanticDimension;
import com.renrevia.semanticmodel.api.v1.model.SemanticMeasurement;
import com.renrevia.semanticmodel.api.v1.model.SemanticModel;

/**
 * Builders of Semantic View UDTF requests and the test SDM; conversions go through the started program's converter.
 */
final class Udtf {

    /**
     * Fixed model id placed in the "model" field of every request these builders produce.
     */
    static final String LUID = "3f1c2a6e-1111-2222-3333-444455556666";

    private Udtf() {
    }

    /** The SDM of the tests: dimensions region, order_date, customer; measurements sales, qty; calculation profit_ratio. */
    static SemanticModel sdm() {
        return new SemanticModel()
            .addSemanticDataObjectsItem(new SemanticDataObject()
                .addSemanticDimensionsItem(new SemanticDimension().apiName("region").externalId("Region"))
                .addSemanticDimensionsItem(new SemanticDimension().apiName("order_date").externalId("Order Date"))
                .addSemanticDimensionsItem(new SemanticDimension().apiName("customer").externalId("Customer Name"))
                .addSemanticMeasurementsItem(new SemanticMeasurement().apiName("sales").externalId("Sales"))
                .addSemanticMeasurementsItem(new SemanticMeasurement().apiName("qty").externalId("Quantity")))
            .addSemanticCalculatedMeasurementsItem(new SemanticCalculation().apiName("profit_ratio").externalId("Profit Ratio"));
    }

    static QueryRequest convert(String json) {
        // The default callback ignores its data-source argument and always answers with the test
        // SDM.
        return convert(json, ds -> sdm());
    }

    static QueryRequest convert(String json, IGetSDMForUdtfTranslation callback) {
        // The converter is taken from the running context, so the program must be started before
        // any conversion.
        return ServerContext.bean(SemanticUdtfToHBIQueryConverter.class).convert(json, callback);
    }

    static SemanticUdtfConversionException fail(String json) {
        return fail(json, ds -> sdm());
    }

    static SemanticUdtfConversionException fail(String json, IGetSDMForUdtfTranslation callback) {
        // Fails the test if conversion succeeds or throws another type; the returned exception
        // lets callers check its message.
        return assertThrows(SemanticUdtfConversionException.class, () -> convert(json, callback));
    }

    /** JSON from a template written with ' for ", then formatted with the arguments (inserted as they are). */
    static String q(String template, Object... args) {
        // Only the template has ' turned into ", so arguments keep their own quotes and
        // apostrophes. Arguments are not JSON-escaped, and a literal % in a template must be
        // written %%.
        return String.format(template.replace('\'', '"'), args);
    }

    static String request(String dimensions, String measures) {
        return q("{'model':'%s','dimensions':[%s],'measures':[%s]}", LUID, dimensions, measures);
    }

    /** A request over region with the given filter node. */
    static String filtered(String filter) {
        // This request has no "measures" key at all, only the region dimension and the filter.
        return q("{'model':'%s','dimensions':[%s],'filter':%s}", LUID, col("region"), filter);
    }

    /** The calculation that the given node becomes, read from the single filter it gives. */
    static String calc(String node) {
        // Assumes the conversion yields at least one filter; with none, get(0) throws
        // IndexOutOfBoundsException.
        return convert(filtered(node)).getQuery().getFilters().get(0).getField().getCalculation();
    }

    static String col(String name) {
        return q("{'type':'Column','name':'%s'}", name);
    }

    static String col(String name, String alias) {
        return q("{'type':'Column','name':'%s','alias':'%s'}", name, alias);
    }

    /** A literal without "type", as clients may send it. */
    static String lit(String kind, String litJson) {
        // litJson goes in raw: lit("INT", "3") gives {"kind":"INT","lit":3}.
        return q("{'kind':'%s','lit':%s}", kind, litJson);
    }

    static String str(String s) {
        // s is wrapped in quotes but not escaped, so a " or \ in it yields broken JSON.
        return lit("STRING", "\"" + s + "\"");
    }

    static String num(int n) {
        // Unlike lit, this literal carries an explicit "type".
        return q("{'type':'Literal','kind':'INT','lit':%d}", n);
    }

    static String call(String func, String... args) {
        // Args are joined with commas; no args gives "args":[].
        return q("{'type':'Call','func':'%s','args':[%s]}", func, String.join(",", args));
    }

    static String aliased(String func, String alias, String... args) {
        return q("{'type':'Call','func':'%s','alias':'%s','args':[%s]}", func, alias, String.join(",", args));
    }

    /** A call with named_extras holding one string literal (unit, decimals or format). */
    static String extra(String func, String name, String value, String... args) {
        // The value is wrapped by str, e.g. {"unit":{"kind":"STRING","lit":"day"}}.
        return q("{'type':'Call','func':'%s','named_extras':{'%s':%s},'args':[%s]}", func, name, str(value), String.join(",", args));
    }

    static String bin(String op, String left, String right) {
        return q("{'type':'BinaryOp','op':'%s','left':%s,'right':%s}", op, left, right);
    }

    static String unary(String op, String arg) {
        return q("{'type':'UnaryOp','op':'%s','arg':%s}", op, arg);
    }

    /**
     * For node types whose only field besides "type" is "arg".
     */
    static String node(String type, String arg) {
        return q("{'type':'%s','arg':%s}", type, arg);
    }
}
