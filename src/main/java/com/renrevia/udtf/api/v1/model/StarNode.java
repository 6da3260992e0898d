/*
 * Holds a star argument node whose only state is its type tag, so two StarNodes are equal exactly
 * when their type strings match.
 */
package com.renrevia.udtf.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Objects;

/**
 * The * argument (as in COUNT(*)).
 */
public class StarNode implements Serializable, Node {

  private static final long serialVersionUID = 1L;

  /**
   * Sole field: equals, hashCode and toString depend on it alone, and a null type still compares
   * equal to another null type.
   */
  private String type;

  public StarNode() {
    super();
  }

  public StarNode type(String type) {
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

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    StarNode starNode = (StarNode) o;
    return Objects.equals(this.type, starNode.type);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class StarNode {\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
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
    // Returns "null" for an unset type, so toString works on a freshly constructed instance.
    return o.toString().replace("\n", "\n    ");
  }
}
