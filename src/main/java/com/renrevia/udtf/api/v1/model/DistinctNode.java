/*
 * Holds a distinct node whose payload is a list of child expression nodes, plus a type tag; it has
 * no alias field. The list starts empty and can be replaced wholesale or grown one item at a time.
 * Bean validation cascades into each element through the @Valid type-use annotations.
 */
package com.renrevia.udtf.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * DISTINCT over expressions (e.g. inside COUNT).
 */
public class DistinctNode implements Serializable, Node {

  private static final long serialVersionUID = 1L;

  private String type;

  /**
   * Starts as an empty list, so getExpressions returns a list rather than null until someone calls
   * setExpressions(null).
   */
  @Valid
  private List<@Valid Node> expressions = new ArrayList<>();

  public DistinctNode() {
    super();
  }

  public DistinctNode type(String type) {
    this.type = type;
    return this;
  }

  @Schema(name = "type", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("type")
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  /**
   * Stores the caller's list itself, not a copy, so later changes to that list show up in this
   * node, and a fixed-size or unmodifiable list makes addExpressionsItem throw.
   */
  public DistinctNode expressions(List<@Valid Node> expressions) {
    this.expressions = expressions;
    return this;
  }

  public DistinctNode addExpressionsItem(Node expressionsItem) {
    // Recreates the list when it was set to null, so adding after setExpressions(null) gives a
    // one-element list instead of a NullPointerException.
    if (this.expressions == null) {
      this.expressions = new ArrayList<>();
    }
    this.expressions.add(expressionsItem);
    return this;
  }

  @Valid
  @Schema(name = "expressions", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("expressions")
  public List<@Valid Node> getExpressions() {
    return expressions;
  }

  public void setExpressions(List<@Valid Node> expressions) {
    this.expressions = expressions;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DistinctNode distinctNode = (DistinctNode) o;
    // List equality is ordered and element-wise, so the same expressions in a different order make
    // two nodes unequal.
    return Objects.equals(this.type, distinctNode.type) &&
        Objects.equals(this.expressions, distinctNode.expressions);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, expressions);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class DistinctNode {\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    expressions: ").append(toIndentedString(expressions)).append("\n");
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
