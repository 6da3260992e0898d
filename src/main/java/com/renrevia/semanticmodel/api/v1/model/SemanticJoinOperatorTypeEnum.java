/*
 * Converts a join criterion operator between its JSON string and an enum constant: @JsonValue
 * writes getValue, and @JsonCreator reads the string back through fromValue.
 */
package com.renrevia.semanticmodel.api.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Operator of a relationship join criterion.
 */
public enum SemanticJoinOperatorTypeEnum {
  ;

  private String value;

  SemanticJoinOperatorTypeEnum(String value) {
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
  public static SemanticJoinOperatorTypeEnum fromValue(String value) {
    // Linear scan over values(). A string with no exact match, including one that differs only in
    // case, raises IllegalArgumentException.
    for (SemanticJoinOperatorTypeEnum b : SemanticJoinOperatorTypeEnum.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
