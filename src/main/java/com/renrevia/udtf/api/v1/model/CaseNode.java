/*
 * Models a case expression as an ordered list of branch nodes in ifs, an optional default node, an
 * optional alias, and a type string the schema lists as required. Branches are appended with
 * addIfsItem or replaced as a whole through ifs or setIfs, and their list order is kept in
 * equality, hashing and printing. The default travels under the JSON key default, while the Java
 * field is called _default because default is a reserved word.
 */
package com.renrevia.udtf.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.lang.Nullable;

/**
 * Case expression: branches (CaseBranch nodes) and a default.
 */
public class CaseNode implements Serializable, Node {

  private static final long serialVersionUID = 1L;

  private String type;

  /**
   * Initialized empty so that a new node has no branches rather than a null list; the element type
   * is Node, so the list accepts any node kind.
   */
  @Valid
  private List<@Valid Node> ifs = new ArrayList<>();

  @Nullable
  private Node _default;

  @Nullable
  private String alias;

  public CaseNode() {
    super();
  }

  public CaseNode type(String type) {
    this.type = type;
    return this;
  }

  @Schema(name = "type", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("type")
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  /**
   * Keeps the caller's list object as it is; passing null leaves ifs null until addIfsItem creates
   * a new one.
   */
  public CaseNode ifs(List<@Valid Node> ifs) {
    this.ifs = ifs;
    return this;
  }

  public CaseNode addIfsItem(Node ifsItem) {
    // Recreates the list if ifs(null) or setIfs(null) cleared it, so appending never runs into a
    // null list.
    if (this.ifs == null) {
      this.ifs = new ArrayList<>();
    }
    this.ifs.add(ifsItem);
    return this;
  }

  @Valid
  @Schema(name = "ifs", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("ifs")
  public List<@Valid Node> getIfs() {
    return ifs;
  }

  public void setIfs(List<@Valid Node> ifs) {
    this.ifs = ifs;
  }

  public CaseNode _default(Node _default) {
    this._default = _default;
    return this;
  }

  @Valid
  @Schema(name = "default", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("default")
  public Node getDefault() {
    return _default;
  }

  public void setDefault(Node _default) {
    this._default = _default;
  }

  public CaseNode alias(String alias) {
    this.alias = alias;
    return this;
  }

  @Schema(name = "alias", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("alias")
  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CaseNode caseNode = (CaseNode) o;
    // Branch order matters, so the same two branches in swapped order make unequal nodes.
    return Objects.equals(this.type, caseNode.type) &&
        Objects.equals(this.ifs, caseNode.ifs) &&
        Objects.equals(this._default, caseNode._default) &&
        Objects.equals(this.alias, caseNode.alias);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, ifs, _default, alias);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CaseNode {\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    ifs: ").append(toIndentedString(ifs)).append("\n");
    // Prints the field name _default rather than the JSON key default.
    sb.append("    _default: ").append(toIndentedString(_default)).append("\n");
    sb.append("    alias: ").append(toIndentedString(alias)).append("\n");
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
    // Indents nested output such as the branch list, so each branch prints one level under its
    // field.
    return o.toString().replace("\n", "\n    ");
  }
}
