/*
 * A dimension model that adds nothing to SemanticFieldDefinitionBase beyond narrowing each fluent
 * setter's return type, so chained calls keep the SemanticDimension type. Its equals, hashCode and
 * toString defer to the base and wrap its result.
 */
package com.renrevia.semanticmodel.api.v1.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Definition of a semantic dimension.
 */
public class SemanticDimension extends SemanticFieldDefinitionBase implements Serializable {

  private static final long serialVersionUID = 1L;

  public SemanticDimension() {
    super();
  }

  @Override
  public SemanticDimension apiName(String apiName) {
     // Sets the value through the base method and returns this rather than the base type's result,
     // keeping the chain on SemanticDimension.
     super.apiName(apiName);
     return this;
  }

  @Override
  public SemanticDimension label(String label) {
     super.label(label);
     return this;
  }

  @Override
  public SemanticDimension description(String description) {
     super.description(description);
     return this;
  }

  @Override
  public SemanticDimension externalId(String externalId) {
     super.externalId(externalId);
     return this;
  }

  @Override
  public SemanticDimension externalDataType(String externalDataType) {
     super.externalDataType(externalDataType);
     return this;
  }

  @Override
  public SemanticDimension dataObjectFieldName(String dataObjectFieldName) {
     super.dataObjectFieldName(dataObjectFieldName);
     return this;
  }

  @Override
  public SemanticDimension displayCategory(String displayCategory) {
     super.displayCategory(displayCategory);
     return this;
  }

  @Override
  public SemanticDimension dataType(DataTypeEnum dataType) {
     super.dataType(dataType);
     return this;
  }

  @Override
  public SemanticDimension decimalPlace(Integer decimalPlace) {
     super.decimalPlace(decimalPlace);
     return this;
  }

  @Override
  public SemanticDimension isVisible(Boolean isVisible) {
     super.isVisible(isVisible);
     return this;
  }

  @Override
  public SemanticDimension sortOrder(SemanticSortOrderEnum sortOrder) {
     super.sortOrder(sortOrder);
     return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // getClass rather than instanceof means only another SemanticDimension can be equal, never a
    // SemanticCalculation with identical base fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    // Objects.hash of one value is 31 plus it, so a base hash of 0 gives 31; equal objects still
    // hash alike.
    return Objects.hash(super.hashCode());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class SemanticDimension {\n");
    // The base text is nested under this class's header, with each of its lines after the first
    // indented by four spaces.
    sb.append("    ").append(toIndentedString(super.toString())).append("\n");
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
    return o.toString().replace("\n", "\n    ");
  }
}
