/*
 * Holds a membership test node: a type tag, one argument of type InNodeArg, a list of literal
 * nodes to test against and an optional alias. Among the types shown, CastNode and ColumnNode
 * implement InNodeArg, so the argument is limited to those kinds, while the candidate values are
 * limited to LiteralNode. The values list begins empty and grows through addValuesItem, or is
 * swapped through values and setValues.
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
 * Membership test: arg IN (values).
 */
public class InNode implements Serializable, Node {

  private static final long serialVersionUID = 1L;

  private String type;

  /**
   * Typed as InNodeArg rather than Node, so a LiteralNode or ParenNode cannot be placed here at
   * compile time.
   */
  @Nullable
  private InNodeArg arg;

  @Valid
  private List<@Valid LiteralNode> values = new ArrayList<>();

  @Nullable
  private String alias;

  public InNode() {
    super();
  }

  public InNode type(String type) {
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

  public InNode arg(InNodeArg arg) {
    this.arg = arg;
    return this;
  }

  @Valid
  @Schema(name = "arg", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("arg")
  public InNodeArg getArg() {
    return arg;
  }

  public void setArg(InNodeArg arg) {
    this.arg = arg;
  }

  /**
   * Keeps the given list reference; no copy is made, so edits to the caller's list change this
   * node.
   */
  public InNode values(List<@Valid LiteralNode> values) {
    this.values = values;
    return this;
  }

  public InNode addValuesItem(LiteralNode valuesItem) {
    // This null check lets adding work after the list was set to null; for example,
    // setValues(null) then addValuesItem(x) leaves values as [x].
    if (this.values == null) {
      this.values = new ArrayList<>();
    }
    this.values.add(valuesItem);
    return this;
  }

  @Valid
  @Schema(name = "values", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("values")
  public List<@Valid LiteralNode> getValues() {
    return values;
  }

  public void setValues(List<@Valid LiteralNode> values) {
    this.values = values;
  }

  public InNode alias(String alias) {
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
    InNode inNode = (InNode) o;
    // Values compare in order, so the same literals in another order make two nodes unequal.
    return Objects.equals(this.type, inNode.type) &&
        Objects.equals(this.arg, inNode.arg) &&
        Objects.equals(this.values, inNode.values) &&
        Objects.equals(this.alias, inNode.alias);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, arg, values, alias);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class InNode {\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    arg: ").append(toIndentedString(arg)).append("\n");
    sb.append("    values: ").append(toIndentedString(values)).append("\n");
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
    return o.toString().replace("\n", "\n    ");
  }
}
