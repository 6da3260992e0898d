/*
 * Lists the thirteen operators a BinaryOp node can carry. In each constant the stored string
 * equals the constant name, and Jackson writes that string out and reads it back through
 * fromValue.
 */
package com.renrevia.udtf.api.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Binary operator of a BinaryOp node.
 */
public enum BinaryOperator {

  LT("LT"),

  LTE("LTE"),

  GT("GT"),

  GTE("GTE"),

  EQ("EQ"),

  NE("NE"),

  AND("AND"),

  OR("OR"),

  ADD("ADD"),

  SUB("SUB"),

  MUL("MUL"),

  DIV("DIV"),

  MOD("MOD");

  private String value;

  BinaryOperator(String value) {
    this.value = value;
  }

  @JsonValue
  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }

  @JsonCreator
  public static BinaryOperator fromValue(String value) {
    // Case-sensitive scan: "LT" returns LT, while "lt" or null match nothing and throw
    // IllegalArgumentException.
    for (BinaryOperator b : BinaryOperator.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
