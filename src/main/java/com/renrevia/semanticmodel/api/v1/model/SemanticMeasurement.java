/*
 * Describes a measurement field of a semantic model: it keeps the base field definition's data and
 * adds one optional aggregation type. Each inherited fluent setter is overridden only to return
 * this class's type, so calls can be chained in any order. Equality, hashing and the text form
 * combine this class's field with the base class's own results.
 */
package com.renrevia.semanticmodel.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.io.Serializable;
import java.util.Objects;

import org.springframework.lang.Nullable;

/**
 * Definition of a semantic measurement.
 */

public class SemanticMeasurement extends SemanticFieldDefinitionBase implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * May stay null when no aggregation type is given; two nulls count as equal in equals.
   */
  private @Nullable SemanticAggregationTypeEnum aggregationType;

  public SemanticMeasurement() {
    super();
  }

  public SemanticMeasurement aggregationType(SemanticAggregationTypeEnum aggregationType) {
    this.aggregationType = aggregationType;
    return this;
  }

  /**
   * How a measurement can be aggregated.
   */
  @Valid 
  @Schema(name = "aggregationType", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("aggregationType")
  public SemanticAggregationTypeEnum getAggregationType() {
    return aggregationType;
  }

  public void setAggregationType(SemanticAggregationTypeEnum aggregationType) {
    this.aggregationType = aggregationType;
  }

  /**
   * Each override calls the base setter and returns this, so that new
   * SemanticMeasurement().label("x").aggregationType(t) compiles, because label here returns
   * SemanticMeasurement rather than the base type.
   */
  @Override
  public SemanticMeasurement displayCategory(String displayCategory) {
     super.displayCategory(displayCategory);
     return this;
  }

  @Override
  public SemanticMeasurement sortOrder(SemanticSortOrderEnum sortOrder) {
     super.sortOrder(sortOrder);
     return this;
  }

  @Override
  public SemanticMeasurement isVisible(Boolean isVisible) {
     super.isVisible(isVisible);
     return this;
  }

  @Override
  public SemanticMeasurement externalDataType(String externalDataType) {
     super.externalDataType(externalDataType);
     return this;
  }

  @Override
  public SemanticMeasurement apiName(String apiName) {
     super.apiName(apiName);
     return this;
  }

  @Override
  public SemanticMeasurement label(String label) {
     super.label(label);
     return this;
  }

  @Override
  public SemanticMeasurement dataType(DataTypeEnum dataType) {
     super.dataType(dataType);
     return this;
  }

  @Override
  public SemanticMeasurement decimalPlace(Integer decimalPlace) {
     super.decimalPlace(decimalPlace);
     return this;
  }

  @Override
  public SemanticMeasurement description(String description) {
     super.description(description);
     return this;
  }

  @Override
  public SemanticMeasurement dataObjectFieldName(String dataObjectFieldName) {
     super.dataObjectFieldName(dataObjectFieldName);
     return this;
  }

  @Override
  public SemanticMeasurement externalId(String externalId) {
     super.externalId(externalId);
     return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means an instance of a subclass never equals
    // a plain SemanticMeasurement, even when every field matches.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SemanticMeasurement semanticMeasurement = (SemanticMeasurement) o;
    return Objects.equals(this.aggregationType, semanticMeasurement.aggregationType) &&
        super.equals(o);
  }

  @Override
  public int hashCode() {
    // Hashes the same two parts that equals checks, so equal objects get equal hashes.
    return Objects.hash(aggregationType, super.hashCode());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class SemanticMeasurement {\n");
    // Nests the base class's text, indenting its later lines to sit inside this block.
    sb.append("    ").append(toIndentedString(super.toString())).append("\n");
    sb.append("    aggregationType: ").append(toIndentedString(aggregationType)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces (except the first
   * line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    // For example, "a\nb" becomes "a\n    b", which indents every line but the first.
    return o.toString().replace("\n", "\n    ");
  }
}
