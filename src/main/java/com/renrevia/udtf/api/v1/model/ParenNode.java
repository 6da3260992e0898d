/*
 * Holds a parenthesis node wrapping a single child expression, with a type tag and an optional
 * alias. It carries grouping as structure only: the child is a full Node, and equals, hashCode and
 * toString recurse into it.
 */
package com.renrevia.udtf.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.io.Serializable;
import java.util.Objects;

import org.springframework.lang.Nullable;

/**
 * Parenthesised expression.
 */
public class ParenNode implements Serializable, Node {

  private static final long serialVersionUID = 1L;

  private String type;

  /**
   * Nullable child; a ParenNode may wrap another ParenNode, so nesting depth is unbounded and
   * toString, equals and hashCode recurse once per level.
   */
  @Nullable
  private Node arg;

  @Nullable
  private String alias;

  public ParenNode() {
    super();
  }

  public ParenNode type(String type) {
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

  public ParenNode arg(Node arg) {
    this.arg = arg;
    return this;
  }

  @Valid
  @Schema(name = "arg", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("arg")
  public Node getArg() {
    return arg;
  }

  public void setArg(Node arg) {
    this.arg = arg;
  }

  public ParenNode alias(String alias) {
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
    ParenNode parenNode = (ParenNode) o;
    // Equality is structural over type, child and alias; a ParenNode wrapping x never equals x
    // itself, since getClass differs.
    return Objects.equals(this.type, parenNode.type) &&
        Objects.equals(this.arg, parenNode.arg) &&
        Objects.equals(this.alias, parenNode.alias);
  }

  @Override
  public int hashCode() {
    // Hashing recurses into arg, so a deep tree costs a full traversal on each call; results stay
    // consistent with equals.
    return Objects.hash(type, arg, alias);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ParenNode {\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    arg: ").append(toIndentedString(arg)).append("\n");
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
    // Each nesting level adds four spaces in front of the child's inner lines, so a child's fields
    // print at eight spaces and a grandchild's at twelve.
    return o.toString().replace("\n", "\n    ");
  }
}
