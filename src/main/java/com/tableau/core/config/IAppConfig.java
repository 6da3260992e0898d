package com.tableau.core.config;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Typed read access to the app configuration. Reading a key that is not set gives NoSuchElementException.
 */
public interface IAppConfig {
    /**
     * These four throw NoSuchElementException for an unset key, while getProperty returns empty.
     * Their return types are boxed.
     */
    Boolean getBool(String key);

    String getString(String key);

    Integer getInt(String key);

    Long getLong(String key);

    /** @return the converted value, or empty when the key is not set */
    <T> Optional<T> getProperty(String key, Class<T> type);

    /** @return the comma separated values, trimmed and converted; empty when the key is not set or blank */
    <T> List<T> getPropertyAsList(String key, Class<T> type);

    /** @return the keys that match the predicate */
    Set<String> getMatchingKeys(Predicate<String> pred);
}
