/*
 * Models a query's datasource as a serializable bean that Jackson reads and writes under the names
 * datasourceLuid and workbookDatasourceId, both optional. Each field has a fluent setter that
 * returns this for chaining, plus a plain setter. No rule here says which of the two must be
 * present, so both, one or neither may be set. Equality, hashing and toString all cover the same
 * two fields.
 */
package com.elverel.microservice.headlessbi.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Objects;

import org.springframework.lang.Nullable;

/**
 * Datasource of a query: a published datasource LUID or a workbook datasource id.
 */
public class Datasource implements Serializable {

  private static final long serialVersionUID = 1L;

  @Nullable
  private String datasourceLuid;

  @Nullable
  private String workbookDatasourceId;

  public Datasource() {
    super();
  }

  public Datasource datasourceLuid(String datasourceLuid) {
    this.datasourceLuid = datasourceLuid;
    return this;
  }

  @Schema(name = "datasourceLuid", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("datasourceLuid")
  public String getDatasourceLuid() {
    return datasourceLuid;
  }

  public void setDatasourceLuid(String datasourceLuid) {
    this.datasourceLuid = datasourceLuid;
  }

  public Datasource workbookDatasourceId(String workbookDatasourceId) {
    this.workbookDatasourceId = workbookDatasourceId;
    return this;
  }

  @Schema(name = "workbookDatasourceId", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("workbookDatasourceId")
  public String getWorkbookDatasourceId() {
    return workbookDatasourceId;
  }

  public void setWorkbookDatasourceId(String workbookDatasourceId) {
    this.workbookDatasourceId = workbookDatasourceId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means an instance of a subclass never equals
    // a plain Datasource.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Datasource datasource = (Datasource) o;
    // Objects.equals treats two nulls as equal, so two freshly constructed, empty instances
    // compare equal.
    return Objects.equals(this.datasourceLuid, datasource.datasourceLuid) &&
        Objects.equals(this.workbookDatasourceId, datasource.workbookDatasourceId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(datasourceLuid, workbookDatasourceId);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Datasource {\n");
    sb.append("    datasourceLuid: ").append(toIndentedString(datasourceLuid)).append("\n");
    sb.append("    workbookDatasourceId: ").append(toIndentedString(workbookDatasourceId)).append("\n");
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
    // Indents each embedded newline by four spaces so a nested value's multi-line text lines up
    // under its label; for example "a\nb" becomes "a\n    b".
    return o.toString().replace("\n", "\n    ");
  }
}
