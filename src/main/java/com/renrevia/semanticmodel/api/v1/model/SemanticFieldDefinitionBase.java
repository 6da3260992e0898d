/*
 * Holds the optional descriptive and display properties of a semantic field as a mutable bean that
 * Jackson reads and writes by the @JsonProperty keys on its getters. Each property can be set in
 * two ways that write the same field: a chaining method that returns this, or a plain setter.
 * equals, hashCode and toString all walk the same eleven properties, so a property added to the
 * class has to be added to all three. Every property may be null, and the schema marks none of
 * them as required.
 */
package com.renrevia.semanticmodel.api.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.io.Serializable;
import java.util.Objects;

import org.springframework.lang.Nullable;

/**
 * Properties shared by the semantic field definitions.
 */
public class SemanticFieldDefinitionBase implements Serializable {

  /**
   * Java serialization compares this value when it reads an instance back, so a stream written
   * under a different value is rejected.
   */
  private static final long serialVersionUID = 1L;

  @Nullable
  private String apiName;

  @Nullable
  private String label;

  @Nullable
  private String description;

  @Nullable
  private String externalId;

  @Nullable
  private String externalDataType;

  @Nullable
  private String dataObjectFieldName;

  @Nullable
  private String displayCategory;

  /**
   * Held as the nested enum below, and JSON carries the constant's string value rather than its
   * name.
   */
  @Nullable
  private DataTypeEnum dataType;

  /**
   * Boxed so that null can mean the property was not given, and no range check is applied to it
   * here.
   */
  @Nullable
  private Integer decimalPlace;

  /**
   * A boxed Boolean gives three states: null when absent, and true or false when set.
   */
  @Nullable
  private Boolean isVisible;

  /**
   * Uses the shared SemanticSortOrderEnum rather than a nested enum, so JSON text is turned into a
   * constant through that enum's fromValue.
   */
  @Nullable
  private SemanticSortOrderEnum sortOrder;

  /**
   * Data type of a semantic field.
   */
  public enum DataTypeEnum {
    ;

    /**
     * The string each constant is written as and read from in JSON, and the constructor sets it
     * once.
     */
    private String value;

    DataTypeEnum(String value) {
      this.value = value;
    }

    @JsonValue
    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      // String.valueOf prints the word null instead of throwing if a constant ever holds a null
      // value.
      return String.valueOf(value);
    }

    @JsonCreator
    public static DataTypeEnum fromValue(String value) {
      // Linear scan with an exact, case-sensitive match. A string that matches no constant raises
      // IllegalArgumentException, which Jackson reports as a failure to read the enclosing object.
      for (DataTypeEnum b : DataTypeEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
  }

  /**
   * The no-argument constructor leaves every property null, and Jackson needs it to create the
   * bean before it calls the setters.
   */
  public SemanticFieldDefinitionBase() {
    super();
  }

  /**
   * Chaining form of setApiName: it writes the same field and returns this, for example new
   * SemanticFieldDefinitionBase().apiName("a").label("b").
   */
  public SemanticFieldDefinitionBase apiName(String apiName) {
    this.apiName = apiName;
    return this;
  }

  @Schema(name = "apiName", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("apiName")
  public String getApiName() {
    return apiName;
  }

  public void setApiName(String apiName) {
    this.apiName = apiName;
  }

  public SemanticFieldDefinitionBase label(String label) {
    this.label = label;
    return this;
  }

  @Schema(name = "label", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("label")
  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public SemanticFieldDefinitionBase description(String description) {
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

  public SemanticFieldDefinitionBase externalId(String externalId) {
    this.externalId = externalId;
    return this;
  }

  @Schema(name = "externalId", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("externalId")
  public String getExternalId() {
    return externalId;
  }

  public void setExternalId(String externalId) {
    this.externalId = externalId;
  }

  public SemanticFieldDefinitionBase externalDataType(String externalDataType) {
    this.externalDataType = externalDataType;
    return this;
  }

  @Schema(name = "externalDataType", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("externalDataType")
  public String getExternalDataType() {
    return externalDataType;
  }

  public void setExternalDataType(String externalDataType) {
    this.externalDataType = externalDataType;
  }

  public SemanticFieldDefinitionBase dataObjectFieldName(String dataObjectFieldName) {
    this.dataObjectFieldName = dataObjectFieldName;
    return this;
  }

  @Schema(name = "dataObjectFieldName", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("dataObjectFieldName")
  public String getDataObjectFieldName() {
    return dataObjectFieldName;
  }

  public void setDataObjectFieldName(String dataObjectFieldName) {
    this.dataObjectFieldName = dataObjectFieldName;
  }

  public SemanticFieldDefinitionBase displayCategory(String displayCategory) {
    this.displayCategory = displayCategory;
    return this;
  }

  @Schema(name = "displayCategory", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("displayCategory")
  public String getDisplayCategory() {
    return displayCategory;
  }

  public void setDisplayCategory(String displayCategory) {
    this.displayCategory = displayCategory;
  }

  public SemanticFieldDefinitionBase dataType(DataTypeEnum dataType) {
    this.dataType = dataType;
    return this;
  }

  @Valid
  @Schema(name = "dataType", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("dataType")
  public DataTypeEnum getDataType() {
    return dataType;
  }

  public void setDataType(DataTypeEnum dataType) {
    this.dataType = dataType;
  }

  public SemanticFieldDefinitionBase decimalPlace(Integer decimalPlace) {
    this.decimalPlace = decimalPlace;
    return this;
  }

  @Schema(name = "decimalPlace", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("decimalPlace")
  public Integer getDecimalPlace() {
    return decimalPlace;
  }

  public void setDecimalPlace(Integer decimalPlace) {
    this.decimalPlace = decimalPlace;
  }

  public SemanticFieldDefinitionBase isVisible(Boolean isVisible) {
    this.isVisible = isVisible;
    return this;
  }

  @Schema(name = "isVisible", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("isVisible")
  public Boolean getIsVisible() {
    return isVisible;
  }

  public void setIsVisible(Boolean isVisible) {
    this.isVisible = isVisible;
  }

  public SemanticFieldDefinitionBase sortOrder(SemanticSortOrderEnum sortOrder) {
    this.sortOrder = sortOrder;
    return this;
  }

  @Valid
  @Schema(name = "sortOrder", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("sortOrder")
  public SemanticSortOrderEnum getSortOrder() {
    return sortOrder;
  }

  public void setSortOrder(SemanticSortOrderEnum sortOrder) {
    this.sortOrder = sortOrder;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Compares getClass() instead of using instanceof, so a subclass instance never equals a plain
    // SemanticFieldDefinitionBase even with identical properties, and equals stays symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SemanticFieldDefinitionBase semanticFieldDefinitionBase = (SemanticFieldDefinitionBase) o;
    // Objects.equals treats two nulls as equal, so two fresh instances with nothing set compare
    // equal.
    return Objects.equals(this.apiName, semanticFieldDefinitionBase.apiName) &&
        Objects.equals(this.label, semanticFieldDefinitionBase.label) &&
        Objects.equals(this.description, semanticFieldDefinitionBase.description) &&
        Objects.equals(this.externalId, semanticFieldDefinitionBase.externalId) &&
        Objects.equals(this.externalDataType, semanticFieldDefinitionBase.externalDataType) &&
        Objects.equals(this.dataObjectFieldName, semanticFieldDefinitionBase.dataObjectFieldName) &&
        Objects.equals(this.displayCategory, semanticFieldDefinitionBase.displayCategory) &&
        Objects.equals(this.dataType, semanticFieldDefinitionBase.dataType) &&
        Objects.equals(this.decimalPlace, semanticFieldDefinitionBase.decimalPlace) &&
        Objects.equals(this.isVisible, semanticFieldDefinitionBase.isVisible) &&
        Objects.equals(this.sortOrder, semanticFieldDefinitionBase.sortOrder);
  }

  @Override
  public int hashCode() {
    // Hashes the same eleven properties as equals so that equal instances get equal hashes, and
    // each null property contributes 0.
    return Objects.hash(apiName, label, description, externalId, externalDataType, dataObjectFieldName, displayCategory, dataType, decimalPlace, isVisible, sortOrder);
  }

  @Override
  public String toString() {
    // Writes one "name: value" line per property inside a "class SemanticFieldDefinitionBase {"
    // ... "}" block.
    StringBuilder sb = new StringBuilder();
    sb.append("class SemanticFieldDefinitionBase {\n");
    sb.append("    apiName: ").append(toIndentedString(apiName)).append("\n");
    sb.append("    label: ").append(toIndentedString(label)).append("\n");
    sb.append("    description: ").append(toIndentedString(description)).append("\n");
    sb.append("    externalId: ").append(toIndentedString(externalId)).append("\n");
    sb.append("    externalDataType: ").append(toIndentedString(externalDataType)).append("\n");
    sb.append("    dataObjectFieldName: ").append(toIndentedString(dataObjectFieldName)).append("\n");
    sb.append("    displayCategory: ").append(toIndentedString(displayCategory)).append("\n");
    sb.append("    dataType: ").append(toIndentedString(dataType)).append("\n");
    sb.append("    decimalPlace: ").append(toIndentedString(decimalPlace)).append("\n");
    sb.append("    isVisible: ").append(toIndentedString(isVisible)).append("\n");
    sb.append("    sortOrder: ").append(toIndentedString(sortOrder)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Checked first so that a null property prints as the word null instead of throwing on
    // toString.
    if (o == null) {
      return "null";
    }
    // For example, a nested value that prints "class X {\n    a: 1\n}" comes back as "class X {\n
    // a: 1\n    }", so its inner lines sit one level below this field.
    return o.toString().replace("\n", "\n    ");
  }
}
