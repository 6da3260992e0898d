/*
 * Sort order of a semantic field, held as an enum whose JSON form is the string in each constant;
 * SemanticFieldDefinitionBase uses it for its sortOrder property.
 */
package com.renrevia.semanticmodel.api.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Sort order of a semantic field.
 */
public enum SemanticSortOrderEnum {
  ;

  private String value;

  SemanticSortOrderEnum(String value) {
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
  public static SemanticSortOrderEnum fromValue(String value) {
    for (SemanticSortOrderEnum b : SemanticSortOrderEnum.values()) {
      // Exact, case-sensitive match; any other string throws IllegalArgumentException.
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
