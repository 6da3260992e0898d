/*
 * Serializable bean standing for a relationship between data objects; it declares no properties,
 * so its equals, hashCode and toString have no fields to work on.
 */
package com.renrevia.semanticmodel.api.v1.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Relationship between data objects of a semantic model.
 */
public class SemanticRelationship implements Serializable {

  private static final long serialVersionUID = 1L;

  public SemanticRelationship() {
    super();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // With nothing left to compare, any two instances of exactly this class are equal.
    return true;
  }

  @Override
  public int hashCode() {
    // Objects.hash() with no arguments returns 1, so every instance hashes to 1, in line with
    // equals.
    return Objects.hash();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class SemanticRelationship {\n");
    sb.append("}");
    return sb.toString();
  }
}
