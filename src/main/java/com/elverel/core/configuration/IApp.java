/*
 * Declares access to a replaceable Properties set, typed lookups by string key, and a reset
 * operation.
 */
package com.elverel.core.configuration;

import java.util.Properties;

public interface IApp {
   Properties getProperties();

   void setProperties(Properties properties);

   Boolean getBool(String key);

   String getString(String key);

   Integer getInt(String key);

   Long getLong(String key);

   Double getDouble(String key);

   Float getFloat(String key);

   void resetProperties();
}
