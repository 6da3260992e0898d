/*
 * Holds a tolerant cast node: a type tag, a target type from eleven fixed constants, an optional
 * child expression and an optional alias. Its ToEnum is a separate nested type from
 * CastNode.ToEnum, so constants of the two are not interchangeable even where the names match,
 * such as DATE. Unlike CastNode, it does not implement InNodeArg, so it cannot be the argument of
 * an InNode.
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
 * Cast of an expression that yields null on failure.
 */
public class TryCastNode implements Serializable, Node {

  private static final long serialVersionUID = 1L;

  private String type;

  @Nullable
  private ToEnum to;

  /**
   * Any Node can be the operand, including another TryCastNode or a CastNode.
   */
  @Nullable
  private Node arg;

  @Nullable
  private String alias;

  /**
   * Target type of the cast.
   */
  public enum ToEnum {

    /**
     * Several constants are distinct spellings, such as INT and INTEGER, or STR, STRING and TEXT;
     * they remain separate values, so equals treats a node with INT as different from one with
     * INTEGER.
     */
    INT("INT"),

    INTEGER("INTEGER"),

    FLOAT("FLOAT"),

    DECIMAL("DECIMAL"),

    DOUBLE("DOUBLE"),

    STR("STR"),

    STRING("STRING"),

    TEXT("TEXT"),

    DATE("DATE"),

    TIMESTAMP("TIMESTAMP"),

    DATETIME("DATETIME");

    private String value;

    ToEnum(String value) {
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
     * Exact match on the stored text: "TEXT" gives TEXT, while "Text", text with a surrounding
     * space, or null throws IllegalArgumentException.
     */
    @JsonCreator
    public static ToEnum fromValue(String value) {
      for (ToEnum b : ToEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
  }

  public TryCastNode() {
    super();
  }

  public TryCastNode type(String type) {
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

  public TryCastNode to(ToEnum to) {
    this.to = to;
    return this;
  }

  @Valid
  @Schema(name = "to", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("to")
  public ToEnum getTo() {
    return to;
  }

  public void setTo(ToEnum to) {
    this.to = to;
  }

  public TryCastNode arg(Node arg) {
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

  public TryCastNode alias(String alias) {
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
    TryCastNode tryCastNode = (TryCastNode) o;
    // Compares the four fields null-safely; to compares by enum identity, and arg by the child's
    // structural equals.
    return Objects.equals(this.type, tryCastNode.type) &&
        Objects.equals(this.to, tryCastNode.to) &&
        Objects.equals(this.arg, tryCastNode.arg) &&
        Objects.equals(this.alias, tryCastNode.alias);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, to, arg, alias);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class TryCastNode {\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    to: ").append(toIndentedString(to)).append("\n");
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
    // Shifts the child's extra lines right by four spaces; an enum value prints through
    // ToEnum.toString as its plain text, such as DATE.
    return o.toString().replace("\n", "\n    ");
  }
}
