/*
 * Holds two mutable public values and builds a HashMap from such pairs.
 */
package com.elverel.core.util;

import java.util.HashMap;
import java.util.Map;

public class Pair<T,V> {
  public T first;
  public V second;

  public Pair(T first, V second) {
    this.first = first;
    this.second = second;
  }

  public static<T,V> Pair<T,V> getPair(T first, V second) {
    return new Pair<T,V>(first, second);
  }

  @SafeVarargs
  public static<T,V> Map<T,V> getMap(Pair<T,V>... pairs) {
    Map<T,V> map = new HashMap<T,V>();
    for (Pair<T,V> p : pairs) {
      map.put(p.first, p.second);
    }
    return map;
  }
}
