/*
 * Checks the calculation text that nodes and function calls built with Udtf convert to; calc
 * converts one node. assertCalcs turns each expected row into its own check under assertAll, so
 * every wrong row is reported, not only the first. assertFails expects the filtered node to fail
 * with a given failure kind and message. The rows cover operators, Between, In, Case, casts,
 * literals, functions mapped by name, by alias or by rewriting, and the failing inputs.
 */
package com.elverel.microservices.headlessbi.waii.conversion;

import static com.elverel.microservices.headlessbi.waii.conversion.Udtf.bin;
import static com.elverel.microservices.headlessbi.waii.conversion.Udtf.calc;
import static com.elverel.microservices.headlessbi.waii.conversion.Udtf.call;
import static com.elverel.microservices.headlessbi.waii.conversion.Udtf.col;
import static com.elverel.microservices.headlessbi.waii.conversion.Udtf.extra;
import static com.elverel.microservices.headlessbi.waii.conversion.Udtf.fail;
import static com.elverel.microservices.headlessbi.waii.conversion.Udtf.filtered;
import static com.elverel.microservices.headlessbi.waii.conversion.Udtf.lit;
import static com.elverel.microservices.headlessbi.waii.conversion.Udtf.node;
import static com.elverel.microservices.headlessbi.waii.conversion.Udtf.num;
import static com.elverel.microservices.headlessbi.waii.conversion.Udtf.q;
import static com.elverel.microservices.headlessbi.waii.conversion.Udtf.str;
import static com.elverel.microservices.headlessbi.waii.conversion.Udtf.unary;
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elverel.microservices.headlessbi.waii.conversion.SemanticUdtfConversionException.FailureKind;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The calculations that UDTF nodes and functions become (read from the filter they are given as).
 */
class SemanticUdtfCalculationTest {

    /**
     * These columns convert to captions such as [Sales], [Quantity], [Order Date] and [Customer
     * Name].
     */
    private static final String SALES = col("sales");
    private static final String QTY = col("qty");
    private static final String DATE = col("order_date");
    private static final String CUSTOMER = col("customer");

    private static void assertCalcs(Map<String, String> rows) {
        List<Executable> checks = new ArrayList<>();
        // The node text serves as the message, so a failure names the input that produced it.
        rows.forEach((node, expected) -> checks.add(() -> assertEquals(expected, calc(node), node)));
        assertAll(checks);
    }

    /**
     * Both the failure kind and the full message, prefix included, must match.
     */
    private static void assertFails(FailureKind kind, String message, String node) {
        SemanticUdtfConversionException e = fail(filtered(node));
        assertEquals(kind, e.getFailureKind(), node);
        assertEquals(message, e.getMessage(), node);
    }

    private static String cast(String type, String to) {
        // Builds a node of the given cast type and target, always over the order date column.
        return q("{'type':'%s','to':'%s','arg':%s}", type, to, DATE);
    }

    private static String branch(String condition, String then) {
        return q("{'type':'CaseBranch','condition':%s,'then':%s}", condition, then);
    }

    @Test
    void convertsNodes() {
        Map<String, String> rows = new LinkedHashMap<>();
        // Every unary and binary result here is enclosed in parentheses.
        rows.put(unary("NOT", node("Paren", col("region"))), "(NOT ([Region]))");
        rows.put(unary("NEG", SALES), "(- [Sales])");
        // Each pair maps an operator name to its symbol; for example NE gives ([Sales] <>
        // [Quantity]).
        String[][] ops = {{"LT", "<"}, {"LTE", "<="}, {"GT", ">"}, {"GTE", ">="}, {"EQ", "="}, {"NE", "<>"}, {"OR", "OR"},
                          {"ADD", "+"}, {"SUB", "-"}, {"MUL", "*"}, {"DIV", "/"}, {"MOD", "%"}};
        for (String[] op : ops) {
            rows.put(bin(op[0], SALES, QTY), "([Sales] " + op[1] + " [Quantity])");
        }
        rows.put(unary("NOT", bin("AND", SALES, QTY)), "(NOT ([Sales] AND [Quantity]))");
        // Between expands to two comparisons joined by AND and repeats the argument: 1 and 5 give
        // ([Sales] >= 1 AND [Sales] <= 5).
        rows.put(q("{'type':'Between','arg':%s,'low':%s,'high':%s}", SALES, num(1), num(5)), "([Sales] >= 1 AND [Sales] <= 5)");
        rows.put(q("{'type':'In','arg':%s,'values':[%s,%s]}", col("region"), str("East"), str("West")), "[Region] IN ('East', 'West')");
        // The branches become IF and ELSEIF in their order, and the default becomes ELSE.
        rows.put(q("{'type':'Case','ifs':[%s,%s],'default':%s}", branch(bin("GT", SALES, num(1)), str("big")),
                   branch(bin("GT", SALES, num(0)), str("small")), str("none")),
                 "IF ([Sales] > 1) THEN 'big' ELSEIF ([Sales] > 0) THEN 'small' ELSE 'none' END");
        rows.put(cast("Cast", "DATE"), "DATE([Order Date])");
        rows.put(cast("Cast", "DATETIME"), "DATETIME([Order Date])");
        // TIMESTAMP maps to DATETIME for Cast as well as for TryCast.
        rows.put(cast("Cast", "TIMESTAMP"), "DATETIME([Order Date])");
        // The aliases fold together: INTEGER gives INT, DECIMAL and DOUBLE give FLOAT, and STRING
        // and TEXT give STR.
        String[][] tryCasts = {{"INT", "INT"}, {"INTEGER", "INT"}, {"FLOAT", "FLOAT"}, {"DECIMAL", "FLOAT"}, {"DOUBLE", "FLOAT"},
                               {"STR", "STR"}, {"STRING", "STR"}, {"TEXT", "STR"}, {"DATE", "DATE"}, {"TIMESTAMP", "DATETIME"},
                               {"DATETIME", "DATETIME"}};
        for (String[] tc : tryCasts) {
            rows.put(cast("TryCast", tc[0]), tc[1] + "([Order Date])");
        }
        rows.put(node("IsNull", SALES), "ISNULL([Sales])");
        rows.put(num(100), "100");
        rows.put(lit("DECIMAL", "1.5"), "1.5");
        rows.put(lit("BOOL", "true"), "true");
        // A single quote inside a string is doubled.
        rows.put(str("O'Hare"), "'O''Hare'");
        // Strings that read as a date or a date-time become #...# literals, with the fraction
        // written in nine digits, so .5 becomes .500000000.
        rows.put(str("2024-01-01"), "#2024-01-01#");
        rows.put(str("2024-12-31 23:59:59.5"), "#2024-12-31 23:59:59.500000000#");
        rows.put(lit("NULL", "null"), "null");
        assertCalcs(rows);

        String conv = "QueryConversionFailed: ";
        // Malformed In and Case nodes and an unconvertible type such as Star all fail as
        // QUERY_CONVERSION_FAILED with the prefixed message.
        assertFails(FailureKind.QUERY_CONVERSION_FAILED, conv + "InNode must have arg and at least one value",
                    q("{'type':'In','arg':%s,'values':[]}", col("region")));
        assertFails(FailureKind.QUERY_CONVERSION_FAILED, conv + "CaseNode must contain at least one branch",
                    q("{'type':'Case','ifs':[],'default':%s}", SALES));
        assertFails(FailureKind.QUERY_CONVERSION_FAILED, conv + "CaseNode branch must be a CaseBranchNode",
                    q("{'type':'Case','ifs':[%s]}", SALES));
        assertFails(FailureKind.QUERY_CONVERSION_FAILED, conv + "Node cannot be converted to calculation: Star", q("{'type':'Star'}"));
    }

    @Test
    void convertsFunctions() {
        Map<String, String> rows = new LinkedHashMap<>();
        for (String f : new String[] {"CURRENT_DATE", "CURRENTDATE", "CURRENT_TIMESTAMP", "CURRENTTIMESTAMP"}) {
            // The names that contain DATE give TODAY() and the timestamp names give NOW(), with or
            // without the underscore.
            rows.put(call(f), f.contains("DATE") ? "TODAY()" : "NOW()");
        }
        rows.put(call("CURRENTYEAR"), "DATEPART('year', TODAY())");
        // The last part of the split is the expected name, so a plain entry keeps its own name,
        // and COUNTDISTINCT:COUNTD expects COUNTD([Sales]).
        for (String f : new String[] {"SUM", "AVG", "MEDIAN", "COUNT", "MIN", "MAX", "VAR", "VARP", "YEAR", "QUARTER", "MONTH",
                                      "WEEK", "DAY", "FLOOR", "CEILING", "ABS", "SIGN", "LOWER", "UPPER", "TRIM", "LTRIM",
                                      "RTRIM", "ZN", "DATETIME", "COUNTDISTINCT:COUNTD", "STDDEV:STDEV", "STDDEVP:STDEVP",
                                      "ARRAYAGG:COLLECT", "USERAGG:AGG", "TODATE:DATE", "DATE:DATE"}) {
            String[] names = f.split(":");
            rows.put(call(names[0], SALES), names[names.length - 1] + "([Sales])");
        }
        // COUNT over a Distinct node gives the same COUNTD as COUNTDISTINCT.
        rows.put(call("COUNT", q("{'type':'Distinct','expressions':[%s]}", SALES)), "COUNTD([Sales])");
        for (String unit : new String[] {"year", "quarter", "month", "week", "day"}) {
            rows.put(call("TRUNC_" + unit.toUpperCase(), DATE), "DATETRUNC('" + unit + "', [Order Date])");
        }
        for (String f : new String[] {"DATE_TRUNC", "DATETRUNC", "TIMESTAMPTRUNC"}) {
            // These rows expect the FISCAL_ prefix to be dropped and the unit lower-cased, so
            // FISCAL_Quarter gives 'quarter'.
            rows.put(extra(f, "unit", "FISCAL_Quarter", DATE), "DATETRUNC('quarter', [Order Date])");
        }
        for (String f : new String[] {"DATE_PART", "DATEPART"}) {
            rows.put(extra(f, "unit", "month", DATE), "DATEPART('month', [Order Date])");
        }
        // The arguments swap places: the string literal comes before [Order Date] in the result.
        rows.put(extra("DATEDIFF", "unit", "day", DATE, str("2024-01-01")), "DATEDIFF('day', #2024-01-01#, [Order Date])");
        for (String f : new String[] {"DATE_ADD", "DATEADD"}) {
            rows.put(extra(f, "unit", "month", DATE, num(3)), "DATEADD('month', 3, [Order Date])");
        }
        // AGE is rewritten as the years from the date up to TODAY().
        rows.put(call("AGE", DATE), "DATEDIFF('year', [Order Date], TODAY())");
        // EXTRACT takes the part as a string, and it appears lower-cased in DATEPART.
        rows.put(call("EXTRACT", str("YEAR"), DATE), "DATEPART('year', [Order Date])");

        String x = str("ab");
        rows.put(call("CONTAINS", CUSTOMER, x), "CONTAINS([Customer Name], 'ab')");
        for (String f : new String[] {"STARTS_WITH:STARTSWITH", "STARTSWITH:STARTSWITH", "ENDS_WITH:ENDSWITH", "ENDSWITH:ENDSWITH"}) {
            String[] names = f.split(":");
            rows.put(call(names[0], CUSTOMER, x), names[1] + "([Customer Name], 'ab')");
        }
        for (String f : new String[] {"CONTAINSIGNORECASE:CONTAINS", "CONTAINS_IGNORE_CASE:CONTAINS",
                                      "STARTSWITHIGNORECASE:STARTSWITH", "STARTS_WITH_IGNORE_CASE:STARTSWITH",
                                      "ENDSWITHIGNORECASE:ENDSWITH", "ENDS_WITH_IGNORE_CASE:ENDSWITH"}) {
            String[] names = f.split(":");
            // The ignore-case forms keep the case-sensitive function and wrap both arguments in
            // LOWER.
            rows.put(call(names[0], CUSTOMER, x), names[1] + "(LOWER([Customer Name]), LOWER('ab'))");
        }
        for (String f : new String[] {"EQUALSIGNORECASE", "EQUALS_IGNORE_CASE"}) {
            rows.put(call(f, CUSTOMER, x), "(LOWER([Customer Name]) = LOWER('ab'))");
        }
        for (String f : new String[] {"ISEMPTY", "IS_EMPTY"}) {
            // ISEMPTY compares the parenthesised argument with an empty double-quoted string.
            rows.put(call(f, CUSTOMER), "([Customer Name]) = \"\"");
        }
        rows.put(call("REGEXPLIKE", CUSTOMER, x), "REGEXP_MATCH([Customer Name], 'ab')");
        rows.put(call("REGEXPILIKE", CUSTOMER, x), "REGEXP_MATCH(LOWER([Customer Name]), LOWER('ab'))");
        rows.put(call("IIF", bin("GT", SALES, QTY), SALES, QTY), "IIF(([Sales] > [Quantity]), [Sales], [Quantity])");
        // NULLIF becomes an IIF that gives null when the two are equal and the first argument
        // otherwise.
        rows.put(call("NULLIF", SALES, QTY), "IIF([Sales] = [Quantity], null, [Sales])");
        // The decimals setting becomes ROUND's second argument; without it ROUND takes one
        // argument.
        rows.put(extra("ROUND", "decimals", "2", SALES), "ROUND([Sales], 2)");
        rows.put(call("ROUND", SALES), "ROUND([Sales])");
        // With a format, STRTOTIME becomes DATEPARSE with the format first; without one it becomes
        // DATE of the string.
        rows.put(extra("STRTOTIME", "format", "MM/dd/yyyy", str("01/02/2024")), "DATEPARSE('MM/dd/yyyy', '01/02/2024')");
        rows.put(call("STRTOTIME", str("01/02/2024")), "DATE('01/02/2024')");
        assertCalcs(rows);

        String conv = "QueryConversionFailed: ";
        // IIF needs three arguments, CONTAINS two, and SUM at least one.
        assertFails(FailureKind.QUERY_CONVERSION_FAILED, conv + "IFF missing 3 arguments", call("IIF", SALES, QTY));
        assertFails(FailureKind.QUERY_CONVERSION_FAILED, conv + "CallNode missing second argument", call("CONTAINS", CUSTOMER));
        assertFails(FailureKind.QUERY_CONVERSION_FAILED, conv + "CallNode with no arguments", call("SUM"));
        // These names fail with UNSUPPORTED_FUNCTION, whose message has no QueryConversionFailed
        // prefix.
        for (String f : new String[] {"ANYVALUE", "ARRAYTOSTRING", "FIRST", "LAST", "SPACE", "UNSPECIFIED", "NONE"}) {
            assertFails(FailureKind.UNSUPPORTED_FUNCTION, "Function not supported: " + f, call(f, SALES));
        }
    }
}
