/*
 * Models a query filter: the FilterField it applies to and a kind from FilterTypeEnum, whose only
 * constant is SET. The enum is written and read as its string value through JsonValue and
 * JsonCreator. Its fromValue throws IllegalArgumentException for any other string, null included.
 * SetFilter extends this class and reuses its constructor, fluent setters, equals and hashCode.
 */
package com.elverel.microservice.headlessbi.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.io.Serializable;
import java.util.Objects;

import org.springframework.lang.Nullable;

/**
 * Filter of a query.
 */
public class Filter implements Serializable {

  private static final long serialVersionUID = 1L;

  @Nullable
  private FilterField field;

  @Nullable
  private FilterTypeEnum filterType;

  /**
   * Kind of the filter.
   */
  public enum FilterTypeEnum {

    SET("SET");

    private String value;

    FilterTypeEnum(String value) {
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

    @JsonCreator
    public static FilterTypeEnum fromValue(String value) {
      // Matches each constant's value case-sensitively, so "set" is rejected; null matches nothing
      // and also ends in the exception.
      for (FilterTypeEnum b : FilterTypeEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
  }

  public Filter() {
    super();
  }

  /**
   * This two-argument constructor lets SetFilter set the inherited field and type through super.
   */
  public Filter(FilterField field, FilterTypeEnum filterType) {
    this.field = field;
    this.filterType = filterType;
  }

  public Filter field(FilterField field) {
    this.field = field;
    return this;
  }

  @Valid
  @Schema(name = "field", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("field")
  public FilterField getField() {
    return field;
  }

  public void setField(FilterField field) {
    this.field = field;
  }

  public Filter filterType(FilterTypeEnum filterType) {
    this.filterType = filterType;
    return this;
  }

  @Valid
  @Schema(name = "filterType", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("filterType")
  public FilterTypeEnum getFilterType() {
    return filterType;
  }

  public void setFilterType(FilterTypeEnum filterType) {
    this.filterType = filterType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The getClass comparison means a Filter never equals a SetFilter, even with the same field
    // and type, and keeps SetFilter's equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Filter filter = (Filter) o;
    return Objects.equals(this.field, filter.field) &&
        Objects.equals(this.filterType, filter.filterType);
  }

  @Override
  public int hashCode() {
    return Objects.hash(field, filterType);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Filter {\n");
    sb.append("    field: ").append(toIndentedString(field)).append("\n");
    sb.append("    filterType: ").append(toIndentedString(filterType)).append("\n");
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
    // Indents embedded newlines by four spaces so the nested FilterField text lines up under the
    // field label.
    return o.toString().replace("\n", "\n    ");
  }
}
