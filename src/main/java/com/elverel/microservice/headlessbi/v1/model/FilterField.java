/*
 * Wraps the calculation string that a filter applies to in a serializable bean, which Jackson maps
 * under the name calculation.
 */
package com.elverel.microservice.headlessbi.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Objects;

import org.springframework.lang.Nullable;

/**
 * Field a filter applies to, given as a calculation.
 */
public class FilterField implements Serializable {

  private static final long serialVersionUID = 1L;

  @Nullable
  private String calculation;

  public FilterField() {
    super();
  }

  public FilterField calculation(String calculation) {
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
    FilterField filterField = (FilterField) o;
    // Equality rests on the calculation alone, with two nulls counted as equal; hashCode uses the
    // same single value, so the two stay consistent.
    return Objects.equals(this.calculation, filterField.calculation);
  }

  @Override
  public int hashCode() {
    return Objects.hash(calculation);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class FilterField {\n");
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
    // Indents embedded newlines by four spaces so a multi-line calculation stays aligned when it
    // is printed inside Filter's text.
    return o.toString().replace("\n", "\n    ");
  }
}
