/*
 * Describes a function call with these parts: a function identifier of type CallFuncEnum, an
 * ordered list of argument nodes, an optional alias, an optional named_extras object, and a type
 * string the schema lists as required. Arguments can be replaced as a whole through args or
 * setArgs, or appended one at a time through addArgsItem, which also creates a list if none is
 * set. Jackson maps the bean by the keys on its getters, and equals, hashCode and toString cover
 * all five fields.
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
 * Function call.
 */
public class CallNode implements Serializable, Node, InNodeArg {

  private static final long serialVersionUID = 1L;

  private String type;

  @Nullable
  private CallFuncEnum func;

  @Valid
  private List<@Valid Node> args = new ArrayList<>();

  @Nullable
  private String alias;

  @Nullable
  private CallNodeNamedExtras namedExtras;

  public CallNode() {
    super();
  }

  public CallNode type(String type) {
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

  public CallNode func(CallFuncEnum func) {
    this.func = func;
    return this;
  }

  @Valid
  @Schema(name = "func", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("func")
  public CallFuncEnum getFunc() {
    return func;
  }

  public void setFunc(CallFuncEnum func) {
    this.func = func;
  }

  /**
   * Stores the given list itself rather than a copy, so later changes to the caller's list show up
   * here; passing null leaves args null until addArgsItem creates a new list.
   */
  public CallNode args(List<@Valid Node> args) {
    this.args = args;
    return this;
  }

  public CallNode addArgsItem(Node argsItem) {
    // Guards against a null list left by args(null) or setArgs(null); for example, after
    // setArgs(null), addArgsItem(x) leaves a new list holding only x.
    if (this.args == null) {
      this.args = new ArrayList<>();
    }
    this.args.add(argsItem);
    return this;
  }

  @Valid
  @Schema(name = "args", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("args")
  public List<@Valid Node> getArgs() {
    return args;
  }

  public void setArgs(List<@Valid Node> args) {
    this.args = args;
  }

  public CallNode alias(String alias) {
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

  public CallNode namedExtras(CallNodeNamedExtras namedExtras) {
    this.namedExtras = namedExtras;
    return this;
  }

  /**
   * The JSON key is named_extras, while the Java property and the toString output use namedExtras.
   */
  @Valid
  @Schema(name = "named_extras", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("named_extras")
  public CallNodeNamedExtras getNamedExtras() {
    return namedExtras;
  }

  public void setNamedExtras(CallNodeNamedExtras namedExtras) {
    this.namedExtras = namedExtras;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CallNode callNode = (CallNode) o;
    // Lists compare element by element in order, so a call with arguments (a, b) differs from one
    // with (b, a), and an empty args list is not equal to a null one.
    return Objects.equals(this.type, callNode.type) &&
        Objects.equals(this.func, callNode.func) &&
        Objects.equals(this.args, callNode.args) &&
        Objects.equals(this.alias, callNode.alias) &&
        Objects.equals(this.namedExtras, callNode.namedExtras);
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals; an empty args list hashes as 1 and a null one as 0, which
    // matches their inequality.
    return Objects.hash(type, func, args, alias, namedExtras);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CallNode {\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    func: ").append(toIndentedString(func)).append("\n");
    sb.append("    args: ").append(toIndentedString(args)).append("\n");
    sb.append("    alias: ").append(toIndentedString(alias)).append("\n");
    sb.append("    namedExtras: ").append(toIndentedString(namedExtras)).append("\n");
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
    // Indents the lines of nested output, such as each argument node in the list, so they print
    // one level under the args field.
    return o.toString().replace("\n", "\n    ");
  }
}
