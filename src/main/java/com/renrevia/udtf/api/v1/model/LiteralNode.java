/*
 * Holds a literal value node: a type tag, a kind drawn from five fixed constants, the raw value as
 * an untyped Object and an optional alias. The kind and the value are set separately and nothing
 * here ties one to the other, so the pair must be kept consistent by whoever builds or reads it.
 * It is the element type of an InNode's value list.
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
 * Literal value of a given kind.
 */
public class LiteralNode implements Serializable, Node {

  private static final long serialVersionUID = 1L;

  private String type;

  @Nullable
  private KindEnum kind;

  /**
   * Typed as Object, so its runtime class depends on the JSON token it was read from, such as a
   * number or a string; kind tells readers how to interpret it.
   */
  @Nullable
  private Object lit;

  @Nullable
  private String alias;

  /**
   * Kind of the literal.
   */
  public enum KindEnum {

    INT("INT"),

    DECIMAL("DECIMAL"),

    STRING("STRING"),

    BOOL("BOOL"),

    /**
     * The NULL constant is a kind value of its own, distinct from leaving the kind field null.
     */
    NULL("NULL");

    private String value;

    KindEnum(String value) {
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
     * Exact, case-sensitive lookup: "BOOL" gives BOOL, but "bool" or null throws
     * IllegalArgumentException.
     */
    @JsonCreator
    public static KindEnum fromValue(String value) {
      for (KindEnum b : KindEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
  }

  public LiteralNode() {
    super();
  }

  public LiteralNode type(String type) {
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

  public LiteralNode kind(KindEnum kind) {
    this.kind = kind;
    return this;
  }

  @Valid
  @Schema(name = "kind", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("kind")
  public KindEnum getKind() {
    return kind;
  }

  public void setKind(KindEnum kind) {
    this.kind = kind;
  }

  public LiteralNode lit(Object lit) {
    this.lit = lit;
    return this;
  }

  @Schema(name = "lit", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("lit")
  public Object getLit() {
    return lit;
  }

  public void setLit(Object lit) {
    this.lit = lit;
  }

  public LiteralNode alias(String alias) {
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
    LiteralNode literalNode = (LiteralNode) o;
    // lit compares by its own equals, so an Integer 1 and a Long 1 are unequal even when the kind
    // is the same.
    return Objects.equals(this.type, literalNode.type) &&
        Objects.equals(this.kind, literalNode.kind) &&
        Objects.equals(this.lit, literalNode.lit) &&
        Objects.equals(this.alias, literalNode.alias);
  }

  @Override
  public int hashCode() {
    // Hashes lit through its own hashCode, matching how equals compares it, so equal literals hash
    // alike.
    return Objects.hash(type, kind, lit, alias);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LiteralNode {\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    kind: ").append(toIndentedString(kind)).append("\n");
    sb.append("    lit: ").append(toIndentedString(lit)).append("\n");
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
    // Indentation step shared by all fields; a lit whose toString spans lines is indented the same
    // way as a nested node.
    return o.toString().replace("\n", "\n    ");
  }
}
