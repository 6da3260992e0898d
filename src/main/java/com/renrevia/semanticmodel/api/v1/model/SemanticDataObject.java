/*
 * A serializable data-object model holding two lists, dimensions and measurements. Jackson sees
 * them as the JSON properties semanticDimensions and semanticMeasurements, and @Valid checks them
 * element by element. Both lists start empty and can be replaced through setters or fluent
 * methods, or grown one item at a time. equals, hashCode and toString are all built from the two
 * lists.
 */
package com.renrevia.semanticmodel.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Data object of a semantic model: its dimensions and measurements.
 */
public class SemanticDataObject implements Serializable {

  private static final long serialVersionUID = 1L;

  @Valid
  private List<@Valid SemanticDimension> semanticDimensions = new ArrayList<>();

  @Valid
  private List<@Valid SemanticMeasurement> semanticMeasurements = new ArrayList<>();

  public SemanticDataObject() {
    super();
  }

  public SemanticDataObject semanticDimensions(List<@Valid SemanticDimension> semanticDimensions) {
    // Stores the caller's list itself, so later changes the caller makes to it show here; null is
    // accepted.
    this.semanticDimensions = semanticDimensions;
    return this;
  }

  public SemanticDataObject addSemanticDimensionsItem(SemanticDimension semanticDimensionsItem) {
    // Recreates an empty list when a setter left it null, so adding after semanticDimensions(null)
    // still works.
    if (this.semanticDimensions == null) {
      this.semanticDimensions = new ArrayList<>();
    }
    this.semanticDimensions.add(semanticDimensionsItem);
    return this;
  }

  @Valid
  @Schema(name = "semanticDimensions", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("semanticDimensions")
  public List<@Valid SemanticDimension> getSemanticDimensions() {
    return semanticDimensions;
  }

  public void setSemanticDimensions(List<@Valid SemanticDimension> semanticDimensions) {
    this.semanticDimensions = semanticDimensions;
  }

  public SemanticDataObject semanticMeasurements(List<@Valid SemanticMeasurement> semanticMeasurements) {
    this.semanticMeasurements = semanticMeasurements;
    return this;
  }

  public SemanticDataObject addSemanticMeasurementsItem(SemanticMeasurement semanticMeasurementsItem) {
    if (this.semanticMeasurements == null) {
      this.semanticMeasurements = new ArrayList<>();
    }
    this.semanticMeasurements.add(semanticMeasurementsItem);
    return this;
  }

  @Valid
  @Schema(name = "semanticMeasurements", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("semanticMeasurements")
  public List<@Valid SemanticMeasurement> getSemanticMeasurements() {
    return semanticMeasurements;
  }

  public void setSemanticMeasurements(List<@Valid SemanticMeasurement> semanticMeasurements) {
    this.semanticMeasurements = semanticMeasurements;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SemanticDataObject semanticDataObject = (SemanticDataObject) o;
    // Lists compare element by element in order, so the same dimensions in a different order make
    // the objects unequal.
    return Objects.equals(this.semanticDimensions, semanticDataObject.semanticDimensions) &&
        Objects.equals(this.semanticMeasurements, semanticDataObject.semanticMeasurements);
  }

  @Override
  public int hashCode() {
    return Objects.hash(semanticDimensions, semanticMeasurements);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class SemanticDataObject {\n");
    // Nested element text is indented by four spaces per line so it reads inside this object's
    // braces; a null list prints as null.
    sb.append("    semanticDimensions: ").append(toIndentedString(semanticDimensions)).append("\n");
    sb.append("    semanticMeasurements: ").append(toIndentedString(semanticMeasurements)).append("\n");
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
