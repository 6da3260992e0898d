/*
 * Holds a range test as three child expressions, arg, low and high, plus a type string, in a
 * mutable bean that Jackson maps by the @JsonProperty keys on its getters. The children are Node
 * values themselves, so a tree of expressions is built by nesting nodes. equals, hashCode and
 * toString reach into each child through that child's own methods.
 */
package com.renrevia.udtf.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.io.Serializable;
import java.util.Objects;

import org.springframework.lang.Nullable;

/**
 * Range test: arg between low and high (inclusive).
 */
public class BetweenNode implements Serializable, Node {

  private static final long serialVersionUID = 1L;

  private String type;

  /**
   * Null means the child was not supplied, and the getter returns it as it is.
   */
  @Nullable
  private Node arg;

  @Nullable
  private Node low;

  @Nullable
  private Node high;

  public BetweenNode() {
    super();
  }

  public BetweenNode type(String type) {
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

  public BetweenNode arg(Node arg) {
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

  public BetweenNode low(Node low) {
    this.low = low;
    return this;
  }

  @Valid
  @Schema(name = "low", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("low")
  public Node getLow() {
    return low;
  }

  public void setLow(Node low) {
    this.low = low;
  }

  public BetweenNode high(Node high) {
    this.high = high;
    return this;
  }

  @Valid
  @Schema(name = "high", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("high")
  public Node getHigh() {
    return high;
  }

  public void setHigh(Node high) {
    this.high = high;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BetweenNode betweenNode = (BetweenNode) o;
    // Children compare by their own equals, so two nodes are equal only when matching positions
    // hold equal children; swapping low and high gives a different node.
    return Objects.equals(this.type, betweenNode.type) &&
        Objects.equals(this.arg, betweenNode.arg) &&
        Objects.equals(this.low, betweenNode.low) &&
        Objects.equals(this.high, betweenNode.high);
  }

  @Override
  public int hashCode() {
    // Combines the same four fields as equals, with each child contributing its own hashCode, so
    // hashing a deep tree walks all of it.
    return Objects.hash(type, arg, low, high);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class BetweenNode {\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    arg: ").append(toIndentedString(arg)).append("\n");
    sb.append("    low: ").append(toIndentedString(low)).append("\n");
    sb.append("    high: ").append(toIndentedString(high)).append("\n");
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
    // Indents the child's multi-line output, so a nested node prints one level deeper than its
    // parent.
    return o.toString().replace("\n", "\n    ");
  }
}
