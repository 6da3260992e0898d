/*
 * Maps each constant to the string Jackson writes and reads: getValue supplies the JSON form and
 * fromValue turns a JSON string back into a constant.
 */
package com.renrevia.semanticmodel.api.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * How a measurement can be aggregated.
 */
public enum SemanticAggregationTypeEnum {
  ;

  private String value;

  SemanticAggregationTypeEnum(String value) {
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
  public static SemanticAggregationTypeEnum fromValue(String value) {
    for (SemanticAggregationTypeEnum b : SemanticAggregationTypeEnum.values()) {
      // Matching is exact and case-sensitive; a string matching no constant, or null, ends in
      // IllegalArgumentException.
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
