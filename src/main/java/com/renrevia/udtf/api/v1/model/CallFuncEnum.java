/*
 * Lists the function names a call can carry, and each one pairs a constant with the string that
 * appears in JSON. Jackson writes a constant through getValue and reads one back through
 * fromValue. fromValue only accepts an exact, case-sensitive match of that string and throws for
 * anything else. Each constant's string is the same as its own name, so the JSON text and the Java
 * name line up one to one.
 */
package com.renrevia.udtf.api.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Function name, i.e. SUM, AVG
 */
public enum CallFuncEnum {
  
  /**
   * Spellings that differ only by underscores, such as CONTAINSIGNORECASE and
   * CONTAINS_IGNORE_CASE, are separate constants, and fromValue never maps one to the other.
   */
  ABS("ABS"),
  
  AGE("AGE"),
  
  ANYVALUE("ANYVALUE"),
  
  ARRAYAGG("ARRAYAGG"),
  
  ARRAYTOSTRING("ARRAYTOSTRING"),
  
  AVG("AVG"),
  
  CEILING("CEILING"),
  
  CONTAINS("CONTAINS"),
  
  CONTAINSIGNORECASE("CONTAINSIGNORECASE"),
  
  CONTAINS_IGNORE_CASE("CONTAINS_IGNORE_CASE"),
  
  COUNT("COUNT"),
  
  COUNTDISTINCT("COUNTDISTINCT"),
  
  CURRENT_DATE("CURRENT_DATE"),
  
  CURRENTDATE("CURRENTDATE"),
  
  CURRENTTIMESTAMP("CURRENTTIMESTAMP"),
  
  CURRENT_TIMESTAMP("CURRENT_TIMESTAMP"),
  
  CURRENTYEAR("CURRENTYEAR"),
  
  DATE("DATE"),
  
  DATE_ADD("DATE_ADD"),
  
  DATEADD("DATEADD"),
  
  DATEDIFF("DATEDIFF"),
  
  DATE_PART("DATE_PART"),
  
  DATEPART("DATEPART"),
  
  DATETIME("DATETIME"),
  
  DATETRUNC("DATETRUNC"),
  
  DATE_TRUNC("DATE_TRUNC"),
  
  DAY("DAY"),
  
  ENDS_WITH("ENDS_WITH"),
  
  ENDSWITH("ENDSWITH"),
  
  EXTRACT("EXTRACT"),
  
  ENDSWITHIGNORECASE("ENDSWITHIGNORECASE"),
  
  ENDS_WITH_IGNORE_CASE("ENDS_WITH_IGNORE_CASE"),
  
  EQUALSIGNORECASE("EQUALSIGNORECASE"),
  
  EQUALS_IGNORE_CASE("EQUALS_IGNORE_CASE"),
  
  FIRST("FIRST"),
  
  FLOOR("FLOOR"),
  
  IIF("IIF"),
  
  ISEMPTY("ISEMPTY"),
  
  IS_EMPTY("IS_EMPTY"),
  
  LAST("LAST"),
  
  LOWER("LOWER"),
  
  LTRIM("LTRIM"),
  
  MAX("MAX"),
  
  MEDIAN("MEDIAN"),
  
  MIN("MIN"),
  
  MONTH("MONTH"),
  
  NONE("NONE"),
  
  NULLIF("NULLIF"),
  
  QUARTER("QUARTER"),
  
  REGEXPILIKE("REGEXPILIKE"),
  
  REGEXPLIKE("REGEXPLIKE"),
  
  ROUND("ROUND"),
  
  RTRIM("RTRIM"),
  
  SIGN("SIGN"),
  
  SPACE("SPACE"),
  
  STARTSWITH("STARTSWITH"),
  
  STARTS_WITH("STARTS_WITH"),
  
  STARTSWITHIGNORECASE("STARTSWITHIGNORECASE"),
  
  STARTS_WITH_IGNORE_CASE("STARTS_WITH_IGNORE_CASE"),
  
  STDDEV("STDDEV"),
  
  STDDEVP("STDDEVP"),
  
  STRTOTIME("STRTOTIME"),
  
  SUM("SUM"),
  
  TIMESTAMPTRUNC("TIMESTAMPTRUNC"),
  
  TODATE("TODATE"),
  
  TRIM("TRIM"),
  
  TRUNC_DAY("TRUNC_DAY"),
  
  TRUNC_MONTH("TRUNC_MONTH"),
  
  TRUNC_QUARTER("TRUNC_QUARTER"),
  
  TRUNC_WEEK("TRUNC_WEEK"),
  
  TRUNC_YEAR("TRUNC_YEAR"),
  
  UNSPECIFIED("UNSPECIFIED"),
  
  UPPER("UPPER"),
  
  USERAGG("USERAGG"),
  
  VAR("VAR"),
  
  VARP("VARP"),
  
  WEEK("WEEK"),
  
  YEAR("YEAR"),
  
  ZN("ZN");

  /**
   * The wire string for the constant, set once by the constructor from the literal beside each
   * constant.
   */
  private String value;

  CallFuncEnum(String value) {
    this.value = value;
  }

  @JsonValue
  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    // String.valueOf would give "null" for a null value, but every constant here passes a non-null
    // literal.
    return String.valueOf(value);
  }

  /**
   * Jackson calls this factory when reading JSON, so the match is exact: "SUM" returns SUM, while
   * "sum" or " SUM" throws.
   */
  @JsonCreator
  public static CallFuncEnum fromValue(String value) {
    // Linear scan over all constants on each call, which is fine for a fixed list of this size.
    for (CallFuncEnum b : CallFuncEnum.values()) {
      // Calling equals on the stored value means a null argument matches nothing and ends in the
      // exception with the message Unexpected value 'null'.
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
