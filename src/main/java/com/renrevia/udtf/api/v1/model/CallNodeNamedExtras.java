/*
 * A mutable, serializable holder for three optional literal arguments to a call: unit, decimals
 * and format. Any of the three may be null, which means absent. Each field has two writers: a
 * fluent method that returns this so calls can be chained, and a void setter for bean-style
 * binding. Jackson maps the JSON properties of the same names through the annotated getters. Those
 * getters also carry @Valid, so bean validation reaches into each nested LiteralNode. equals and
 * hashCode compare all three fields by value.
 */
package com.renrevia.udtf.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.io.Serializable;
import java.util.Objects;

import org.springframework.lang.Nullable;

/**
 * Required for DATE_TRUNC, TIMESTAMPTRUNC, DATE_ADD, DATE_PART. Certain functions that don&#39;t use args. Not supporting delimiter.
 */

@Schema(name = "CallNode_named_extras", description = "Required for DATE_TRUNC, TIMESTAMPTRUNC, DATE_ADD, DATE_PART. Certain functions that don't use args. Not supporting delimiter.")
@JsonTypeName("CallNode_named_extras")
public class CallNodeNamedExtras implements Serializable {

  /**
   * Java serialization of an instance only succeeds if the LiteralNode values it holds are
   * serializable too. Changing the fields while keeping this 1L affects whether older serialized
   * forms still read correctly.
   */
  private static final long serialVersionUID = 1L;

  @Nullable
  private LiteralNode unit;

  @Nullable
  private LiteralNode decimals;

  @Nullable
  private LiteralNode format;

  /**
   * Chaining example: new CallNodeNamedExtras().unit(u).format(f) sets unit and format and leaves
   * decimals null.
   */
  public CallNodeNamedExtras unit(LiteralNode unit) {
    this.unit = unit;
    return this;
  }

  /**
   * Get unit
   * @return unit
   */
  @Valid 
  @Schema(name = "unit", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("unit")
  public LiteralNode getUnit() {
    // With @Valid on this getter, a validator checks the returned LiteralNode's own constraints,
    // and a null unit is skipped rather than rejected.
    return unit;
  }

  public void setUnit(LiteralNode unit) {
    this.unit = unit;
  }

  public CallNodeNamedExtras decimals(LiteralNode decimals) {
    this.decimals = decimals;
    return this;
  }

  /**
   * Get decimals
   * @return decimals
   */
  @Valid 
  @Schema(name = "decimals", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("decimals")
  public LiteralNode getDecimals() {
    return decimals;
  }

  public void setDecimals(LiteralNode decimals) {
    this.decimals = decimals;
  }

  public CallNodeNamedExtras format(LiteralNode format) {
    this.format = format;
    return this;
  }

  /**
   * Get format
   * @return format
   */
  @Valid 
  @Schema(name = "format", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("format")
  public LiteralNode getFormat() {
    return format;
  }

  public void setFormat(LiteralNode format) {
    this.format = format;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass instead of using instanceof means an instance of a subclass is never
    // equal to a plain instance.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CallNodeNamedExtras callNodeNamedExtras = (CallNodeNamedExtras) o;
    // Objects.equals treats two nulls as equal, so two instances with all fields unset compare
    // equal.
    return Objects.equals(this.unit, callNodeNamedExtras.unit) &&
        Objects.equals(this.decimals, callNodeNamedExtras.decimals) &&
        Objects.equals(this.format, callNodeNamedExtras.format);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal instances always produce the
    // same hash.
    return Objects.hash(unit, decimals, format);
  }

  @Override
  public String toString() {
    // Output example: the header line, one line per field (an unset field prints as "    unit:
    // null"), then a closing brace.
    StringBuilder sb = new StringBuilder();
    sb.append("class CallNodeNamedExtras {\n");
    sb.append("    unit: ").append(toIndentedString(unit)).append("\n");
    sb.append("    decimals: ").append(toIndentedString(decimals)).append("\n");
    sb.append("    format: ").append(toIndentedString(format)).append("\n");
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
    // Indents every line after the first: "a\nb" becomes "a\n    b", so a nested object's
    // multi-line text stays aligned under its field label.
    return o.toString().replace("\n", "\n    ");
  }
}
