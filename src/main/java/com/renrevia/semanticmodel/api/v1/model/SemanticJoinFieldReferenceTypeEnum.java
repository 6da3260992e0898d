/*
 * Maps the JSON string for the kind of field a join criterion references to an enum constant and
 * back, using the string stored in each constant rather than the constant name.
 */
package com.renrevia.semanticmodel.api.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Kind of field a relationship join criterion references.
 */
public enum SemanticJoinFieldReferenceTypeEnum {
  ;

  private String value;

  SemanticJoinFieldReferenceTypeEnum(String value) {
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
  public static SemanticJoinFieldReferenceTypeEnum fromValue(String value) {
    for (SemanticJoinFieldReferenceTypeEnum b : SemanticJoinFieldReferenceTypeEnum.values()) {
      // Exact, case-sensitive comparison, so input that matches no constant ends in
      // IllegalArgumentException.
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
