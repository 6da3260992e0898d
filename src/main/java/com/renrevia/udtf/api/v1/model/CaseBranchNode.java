/*
 * Holds a single conditional branch: a condition node, the node that gives the result, and a type
 * string the schema lists as required. It implements Node, so a Case node can keep it in its ifs
 * list. Like the other nodes it is a mutable bean that Jackson maps through the keys on its
 * getters, and its equals, hashCode and toString reach into both children.
 */
package com.renrevia.udtf.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.io.Serializable;
import java.util.Objects;

import org.springframework.lang.Nullable;

/**
 * One branch of a Case node: condition and result.
 */
public class CaseBranchNode implements Serializable, Node {

  private static final long serialVersionUID = 1L;

  private String type;

  /**
   * Either child may be null on its own; Objects.equals and toIndentedString both handle a null
   * child.
   */
  @Nullable
  private Node condition;

  @Nullable
  private Node then;

  public CaseBranchNode() {
    super();
  }

  public CaseBranchNode type(String type) {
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

  public CaseBranchNode condition(Node condition) {
    this.condition = condition;
    return this;
  }

  @Valid
  @Schema(name = "condition", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("condition")
  public Node getCondition() {
    return condition;
  }

  public void setCondition(Node condition) {
    this.condition = condition;
  }

  /**
   * Chaining setter named then, so building a branch reads new
   * CaseBranchNode().condition(c).then(r).
   */
  public CaseBranchNode then(Node then) {
    this.then = then;
    return this;
  }

  @Valid
  @Schema(name = "then", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("then")
  public Node getThen() {
    return then;
  }

  public void setThen(Node then) {
    this.then = then;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // Both children must match by their own equals, so a branch with the same condition but a
    // different result is a different branch.
    CaseBranchNode caseBranchNode = (CaseBranchNode) o;
    return Objects.equals(this.type, caseBranchNode.type) &&
        Objects.equals(this.condition, caseBranchNode.condition) &&
        Objects.equals(this.then, caseBranchNode.then);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields as equals, and each child contributes its own hashCode.
    return Objects.hash(type, condition, then);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CaseBranchNode {\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    condition: ").append(toIndentedString(condition)).append("\n");
    sb.append("    then: ").append(toIndentedString(then)).append("\n");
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
    // Indents the child's lines one level, so a nested condition or result prints under its field
    // name.
    return o.toString().replace("\n", "\n    ");
  }
}
