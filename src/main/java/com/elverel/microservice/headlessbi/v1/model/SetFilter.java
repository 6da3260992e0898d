/*
 * Adds to Filter a list of values, starting empty, which Jackson writes under the name values next
 * to the inherited field and filterType. The overridden fluent setters return SetFilter so that
 * chains keep the subtype. equals, hashCode and toString fold in the superclass's versions.
 */
package com.elverel.microservice.headlessbi.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Filter that keeps the rows whose field value is in a set of values.
 */
public class SetFilter extends Filter implements Serializable {

  private static final long serialVersionUID = 1L;

  @Valid
  private List<@Valid Object> values = new ArrayList<>();

  public SetFilter() {
    super();
  }

  /**
   * Stores the given list itself, not a copy.
   */
  public SetFilter(List<Object> values, FilterField field, Filter.FilterTypeEnum filterType) {
    super(field, filterType);
    this.values = values;
  }

  public SetFilter values(List<@Valid Object> values) {
    this.values = values;
    return this;
  }

  public SetFilter addValuesItem(Object valuesItem) {
    if (this.values == null) {
      this.values = new ArrayList<>();
    }
    this.values.add(valuesItem);
    return this;
  }

  @Valid
  @Schema(name = "values", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("values")
  public List<@Valid Object> getValues() {
    return values;
  }

  public void setValues(List<@Valid Object> values) {
    this.values = values;
  }

  @Override
  public SetFilter field(FilterField field) {
     // Delegates to Filter's setter and returns this typed as SetFilter, so a chain such as
     // field(...).values(...) still compiles.
     super.field(field);
     return this;
  }

  @Override
  public SetFilter filterType(FilterTypeEnum filterType) {
     super.filterType(filterType);
     return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SetFilter setFilter = (SetFilter) o;
    // super.equals repeats the getClass check and then compares field and filterType, so a
    // SetFilter equals only another SetFilter with the same values, field and type.
    return Objects.equals(this.values, setFilter.values) &&
        super.equals(o);
  }

  @Override
  public int hashCode() {
    // Mixing in super.hashCode keeps the hash consistent with equals, which also compares the
    // inherited fields.
    return Objects.hash(values, super.hashCode());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class SetFilter {\n");
    // The superclass text is nested as one indented block, so the output shows a class SetFilter
    // line with the whole class Filter block inside it.
    sb.append("    ").append(toIndentedString(super.toString())).append("\n");
    sb.append("    values: ").append(toIndentedString(values)).append("\n");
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
