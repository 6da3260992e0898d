/*
 * Holds one unary operation in an expression tree: a type string, an optional operator, an
 * optional operand node and an optional alias, all mapped to JSON by Jackson through the annotated
 * getters. Each fluent method (type, op, arg, alias) sets its field and returns the same instance,
 * so a node can be built in one chained expression. equals and hashCode use all four fields, and
 * because arg is itself a Node, comparing two nodes also compares their whole operand subtrees.
 * toString prints the fields and indents a nested operand's lines so that it nests visibly.
 */
package com.renrevia.udtf.api.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.io.Serializable;
import java.util.Objects;

import org.springframework.lang.Nullable;

/**
 * Unary operation: op arg.
 */
public class UnaryOpNode implements Serializable, Node {

  private static final long serialVersionUID = 1L;

  /**
   * The schema lists type as required, while op, arg and alias are marked not required and
   * nullable.
   */
  private String type;

  @Nullable
  private OpEnum op;

  @Nullable
  private Node arg;

  @Nullable
  private String alias;

  /**
   * Unary operator.
   */
  public enum OpEnum {

    /**
     * The wire value is the same text as the constant name for both operators.
     */
    NEG("NEG"),

    NOT("NOT");

    private String value;

    OpEnum(String value) {
      this.value = value;
    }

    @JsonValue
    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return String.valueOf(value);
    }

    /**
     * Jackson calls this when reading op. It scans the constants in order and matches exactly and
     * case-sensitively, so "NEG" gives NEG, but "neg" or null finds no match and throws
     * IllegalArgumentException.
     */
    @JsonCreator
    public static OpEnum fromValue(String value) {
      for (OpEnum b : OpEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
  }

  public UnaryOpNode() {
    super();
  }

  /**
   * An example chain: new UnaryOpNode().type(t).op(OpEnum.NOT).arg(child) sets three fields on the
   * same object.
   */
  public UnaryOpNode type(String type) {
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

  public UnaryOpNode op(OpEnum op) {
    this.op = op;
    return this;
  }

  @Valid
  @Schema(name = "op", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("op")
  public OpEnum getOp() {
    return op;
  }

  public void setOp(OpEnum op) {
    this.op = op;
  }

  public UnaryOpNode arg(Node arg) {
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

  public UnaryOpNode alias(String alias) {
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
    // An exact class check, so an instance of a subclass never equals a plain UnaryOpNode, which
    // keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    UnaryOpNode unaryOpNode = (UnaryOpNode) o;
    return Objects.equals(this.type, unaryOpNode.type) &&
        Objects.equals(this.op, unaryOpNode.op) &&
        Objects.equals(this.arg, unaryOpNode.arg) &&
        Objects.equals(this.alias, unaryOpNode.alias);
  }

  @Override
  public int hashCode() {
    // This hashes the same four fields that equals compares, so equal nodes hash alike; hashing
    // arg also walks the operand subtree.
    return Objects.hash(type, op, arg, alias);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class UnaryOpNode {\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    op: ").append(toIndentedString(op)).append("\n");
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
    // For a child that prints as "class X {\n    a: 1\n}", each line after the first gains four
    // spaces, so the child's fields sit one level deeper than this node's.
    return o.toString().replace("\n", "\n    ");
  }
}
