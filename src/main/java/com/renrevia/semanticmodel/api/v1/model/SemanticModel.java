package com.renrevia.semanticmodel.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.lang.Nullable;

/**
 * Mutable transfer object for one datasource's semantic model. Jackson serializes it through the
 * annotated getters. Every field may be null. The list fields start empty, but any setter can
 * replace them with null, so readers should not assume a list is non-null.
 */
public class SemanticModel  implements Serializable {

  /**
   * Java serialization checks this value when reading. Serializing a model also requires every
   * element type in its lists to be Serializable.
   */
  private static final long serialVersionUID = 1L;

  @Nullable
  private String apiName;

  /**
   * Starts as an empty list, so a freshly built model serializes an empty array rather than null.
   */
  @Valid
  private List<@Valid SemanticDataObject> semanticDataObjects = new ArrayList<>();

  @Valid
  private List<@Valid SemanticRelationship> semanticRelationships = new ArrayList<>();

  @Valid
  private List<SemanticCalculation> semanticCalculatedDimensions = new ArrayList<>();

  @Valid
  private List<SemanticCalculation> semanticCalculatedMeasurements = new ArrayList<>();

  @Valid
  private List<@Valid SemanticParameter> semanticParameters = new ArrayList<>();

  @Valid
  private List<@Valid ExternalConnection> externalConnections = new ArrayList<>();

  @Nullable
  private String id;

  @Nullable
  private String businessPreferences;

  @Nullable
  private String description;

  @Nullable
  private String label;

  @Nullable
  private String lastModifiedDate;

  @Nullable
  private String dataspace;

  /**
   * Semantic context statements from Tableau Knowledge. Each entry is an NL instruction for the LLM. Do not inline into description fields.
   */
  @Valid
  private List<@Valid SemanticContextEntry> semanticContext = new ArrayList<>();

  /**
   * Fluent setters return this so a model can be built in one chained expression. Apart from that
   * they behave exactly like the matching plain setters.
   */
  public SemanticModel apiName(String apiName) {
    this.apiName = apiName;
    return this;
  }

  /**
   * Datasource identifier passed through unchanged from VizQL. Format: 'siteLuid_workbookLuid_datasourceId' for workbook-embedded, or 'datasourceLuid' for published. Special characters (dots, spaces) are preserved. Example: 'site_workbook_sqlproxy.0n3nurs...' (dot preserved). Used by clients to reference this model in queries.
   * @return apiName
   */
  @Schema(name = "apiName", description = "Datasource identifier passed through unchanged from VizQL. Format: 'siteLuid_workbookLuid_datasourceId' for workbook-embedded, or 'datasourceLuid' for published. Special characters (dots, spaces) are preserved. Example: 'site_workbook_sqlproxy.0n3nurs...' (dot preserved). Used by clients to reference this model in queries.", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("apiName")
  public String getApiName() {
    return apiName;
  }

  public void setApiName(String apiName) {
    this.apiName = apiName;
  }

  /**
   * Stores the caller's list itself, not a copy. Later add*Item calls on this model also change
   * the caller's list, and the caller's later changes show up here. The same holds for every list
   * setter and fluent list method.
   */
  public SemanticModel semanticDataObjects(List<@Valid SemanticDataObject> semanticDataObjects) {
    this.semanticDataObjects = semanticDataObjects;
    return this;
  }

  /**
   * Add an item to semanticDataObjects
   * @param semanticDataObjectsItem the new item to add
   * @return the same instance of the current object
   */
  public SemanticModel addSemanticDataObjectsItem(SemanticDataObject semanticDataObjectsItem) {
    // The list is null here only after a setter or fluent method was given null. Recreating it
    // lets the add succeed instead of throwing NullPointerException.
    if (this.semanticDataObjects == null) {
      this.semanticDataObjects = new ArrayList<>();
    }
    // Duplicates and null items are accepted as they are; no uniqueness or null check is made.
    this.semanticDataObjects.add(semanticDataObjectsItem);
    return this;
  }

  @Valid
  @Schema(name = "semanticDataObjects", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("semanticDataObjects")
  public List<@Valid SemanticDataObject> getSemanticDataObjects() {
    return semanticDataObjects;
  }

  public void setSemanticDataObjects(List<@Valid SemanticDataObject> semanticDataObjects) {
    this.semanticDataObjects = semanticDataObjects;
  }

  public SemanticModel semanticRelationships(List<@Valid SemanticRelationship> semanticRelationships) {
    this.semanticRelationships = semanticRelationships;
    return this;
  }

  /**
   * Add an item to semanticRelationships
   * @param semanticRelationshipsItem the new item to add
   * @return the same instance of the current object
   */
  public SemanticModel addSemanticRelationshipsItem(SemanticRelationship semanticRelationshipsItem) {
    if (this.semanticRelationships == null) {
      this.semanticRelationships = new ArrayList<>();
    }
    this.semanticRelationships.add(semanticRelationshipsItem);
    return this;
  }

  @Valid
  @Schema(name = "semanticRelationships", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("semanticRelationships")
  public List<@Valid SemanticRelationship> getSemanticRelationships() {
    return semanticRelationships;
  }

  public void setSemanticRelationships(List<@Valid SemanticRelationship> semanticRelationships) {
    this.semanticRelationships = semanticRelationships;
  }

  public SemanticModel semanticCalculatedDimensions(List<SemanticCalculation> semanticCalculatedDimensions) {
    this.semanticCalculatedDimensions = semanticCalculatedDimensions;
    return this;
  }

  /**
   * Add an item to semanticCalculatedDimensions
   * @param semanticCalculatedDimensionsItem the new item to add
   * @return the same instance of the current object
   */
  public SemanticModel addSemanticCalculatedDimensionsItem(SemanticCalculation semanticCalculatedDimensionsItem) {
    if (this.semanticCalculatedDimensions == null) {
      this.semanticCalculatedDimensions = new ArrayList<>();
    }
    this.semanticCalculatedDimensions.add(semanticCalculatedDimensionsItem);
    return this;
  }

  @Valid
  @Schema(name = "semanticCalculatedDimensions", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("semanticCalculatedDimensions")
  public List<SemanticCalculation> getSemanticCalculatedDimensions() {
    return semanticCalculatedDimensions;
  }

  public void setSemanticCalculatedDimensions(List<SemanticCalculation> semanticCalculatedDimensions) {
    this.semanticCalculatedDimensions = semanticCalculatedDimensions;
  }

  public SemanticModel semanticCalculatedMeasurements(List<SemanticCalculation> semanticCalculatedMeasurements) {
    this.semanticCalculatedMeasurements = semanticCalculatedMeasurements;
    return this;
  }

  /**
   * Add an item to semanticCalculatedMeasurements
   * @param semanticCalculatedMeasurementsItem the new item to add
   * @return the same instance of the current object
   */
  public SemanticModel addSemanticCalculatedMeasurementsItem(SemanticCalculation semanticCalculatedMeasurementsItem) {
    if (this.semanticCalculatedMeasurements == null) {
      this.semanticCalculatedMeasurements = new ArrayList<>();
    }
    this.semanticCalculatedMeasurements.add(semanticCalculatedMeasurementsItem);
    return this;
  }

  @Valid
  @Schema(name = "semanticCalculatedMeasurements", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("semanticCalculatedMeasurements")
  public List<SemanticCalculation> getSemanticCalculatedMeasurements() {
    return semanticCalculatedMeasurements;
  }

  public void setSemanticCalculatedMeasurements(List<SemanticCalculation> semanticCalculatedMeasurements) {
    this.semanticCalculatedMeasurements = semanticCalculatedMeasurements;
  }

  public SemanticModel semanticParameters(List<@Valid SemanticParameter> semanticParameters) {
    this.semanticParameters = semanticParameters;
    return this;
  }

  /**
   * Add an item to semanticParameters
   * @param semanticParametersItem the new item to add
   * @return the same instance of the current object
   */
  public SemanticModel addSemanticParametersItem(SemanticParameter semanticParametersItem) {
    if (this.semanticParameters == null) {
      this.semanticParameters = new ArrayList<>();
    }
    this.semanticParameters.add(semanticParametersItem);
    return this;
  }

  @Valid
  @Schema(name = "semanticParameters", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("semanticParameters")
  public List<@Valid SemanticParameter> getSemanticParameters() {
    return semanticParameters;
  }

  public void setSemanticParameters(List<@Valid SemanticParameter> semanticParameters) {
    this.semanticParameters = semanticParameters;
  }

  public SemanticModel externalConnections(List<@Valid ExternalConnection> externalConnections) {
    this.externalConnections = externalConnections;
    return this;
  }

  /**
   * Add an item to externalConnections
   * @param externalConnectionsItem the new item to add
   * @return the same instance of the current object
   */
  public SemanticModel addExternalConnectionsItem(ExternalConnection externalConnectionsItem) {
    if (this.externalConnections == null) {
      this.externalConnections = new ArrayList<>();
    }
    this.externalConnections.add(externalConnectionsItem);
    return this;
  }

  @Valid
  @Schema(name = "externalConnections", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("externalConnections")
  public List<@Valid ExternalConnection> getExternalConnections() {
    return externalConnections;
  }

  public void setExternalConnections(List<@Valid ExternalConnection> externalConnections) {
    this.externalConnections = externalConnections;
  }

  public SemanticModel id(String id) {
    this.id = id;
    return this;
  }

  /**
   * Datasource identifier extracted from apiName. For workbook-embedded: the workbookDatasourceId portion (e.g., 'sqlproxy.0n3nurs...'). For published datasources: the datasourceLuid. Note: This field is now redundant since apiName is no longer sanitized - both contain the same special characters. May be deprecated in future.
   * @return id
   */
  @Schema(name = "id", description = "Datasource identifier extracted from apiName. For workbook-embedded: the workbookDatasourceId portion (e.g., 'sqlproxy.0n3nurs...'). For published datasources: the datasourceLuid. Note: This field is now redundant since apiName is no longer sanitized - both contain the same special characters. May be deprecated in future.", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("id")
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public SemanticModel businessPreferences(String businessPreferences) {
    this.businessPreferences = businessPreferences;
    return this;
  }

  @Schema(name = "businessPreferences", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("businessPreferences")
  public String getBusinessPreferences() {
    return businessPreferences;
  }

  public void setBusinessPreferences(String businessPreferences) {
    this.businessPreferences = businessPreferences;
  }

  public SemanticModel description(String description) {
    this.description = description;
    return this;
  }

  @Schema(name = "description", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("description")
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public SemanticModel label(String label) {
    this.label = label;
    return this;
  }

  /**
   * Human-readable display name for the datasource. Populated from VizQL datasource label trailer when available, otherwise falls back to apiName. Example: 'My Sales Data' or 'silver_hls'.
   * @return label
   */
  @Schema(name = "label", description = "Human-readable display name for the datasource. Populated from VizQL datasource label trailer when available, otherwise falls back to apiName. Example: 'My Sales Data' or 'silver_hls'.", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("label")
  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public SemanticModel lastModifiedDate(String lastModifiedDate) {
    this.lastModifiedDate = lastModifiedDate;
    return this;
  }

  /**
   * ISO-8601 workbook last-modified when provided by VizQL metadata trailers, or metadata read time on the VDS path; populated by Headless BI when translating to SDM.
   * @return lastModifiedDate
   */
  @Schema(name = "lastModifiedDate", description = "ISO-8601 workbook last-modified when provided by VizQL metadata trailers, or metadata read time on the VDS path; populated by Headless BI when translating to SDM.", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("lastModifiedDate")
  public String getLastModifiedDate() {
    return lastModifiedDate;
  }

  public void setLastModifiedDate(String lastModifiedDate) {
    this.lastModifiedDate = lastModifiedDate;
  }

  public SemanticModel dataspace(String dataspace) {
    this.dataspace = dataspace;
    return this;
  }

  @Schema(name = "dataspace", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("dataspace")
  public String getDataspace() {
    return dataspace;
  }

  public void setDataspace(String dataspace) {
    this.dataspace = dataspace;
  }

  public SemanticModel semanticContext(List<@Valid SemanticContextEntry> semanticContext) {
    this.semanticContext = semanticContext;
    return this;
  }

  /**
   * Add an item to semanticContext
   * @param semanticContextItem the new item to add
   * @return the same instance of the current object
   */
  public SemanticModel addSemanticContextItem(SemanticContextEntry semanticContextItem) {
    if (this.semanticContext == null) {
      this.semanticContext = new ArrayList<>();
    }
    this.semanticContext.add(semanticContextItem);
    return this;
  }

  /**
   * Semantic context statements from Tableau Knowledge. Each entry is an NL instruction for the LLM. Do not inline into description fields.
   * @return semanticContext
   */
  @Valid
  @Schema(name = "semanticContext", description = "Semantic context statements from Tableau Knowledge. Each entry is an NL instruction for Examplecorp's LLM. Do not inline into description fields.", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("semanticContext")
  public List<@Valid SemanticContextEntry> getSemanticContext() {
    return semanticContext;
  }

  public void setSemanticContext(List<@Valid SemanticContextEntry> semanticContext) {
    this.semanticContext = semanticContext;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass instead of using instanceof means a subclass instance is never equal to a
    // SemanticModel, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // When adding a field, update equals, hashCode and toString together, or equal models may hash
    // differently or print incompletely.
    SemanticModel semanticModel = (SemanticModel) o;
    // Lists are compared element by element in order. The same items in a different order make two
    // models unequal, and a null list never equals an empty one.
    return Objects.equals(this.apiName, semanticModel.apiName) &&
        Objects.equals(this.semanticDataObjects, semanticModel.semanticDataObjects) &&
        Objects.equals(this.semanticRelationships, semanticModel.semanticRelationships) &&
        Objects.equals(this.semanticCalculatedDimensions, semanticModel.semanticCalculatedDimensions) &&
        Objects.equals(this.semanticCalculatedMeasurements, semanticModel.semanticCalculatedMeasurements) &&
        Objects.equals(this.semanticParameters, semanticModel.semanticParameters) &&
        Objects.equals(this.externalConnections, semanticModel.externalConnections) &&
        Objects.equals(this.id, semanticModel.id) &&
        Objects.equals(this.businessPreferences, semanticModel.businessPreferences) &&
        Objects.equals(this.description, semanticModel.description) &&
        Objects.equals(this.label, semanticModel.label) &&
        Objects.equals(this.lastModifiedDate, semanticModel.lastModifiedDate) &&
        Objects.equals(this.dataspace, semanticModel.dataspace) &&
        Objects.equals(this.semanticContext, semanticModel.semanticContext);
  }

  @Override
  public int hashCode() {
    // Must hash exactly the fields that equals compares. The lists are mutable and included, so
    // adding an item changes the hash. A model changed while it is held in a HashSet or used as a
    // HashMap key will no longer be found.
    return Objects.hash(apiName, semanticDataObjects, semanticRelationships, semanticCalculatedDimensions, semanticCalculatedMeasurements, semanticParameters, externalConnections, id, businessPreferences, description, label, lastModifiedDate, dataspace, semanticContext);
  }

  @Override
  public String toString() {
    // Prints every field in full, including long text such as description and businessPreferences.
    // Nested objects use their own toString.
    StringBuilder sb = new StringBuilder();
    sb.append("class SemanticModel {\n");
    sb.append("    apiName: ").append(toIndentedString(apiName)).append("\n");
    sb.append("    semanticDataObjects: ").append(toIndentedString(semanticDataObjects)).append("\n");
    sb.append("    semanticRelationships: ").append(toIndentedString(semanticRelationships)).append("\n");
    sb.append("    semanticCalculatedDimensions: ").append(toIndentedString(semanticCalculatedDimensions)).append("\n");
    sb.append("    semanticCalculatedMeasurements: ").append(toIndentedString(semanticCalculatedMeasurements)).append("\n");
    sb.append("    semanticParameters: ").append(toIndentedString(semanticParameters)).append("\n");
    sb.append("    externalConnections: ").append(toIndentedString(externalConnections)).append("\n");
    sb.append("    id: ").append(toIndentedString(id)).append("\n");
    sb.append("    businessPreferences: ").append(toIndentedString(businessPreferences)).append("\n");
    sb.append("    description: ").append(toIndentedString(description)).append("\n");
    sb.append("    label: ").append(toIndentedString(label)).append("\n");
    sb.append("    lastModifiedDate: ").append(toIndentedString(lastModifiedDate)).append("\n");
    sb.append("    dataspace: ").append(toIndentedString(dataspace)).append("\n");
    sb.append("    semanticContext: ").append(toIndentedString(semanticContext)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Null fields print as the text null instead of throwing.
    if (o == null) {
      return "null";
    }
    // Adds four spaces after every newline so nested output sits under its field. For example,
    // "class X {\n    a: 1\n}" becomes "class X {\n        a: 1\n    }".
    return o.toString().replace("\n", "\n    ");
  }
}
