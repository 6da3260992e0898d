/*
 * Models a query as two lists, fields and filters, which both start empty and which Jackson maps
 * under those names. Items can be appended one at a time, or a whole list can be swapped in. The
 * list-taking setters store the caller's list itself, so later changes made through either
 * reference show in both.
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
 * Query: its fields and filters.
 */
public class Query implements Serializable {

  private static final long serialVersionUID = 1L;

  @Valid
  private List<@Valid Field> fields = new ArrayList<>();

  @Valid
  private List<@Valid Filter> filters = new ArrayList<>();

  public Query() {
    super();
  }

  public Query fields(List<@Valid Field> fields) {
    this.fields = fields;
    return this;
  }

  public Query addFieldsItem(Field fieldsItem) {
    // The setters accept null, so the add method creates a new empty list before appending instead
    // of throwing.
    if (this.fields == null) {
      this.fields = new ArrayList<>();
    }
    this.fields.add(fieldsItem);
    return this;
  }

  @Valid
  @Schema(name = "fields", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("fields")
  public List<@Valid Field> getFields() {
    return fields;
  }

  public void setFields(List<@Valid Field> fields) {
    this.fields = fields;
  }

  public Query filters(List<@Valid Filter> filters) {
    this.filters = filters;
    return this;
  }

  public Query addFiltersItem(Filter filtersItem) {
    if (this.filters == null) {
      this.filters = new ArrayList<>();
    }
    this.filters.add(filtersItem);
    return this;
  }

  @Valid
  @Schema(name = "filters", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("filters")
  public List<@Valid Filter> getFilters() {
    return filters;
  }

  public void setFilters(List<@Valid Filter> filters) {
    this.filters = filters;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Query query = (Query) o;
    // List equality is ordered and element by element, so the same fields in another order make a
    // different query.
    return Objects.equals(this.fields, query.fields) &&
        Objects.equals(this.filters, query.filters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(fields, filters);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Query {\n");
    sb.append("    fields: ").append(toIndentedString(fields)).append("\n");
    sb.append("    filters: ").append(toIndentedString(filters)).append("\n");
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
