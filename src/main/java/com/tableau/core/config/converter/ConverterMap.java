package com.tableau.core.config.converter;

import com.elverel.core.util.BooleanUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The converters for configuration values: String, Boolean, Integer, Long, Double and Float.
 * For the number types an empty string converts to null.
 */
public class ConverterMap {
    /**
     * Filled only in the constructor and never changed after.
     */
    private final Map<Class<?>, IValueConverter<?>> m_converters = new HashMap<>();

    public ConverterMap() {
        m_converters.put(String.class, (IValueConverter<String>) value -> value);
        // Booleans go to BooleanUtils.toBool as given; the blank-to-null rule below covers only
        // the number types.
        m_converters.put(Boolean.class, (IValueConverter<Boolean>) BooleanUtils::toBool);
        m_converters.put(Integer.class, number(Integer::valueOf));
        m_converters.put(Long.class, number(Long::valueOf));
        m_converters.put(Double.class, number(Double::valueOf));
        m_converters.put(Float.class, number(Float::valueOf));
    }

    /**
     * @throws IllegalArgumentException when there is no converter for the type
     */
    @SuppressWarnings("unchecked")
    public <T> IValueConverter<T> findConverter(Class<T> type) {
        // Exact class lookup: int.class, or any type not put in the constructor, finds nothing and
        // throws.
        IValueConverter<T> converter = (IValueConverter<T>) m_converters.get(type);
        if (converter == null) {
            throw new IllegalArgumentException("No converter for type " + type.getName());
        }
        return converter;
    }

    private static <T> IValueConverter<T> number(Function<String, T> parser) {
        // Trims before parsing: " 42 " gives 42; "" or "  " gives null; "4x" makes the parser
        // throw NumberFormatException.
        return value -> value == null || value.trim().isEmpty() ? null : parser.apply(value.trim());
    }
}
