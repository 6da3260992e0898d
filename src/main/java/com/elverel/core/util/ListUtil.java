package com.elverel.core.util;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.List;

public class ListUtil {

  public static final Splitter COMMA_SPLITTER = Splitter.on(",").omitEmptyStrings().trimResults();
  
  /**
   * Splits a String at any commas it finds. For example, if the input is "a,b,c", this
   * returns a list with three entries: "a", "b" and "c".
   */
  public static List<String> splitStringAtCommas(String input) {
    // Empty pieces are dropped and each piece trimmed, so " a,,b " gives ["a", "b"]. The returned
    // list is a new mutable ArrayList.
    return Lists.newArrayList(COMMA_SPLITTER.split(input));
  }
  
}
