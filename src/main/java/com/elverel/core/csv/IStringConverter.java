/*
 * Turns a string into a value of type T.
 */
package com.elverel.core.csv;

public interface IStringConverter<T> {
  T convert(String str);
}
