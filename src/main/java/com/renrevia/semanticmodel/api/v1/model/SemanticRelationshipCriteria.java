/*
 * Holds one join condition between two fields: the API names of the left and right fields, the
 * operator joining them, and a reference type for each side. All five fields start null and are
 * optional in the schema. Each field has a setter and a fluent method that assign it directly; the
 * fluent ones return this so calls can be chained. equals, hashCode and toString each cover
 * exactly these five fields.
 */
package com.renrevia.semanticmodel.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.io.Serializable;
import java.util.Objects;

import org.springframework.lang.Nullable;

public class SemanticRelationshipCriteria   implements Serializable {

  /**
   * Changing this value makes instances serialized under the old value fail to deserialize.
   */
  private static final long serialVersionUID = 1L;

  /**
   * No constructor sets any field, so each getter can return null until a setter or fluent method
   * has run.
   */
  @Nullable
  private String leftSemanticFieldApiName;

  @Nullable
  private String rightSemanticFieldApiName;

  @Nullable
  private SemanticJoinOperatorTypeEnum joinOperator;

  @Nullable
  private SemanticJoinFieldReferenceTypeEnum leftFieldType;

  @Nullable
  private SemanticJoinFieldReferenceTypeEnum rightFieldType;

  /**
   * Returns this, so new
   * SemanticRelationshipCriteria().leftSemanticFieldApiName("a").rightSemanticFieldApiName("b")
   * ends in the same state as calling the two setters.
   */
  public SemanticRelationshipCriteria leftSemanticFieldApiName(String leftSemanticFieldApiName) {
    this.leftSemanticFieldApiName = leftSemanticFieldApiName;
    return this;
  }

  @Schema(name = "leftSemanticFieldApiName", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("leftSemanticFieldApiName")
  public String getLeftSemanticFieldApiName() {
    return leftSemanticFieldApiName;
  }

  public void setLeftSemanticFieldApiName(String leftSemanticFieldApiName) {
    this.leftSemanticFieldApiName = leftSemanticFieldApiName;
  }

  public SemanticRelationshipCriteria rightSemanticFieldApiName(String rightSemanticFieldApiName) {
    this.rightSemanticFieldApiName = rightSemanticFieldApiName;
    return this;
  }

  @Schema(name = "rightSemanticFieldApiName", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("rightSemanticFieldApiName")
  public String getRightSemanticFieldApiName() {
    return rightSemanticFieldApiName;
  }

  public void setRightSemanticFieldApiName(String rightSemanticFieldApiName) {
    this.rightSemanticFieldApiName = rightSemanticFieldApiName;
  }

  public SemanticRelationshipCriteria joinOperator(SemanticJoinOperatorTypeEnum joinOperator) {
    this.joinOperator = joinOperator;
    return this;
  }

  @Valid
  @Schema(name = "joinOperator", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("joinOperator")
  public SemanticJoinOperatorTypeEnum getJoinOperator() {
    return joinOperator;
  }

  public void setJoinOperator(SemanticJoinOperatorTypeEnum joinOperator) {
    this.joinOperator = joinOperator;
  }

  public SemanticRelationshipCriteria leftFieldType(SemanticJoinFieldReferenceTypeEnum leftFieldType) {
    this.leftFieldType = leftFieldType;
    return this;
  }

  /**
   * The left and right types are set independently; nothing here keeps them consistent, so one
   * side can be set while the other stays null.
   */
  @Valid
  @Schema(name = "leftFieldType", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("leftFieldType")
  public SemanticJoinFieldReferenceTypeEnum getLeftFieldType() {
    return leftFieldType;
  }

  public void setLeftFieldType(SemanticJoinFieldReferenceTypeEnum leftFieldType) {
    this.leftFieldType = leftFieldType;
  }

  public SemanticRelationshipCriteria rightFieldType(SemanticJoinFieldReferenceTypeEnum rightFieldType) {
    this.rightFieldType = rightFieldType;
    return this;
  }

  @Valid
  @Schema(name = "rightFieldType", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("rightFieldType")
  public SemanticJoinFieldReferenceTypeEnum getRightFieldType() {
    return rightFieldType;
  }

  public void setRightFieldType(SemanticJoinFieldReferenceTypeEnum rightFieldType) {
    this.rightFieldType = rightFieldType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means a subclass instance never equals a
    // base instance, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SemanticRelationshipCriteria semanticRelationshipCriteria = (SemanticRelationshipCriteria) o;
    // Objects.equals counts two null fields as equal, so two freshly built instances compare
    // equal.
    return Objects.equals(this.leftSemanticFieldApiName, semanticRelationshipCriteria.leftSemanticFieldApiName) &&
        Objects.equals(this.rightSemanticFieldApiName, semanticRelationshipCriteria.rightSemanticFieldApiName) &&
        Objects.equals(this.joinOperator, semanticRelationshipCriteria.joinOperator) &&
        Objects.equals(this.leftFieldType, semanticRelationshipCriteria.leftFieldType) &&
        Objects.equals(this.rightFieldType, semanticRelationshipCriteria.rightFieldType);
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields equals compares, so equal objects share a hash code; a new field
    // must be added to both, and to toString.
    return Objects.hash(leftSemanticFieldApiName, rightSemanticFieldApiName, joinOperator, leftFieldType, rightFieldType);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class SemanticRelationshipCriteria {\n");
    sb.append("    leftSemanticFieldApiName: ").append(toIndentedString(leftSemanticFieldApiName)).append("\n");
    sb.append("    rightSemanticFieldApiName: ").append(toIndentedString(rightSemanticFieldApiName)).append("\n");
    sb.append("    joinOperator: ").append(toIndentedString(joinOperator)).append("\n");
    sb.append("    leftFieldType: ").append(toIndentedString(leftFieldType)).append("\n");
    sb.append("    rightFieldType: ").append(toIndentedString(rightFieldType)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field prints as the literal text null instead of throwing.
    if (o == null) {
      return "null";
    }
    // Each newline in a nested value's text gains four spaces, so "x\ny" becomes "x\n    y" and
    // its later lines sit indented under the field name.
    return o.toString().replace("\n", "\n    ");
  }
}
