/*
 * Lists the functions a query field may apply. Each is written to and read from JSON as its value
 * string, which for every constant here matches the constant's name.
 */
package com.elverel.microservice.headlessbi.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Function applied to a field.
 */
public enum Function {

  SUM("SUM"),

  AVG("AVG"),

  MEDIAN("MEDIAN"),

  COUNT("COUNT"),

  COUNTD("COUNTD"),

  MIN("MIN"),

  MAX("MAX"),

  STDEV("STDEV"),

  VAR("VAR"),

  COLLECT("COLLECT"),

  AGG("AGG"),

  NONE("NONE"),

  YEAR("YEAR"),

  QUARTER("QUARTER"),

  MONTH("MONTH"),

  WEEK("WEEK"),

  DAY("DAY"),

  TRUNC_YEAR("TRUNC_YEAR"),

  TRUNC_QUARTER("TRUNC_QUARTER"),

  TRUNC_MONTH("TRUNC_MONTH"),

  TRUNC_WEEK("TRUNC_WEEK"),

  TRUNC_DAY("TRUNC_DAY");

  private String value;

  Function(String value) {
    this.value = value;
  }

  @JsonValue
  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }

  @JsonCreator
  public static Function fromValue(String value) {
    // Runs a linear, case-sensitive search over all constants; "sum" or null throws
    // IllegalArgumentException instead of returning null.
    for (Function b : Function.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
