/*
 * Carries the top-level request: a model name, three lists of expression nodes and an optional
 * filter node, which together form the root of the node tree built from the other classes.
 * Dimensions and measures accept any Node, facts accept only ColumnNode, and the filter is a
 * single Node that may be absent. Each list starts empty and can be replaced or appended to, and
 * bean validation cascades through the @Valid annotations into every element and from there into
 * nested nodes. equals, hashCode and toString cover all five fields and recurse into the nodes
 * they hold.
 */
package com.renrevia.udtf.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.lang.Nullable;

/**
 * Semantic View UDTF request: the model and the expressions over its fields.
 */
public class SemanticUDTF implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Marked required in the schema through getModel; the field itself starts null and takes any
   * text.
   */
  private String model;

  @Valid
  private List<@Valid Node> dimensions = new ArrayList<>();

  @Valid
  private List<@Valid Node> measures = new ArrayList<>();

  /**
   * Restricted to ColumnNode, so a fact entry can only be a name reference, never a computed
   * expression.
   */
  @Valid
  private List<@Valid ColumnNode> facts = new ArrayList<>();

  /**
   * Single expression tree, for example an InNode or IsNullNode; null means no filter has been
   * set.
   */
  @Nullable
  private Node filter;

  public SemanticUDTF() {
    super();
  }

  public SemanticUDTF model(String model) {
    this.model = model;
    return this;
  }

  @Schema(name = "model", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("model")
  public String getModel() {
    return model;
  }

  public void setModel(String model) {
    this.model = model;
  }

  /**
   * Keeps the caller's list reference, so later edits to that list change this request; passing
   * null leaves the field null until addDimensionsItem recreates it.
   */
  public SemanticUDTF dimensions(List<@Valid Node> dimensions) {
    this.dimensions = dimensions;
    return this;
  }

  public SemanticUDTF addDimensionsItem(Node dimensionsItem) {
    // A null list is replaced with a new empty one before adding, so adding after dimensions(null)
    // still works.
    if (this.dimensions == null) {
      this.dimensions = new ArrayList<>();
    }
    this.dimensions.add(dimensionsItem);
    return this;
  }

  @Valid
  @Schema(name = "dimensions", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("dimensions")
  public List<@Valid Node> getDimensions() {
    return dimensions;
  }

  public void setDimensions(List<@Valid Node> dimensions) {
    this.dimensions = dimensions;
  }

  public SemanticUDTF measures(List<@Valid Node> measures) {
    this.measures = measures;
    return this;
  }

  public SemanticUDTF addMeasuresItem(Node measuresItem) {
    if (this.measures == null) {
      this.measures = new ArrayList<>();
    }
    this.measures.add(measuresItem);
    return this;
  }

  @Valid
  @Schema(name = "measures", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("measures")
  public List<@Valid Node> getMeasures() {
    return measures;
  }

  public void setMeasures(List<@Valid Node> measures) {
    this.measures = measures;
  }

  /**
   * Like the other list setters, this stores the reference rather than a copy.
   */
  public SemanticUDTF facts(List<@Valid ColumnNode> facts) {
    this.facts = facts;
    return this;
  }

  public SemanticUDTF addFactsItem(ColumnNode factsItem) {
    if (this.facts == null) {
      this.facts = new ArrayList<>();
    }
    this.facts.add(factsItem);
    return this;
  }

  @Valid
  @Schema(name = "facts", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("facts")
  public List<@Valid ColumnNode> getFacts() {
    return facts;
  }

  public void setFacts(List<@Valid ColumnNode> facts) {
    this.facts = facts;
  }

  public SemanticUDTF filter(Node filter) {
    this.filter = filter;
    return this;
  }

  @Valid
  @Schema(name = "filter", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("filter")
  public Node getFilter() {
    return filter;
  }

  public void setFilter(Node filter) {
    this.filter = filter;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SemanticUDTF semanticUDTF = (SemanticUDTF) o;
    // Lists compare element by element in order, so the same dimensions listed in a different
    // order make two requests unequal.
    return Objects.equals(this.model, semanticUDTF.model) &&
        Objects.equals(this.dimensions, semanticUDTF.dimensions) &&
        Objects.equals(this.measures, semanticUDTF.measures) &&
        Objects.equals(this.facts, semanticUDTF.facts) &&
        Objects.equals(this.filter, semanticUDTF.filter);
  }

  @Override
  public int hashCode() {
    // The hash depends on list contents, so mutating a list after putting the request into a
    // hash-based collection breaks lookups.
    return Objects.hash(model, dimensions, measures, facts, filter);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class SemanticUDTF {\n");
    sb.append("    model: ").append(toIndentedString(model)).append("\n");
    sb.append("    dimensions: ").append(toIndentedString(dimensions)).append("\n");
    sb.append("    measures: ").append(toIndentedString(measures)).append("\n");
    sb.append("    facts: ").append(toIndentedString(facts)).append("\n");
    sb.append("    filter: ").append(toIndentedString(filter)).append("\n");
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
