/*
 * The top-level body of a query request, bundling a Datasource, a Query and a
 * QueryDatasourceOptions. Each part is optional and mapped by Jackson under its own name. The
 * @Valid on each getter cascades bean validation into the nested object when it is present.
 * equals, hashCode and toString recurse into the three parts, so the request's text nests each
 * part's text one level deeper.
 */
package com.elverel.microservice.headlessbi.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.io.Serializable;
import java.util.Objects;

import org.springframework.lang.Nullable;

/**
 * Query request: the datasource, the query and its options.
 */
public class QueryRequest implements Serializable {

  private static final long serialVersionUID = 1L;

  @Nullable
  private Datasource datasource;

  @Nullable
  private Query query;

  @Nullable
  private QueryDatasourceOptions options;

  public QueryRequest() {
    super();
  }

  public QueryRequest datasource(Datasource datasource) {
    this.datasource = datasource;
    return this;
  }

  @Valid
  @Schema(name = "datasource", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("datasource")
  public Datasource getDatasource() {
    return datasource;
  }

  public void setDatasource(Datasource datasource) {
    this.datasource = datasource;
  }

  public QueryRequest query(Query query) {
    this.query = query;
    return this;
  }

  @Valid
  @Schema(name = "query", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("query")
  public Query getQuery() {
    return query;
  }

  public void setQuery(Query query) {
    this.query = query;
  }

  public QueryRequest options(QueryDatasourceOptions options) {
    this.options = options;
    return this;
  }

  @Valid
  @Schema(name = "options", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("options")
  public QueryDatasourceOptions getOptions() {
    return options;
  }

  public void setOptions(QueryDatasourceOptions options) {
    this.options = options;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    QueryRequest queryRequest = (QueryRequest) o;
    // Delegates to each part's equals, so two requests are equal only when the datasource, query
    // and options all match field by field.
    return Objects.equals(this.datasource, queryRequest.datasource) &&
        Objects.equals(this.query, queryRequest.query) &&
        Objects.equals(this.options, queryRequest.options);
  }

  @Override
  public int hashCode() {
    // Objects.hash calls each part's hashCode, so the value changes whenever a nested field or
    // list changes; a request used as a hash key must not be mutated afterwards.
    return Objects.hash(datasource, query, options);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class QueryRequest {\n");
    sb.append("    datasource: ").append(toIndentedString(datasource)).append("\n");
    sb.append("    query: ").append(toIndentedString(query)).append("\n");
    sb.append("    options: ").append(toIndentedString(options)).append("\n");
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
    // Shifts every line after the first of a nested part's text four more spaces, so the lines of
    // a Datasource's block sit under the datasource label.
    return o.toString().replace("\n", "\n    ");
  }
}
