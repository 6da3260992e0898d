/*
 * Represents one binary operation: an operator from BinaryOperator applied to a left and a right
 * child expression, with an optional alias and a type string that the schema lists as required.
 * Jackson reads and writes the node by the keys on its getters, and the operator travels as its
 * string value. Equality, hashing and printing take in all five fields and reach into both
 * children.
 */
package com.renrevia.udtf.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.io.Serializable;
import java.util.Objects;

import org.springframework.lang.Nullable;

/**
 * Binary operation: left op right.
 */
public class BinaryOpNode implements Serializable, Node {

  private static final long serialVersionUID = 1L;

  private String type;

  /**
   * Null when no operator was given; when one is set, the JSON holds its string form, for example
   * "LT" for BinaryOperator.LT.
   */
  @Nullable
  private BinaryOperator op;

  /**
   * Order is kept, so equals treats left a with right b as different from left b with right a.
   */
  @Nullable
  private Node left;

  @Nullable
  private Node right;

  /**
   * Optional name for the result; equals compares it like the other fields, so two identical
   * operations with different aliases are not equal.
   */
  @Nullable
  private String alias;

  public BinaryOpNode() {
    super();
  }

  public BinaryOpNode type(String type) {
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
   * Chaining setter that returns this, for example new
   * BinaryOpNode().op(BinaryOperator.ADD).left(a).right(b).
   */
  public BinaryOpNode op(BinaryOperator op) {
    this.op = op;
    return this;
  }

  @Valid
  @Schema(name = "op", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("op")
  public BinaryOperator getOp() {
    return op;
  }

  public void setOp(BinaryOperator op) {
    this.op = op;
  }

  public BinaryOpNode left(Node left) {
    this.left = left;
    return this;
  }

  @Valid
  @Schema(name = "left", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("left")
  public Node getLeft() {
    return left;
  }

  public void setLeft(Node left) {
    this.left = left;
  }

  public BinaryOpNode right(Node right) {
    this.right = right;
    return this;
  }

  @Valid
  @Schema(name = "right", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("right")
  public Node getRight() {
    return right;
  }

  public void setRight(Node right) {
    this.right = right;
  }

  public BinaryOpNode alias(String alias) {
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
    // The getClass check keeps a subclass instance from equaling a BinaryOpNode that has the same
    // fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BinaryOpNode binaryOpNode = (BinaryOpNode) o;
    return Objects.equals(this.type, binaryOpNode.type) &&
        Objects.equals(this.op, binaryOpNode.op) &&
        Objects.equals(this.left, binaryOpNode.left) &&
        Objects.equals(this.right, binaryOpNode.right) &&
        Objects.equals(this.alias, binaryOpNode.alias);
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals so that equal nodes hash alike, and a null field adds 0.
    return Objects.hash(type, op, left, right, alias);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class BinaryOpNode {\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    op: ").append(toIndentedString(op)).append("\n");
    sb.append("    left: ").append(toIndentedString(left)).append("\n");
    sb.append("    right: ").append(toIndentedString(right)).append("\n");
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
    // Pushes each inner line of a child's output four spaces further in, so nested operations stay
    // visually grouped under their field.
    return o.toString().replace("\n", "\n    ");
  }
}
