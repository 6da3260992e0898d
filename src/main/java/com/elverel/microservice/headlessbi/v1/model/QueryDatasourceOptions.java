/*
 * Carries two optional query options, each a boxed Boolean that Jackson maps under its own name. A
 * request may leave either one out, and it then stays null, which is distinct from false. The code
 * here gives neither option a default.
 */
package com.elverel.microservice.headlessbi.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Objects;

import org.springframework.lang.Nullable;

/**
 * Options of a query on a datasource.
 */
public class QueryDatasourceOptions implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Null means the option was not sent, so unboxing it without a check throws
   * NullPointerException.
   */
  @Nullable
  private Boolean interpretFieldCaptionsAsFieldNames;

  @Nullable
  private Boolean disaggregate;

  public QueryDatasourceOptions() {
    super();
  }

  public QueryDatasourceOptions interpretFieldCaptionsAsFieldNames(Boolean interpretFieldCaptionsAsFieldNames) {
    this.interpretFieldCaptionsAsFieldNames = interpretFieldCaptionsAsFieldNames;
    return this;
  }

  @Schema(name = "interpretFieldCaptionsAsFieldNames", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("interpretFieldCaptionsAsFieldNames")
  public Boolean getInterpretFieldCaptionsAsFieldNames() {
    return interpretFieldCaptionsAsFieldNames;
  }

  public void setInterpretFieldCaptionsAsFieldNames(Boolean interpretFieldCaptionsAsFieldNames) {
    this.interpretFieldCaptionsAsFieldNames = interpretFieldCaptionsAsFieldNames;
  }

  public QueryDatasourceOptions disaggregate(Boolean disaggregate) {
    this.disaggregate = disaggregate;
    return this;
  }

  @Schema(name = "disaggregate", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("disaggregate")
  public Boolean getDisaggregate() {
    return disaggregate;
  }

  public void setDisaggregate(Boolean disaggregate) {
    this.disaggregate = disaggregate;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    QueryDatasourceOptions queryDatasourceOptions = (QueryDatasourceOptions) o;
    // Null, true and false are three distinct values here, so an unset option never equals one set
    // to false.
    return Objects.equals(this.interpretFieldCaptionsAsFieldNames, queryDatasourceOptions.interpretFieldCaptionsAsFieldNames) &&
        Objects.equals(this.disaggregate, queryDatasourceOptions.disaggregate);
  }

  @Override
  public int hashCode() {
    return Objects.hash(interpretFieldCaptionsAsFieldNames, disaggregate);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class QueryDatasourceOptions {\n");
    sb.append("    interpretFieldCaptionsAsFieldNames: ").append(toIndentedString(interpretFieldCaptionsAsFieldNames)).append("\n");
    // An unset option prints as null, not as false.
    sb.append("    disaggregate: ").append(toIndentedString(disaggregate)).append("\n");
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
    // Indents embedded newlines by four spaces; a Boolean's text has none, so its value passes
    // through unchanged.
    return o.toString().replace("\n", "\n    ");
  }
}
