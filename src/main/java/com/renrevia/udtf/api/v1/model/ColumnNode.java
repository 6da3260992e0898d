/*
 * Holds a column reference node: a type tag plus an optional field name and alias, serialized by
 * Jackson through the annotated getters. Fluent methods set a field and return this for chaining,
 * while the plain setters serve bean-style binding. It also implements InNodeArg, so it can be the
 * tested argument of an InNode.
 */
package com.renrevia.udtf.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Objects;

import org.springframework.lang.Nullable;

/**
 * Reference to a semantic model field by its API name.
 */
public class ColumnNode implements Serializable, Node, InNodeArg {

  private static final long serialVersionUID = 1L;

  /**
   * Required in the published schema, but the class itself accepts null and any text.
   */
  private String type;

  @Nullable
  private String name;

  @Nullable
  private String alias;

  public ColumnNode() {
    super();
  }

  public ColumnNode type(String type) {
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

  public ColumnNode name(String name) {
    this.name = name;
    return this;
  }

  @Schema(name = "name", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("name")
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public ColumnNode alias(String alias) {
    this.alias = alias;
    return this;
  }

  @Schema(name = "alias", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("alias")
  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ColumnNode columnNode = (ColumnNode) o;
    // Null-safe comparison of all three fields; a node with only a name and one with the same name
    // plus an alias are different.
    return Objects.equals(this.type, columnNode.type) &&
        Objects.equals(this.name, columnNode.name) &&
        Objects.equals(this.alias, columnNode.alias);
  }

  @Override
  public int hashCode() {
    // Hash covers the same fields as equals, so equal nodes hash alike; changing a field after
    // inserting the node into a hash set leaves it in the wrong bucket.
    return Objects.hash(type, name, alias);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ColumnNode {\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    alias: ").append(toIndentedString(alias)).append("\n");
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
    // Indents every line after the first by four spaces so nested output lines up; a null becomes
    // the text "null".
    return o.toString().replace("\n", "\n    ");
  }
}
