/*
 * Models one query field as a serializable bean with four optional parts: a caption, an alias, a
 * Function and a calculation string. Jackson maps each part under its own name, and the Function
 * is written and read as its value string through the enum's JsonValue and JsonCreator methods.
 * Nothing here checks which parts are combined, and any of them may be null.
 */
package com.elverel.microservice.headlessbi.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.io.Serializable;
import java.util.Objects;

import org.springframework.lang.Nullable;

/**
 * Field of a query: a datasource field (with an optional function) or a calculation.
 */
public class Field implements Serializable {

  private static final long serialVersionUID = 1L;

  @Nullable
  private String fieldCaption;

  @Nullable
  private String fieldAlias;

  /**
   * Null means no function was given; a JSON function string that matches no constant fails in
   * Function.fromValue.
   */
  @Nullable
  private Function function;

  @Nullable
  private String calculation;

  public Field() {
    super();
  }

  public Field fieldCaption(String fieldCaption) {
    this.fieldCaption = fieldCaption;
    return this;
  }

  @Schema(name = "fieldCaption", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("fieldCaption")
  public String getFieldCaption() {
    return fieldCaption;
  }

  public void setFieldCaption(String fieldCaption) {
    this.fieldCaption = fieldCaption;
  }

  public Field fieldAlias(String fieldAlias) {
    this.fieldAlias = fieldAlias;
    return this;
  }

  @Schema(name = "fieldAlias", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("fieldAlias")
  public String getFieldAlias() {
    return fieldAlias;
  }

  public void setFieldAlias(String fieldAlias) {
    this.fieldAlias = fieldAlias;
  }

  public Field function(Function function) {
    this.function = function;
    return this;
  }

  @Valid
  @Schema(name = "function", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("function")
  public Function getFunction() {
    return function;
  }

  public void setFunction(Function function) {
    this.function = function;
  }

  public Field calculation(String calculation) {
    this.calculation = calculation;
    return this;
  }

  @Schema(name = "calculation", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("calculation")
  public String getCalculation() {
    return calculation;
  }

  public void setCalculation(String calculation) {
    this.calculation = calculation;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Field field = (Field) o;
    // All four parts take part in equality, and the Function compares as an enum constant, so two
    // fields that differ only in alias are not equal.
    return Objects.equals(this.fieldCaption, field.fieldCaption) &&
        Objects.equals(this.fieldAlias, field.fieldAlias) &&
        Objects.equals(this.function, field.function) &&
        Objects.equals(this.calculation, field.calculation);
  }

  @Override
  public int hashCode() {
    // Uses the same four values as equals, so equal fields always get equal hash codes.
    return Objects.hash(fieldCaption, fieldAlias, function, calculation);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Field {\n");
    sb.append("    fieldCaption: ").append(toIndentedString(fieldCaption)).append("\n");
    sb.append("    fieldAlias: ").append(toIndentedString(fieldAlias)).append("\n");
    // The function prints through its toString, which gives its value string such as SUM, or null
    // when unset.
    sb.append("    function: ").append(toIndentedString(function)).append("\n");
    sb.append("    calculation: ").append(toIndentedString(calculation)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    // Indents embedded newlines by four spaces so nested multi-line text stays aligned under its
    // label.
    return o.toString().replace("\n", "\n    ");
  }
}
