package com.tableau.core.config.converter;

/**
 * Converts a configuration string to a typed value.
 */
@FunctionalInterface
public interface IValueConverter<T> {
    /**
     * May return null; the number converters in ConverterMap do this for a blank value.
     */
    T convert(String value);
}
