/*
 * Exposes a Spring ConfigurableEnvironment through the IAppConfig interface, reading raw strings
 * from the environment and turning them into typed values with converters looked up by class in a
 * ConverterMap. Key enumeration gathers names only from enumerable property sources, so
 * getMatchingKeys and getAllProperties see just those, while single-key lookups ask the
 * environment directly. The typed getters all funnel into getRequiredProperty, which throws when a
 * key is absent, whereas getProperty answers with an empty Optional. The list and map getters
 * split one string value into pieces and convert each piece.
 */
package com.elverel.core.configuration.spring;

import com.google.common.base.Splitter;
import com.tableau.core.config.IAppConfig;
import com.tableau.core.config.converter.ConverterMap;
import com.tableau.core.config.converter.IValueConverter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;

/**
 * Adapter for IAppConfig to provide access to a single ConfigurableEnvironment. Adapts the Spring Environment to
 * Tableau's IAppConfig.
 *
 */
public class AppConfigSpringEnvironmentAdapter implements IAppConfig {
    /**
     * Used for every string-to-type conversion; the one-argument constructor supplies a new,
     * default ConverterMap.
     */
    private final ConverterMap m_converters;
    private final ConfigurableEnvironment m_environment;

    public AppConfigSpringEnvironmentAdapter(ConfigurableEnvironment environment, ConverterMap converters) {
        m_environment = environment;
        m_converters = converters;
    }

    public AppConfigSpringEnvironmentAdapter(ConfigurableEnvironment environment) {
        this(environment, new ConverterMap());
    }

    @Override
    public Set<String> getMatchingKeys(Predicate<String> pred) {
        Set<String> propertyNames = getKeys();

        // Names come from getKeys, so a name defined in several sources is tested once; the
        // combiner only runs if the stream is parallel.
        return propertyNames.stream().filter(pred)
                .collect(Collector.of(HashSet::new,
                        (container, value) -> container.add(value),
                        (left, right) -> {
                            left.addAll(right);
                            return left;
                        }));
    }

    /**
     * Throws NoSuchElementException for a missing key instead of returning null or false.
     */
    @Override
    public Boolean getBool(String key) {
        return getRequiredProperty(key, Boolean.class);
    }

    public Double getDouble(String key) {
        return getRequiredProperty(key, Double.class);
    }

    public Float getFloat(String key) {
        return getRequiredProperty(key, Float.class);
    }

    public Properties getAllProperties() {
        Set<String> propertyNames = getKeys();

        // Values come from m_environment.getProperty, i.e. the environment's resolved value by
        // source precedence, not necessarily the value in the source that listed the name.
        return propertyNames.stream()
                .collect(Collector.of(Properties::new,
                        (container, key) -> container.setProperty(key, m_environment.getProperty(key)),
                        (left, right) -> {
                            left.putAll(right);
                            return left;
                        }));
    }

    public Integer getInt(String key) {
        return getRequiredProperty(key, Integer.class);
    }

    public Long getLong(String key) {
        return getRequiredProperty(key, Long.class);
    }

    @Override
    public <T> Optional<T> getProperty(String key, Class<T> type) {
        if (m_environment.containsProperty(key)) {
            String value = m_environment.getProperty(key);
            // A present key whose converter yields null also gives an empty Optional, the same as
            // a missing key.
            return Optional.ofNullable(m_converters.findConverter(type).convert(value));
        } else {
            return Optional.empty();
        }
    }

    public <T> List<T> getPropertyAsList(String key, Class<T> type) {
        return getPropertyAsList(key, type, ",");
    }

    public <T> List<T> getPropertyAsList(String key, Class<T> type, String separator) {
        if (m_environment.containsProperty(key)) {
            // The value is trimmed first, so a blank value returns an empty list; for example " 1,
            // 2 ,3 " read as Integer becomes [1, 2, 3].
            String valueString = m_environment.getProperty(key).trim();

            // If the property is blank, return an empty list
            if (!valueString.isEmpty()) {
                IValueConverter<T> converter = m_converters.findConverter(type);
                // String.split treats the separator as a regular expression, and drops trailing
                // empty pieces while keeping inner ones, so "1,,2" hands an empty string to the
                // converter.
                String[] values = valueString.split(separator);
                return Arrays.stream(values).map(String::trim).map(converter::convert).collect(Collectors.toList());
            }
        }

        return Collections.emptyList();
    }

    public <T, U> Map<T, U> getPropertyAsMap(String key, Class<T> keyType, Class<U> valueType,
                                             String elementsSeparator, String keyValueSeparator) {
        if (m_environment.containsProperty(key)) {
            String valueString = m_environment.getProperty(key).trim();

            if (!valueString.isEmpty()) {
                // Guava splits on the element separator, then each element on the key-value
                // separator, without trimming; keys are lowercased, e.g. "A=1;b=2" with ";" and
                // "=" gives {a=1, b=2}. If two keys differ only in case, toMap throws
                // IllegalStateException.
                Map<String, String> propsMap = Splitter.on(elementsSeparator).withKeyValueSeparator(keyValueSeparator)
                    .split(valueString).entrySet().stream()
                    .collect(Collectors.toMap(entry -> entry.getKey().toLowerCase(), Map.Entry::getValue));

                IValueConverter<T> keyConverter = m_converters.findConverter(keyType);
                IValueConverter<U> valueConverter = m_converters.findConverter(valueType);

                Map<T, U> convertedMap = new HashMap<>();
                propsMap.forEach((k, v) -> {
                    // Catches entries such as "=1" or "a=", which would otherwise reach the
                    // converters as empty strings.
                    if (k.isEmpty() || v.isEmpty()) {
                        throw new IllegalArgumentException("empty key or value is not allowed.");
                    }
                    convertedMap.put(keyConverter.convert(k), valueConverter.convert(v));
                });
                return convertedMap;
            }
        }
        return Collections.emptyMap();
    }

    public <T> T getRequiredProperty(String key, Class<T> type) {
        if (m_environment.containsProperty(key)) {
            String value = m_environment.getProperty(key);
            // The converter's result is returned as is, so it can be null even though the key
            // exists.
            return m_converters.<T>findConverter(type).convert(value);
        }
        throw new NoSuchElementException("Reading non-existent " + type.getName() + " key: " + key);
    }

    public String getString(String key) {
        return getRequiredProperty(key, String.class);
    }

    private Set<String> getKeys() {
        // Sources that cannot list their names are skipped, so their keys never appear here even
        // though lookups can still resolve them.
        return StreamSupport.stream(m_environment.getPropertySources().spliterator(), false)
                .filter(source -> source instanceof EnumerablePropertySource)
                .map(source -> ((EnumerablePropertySource<?>)source).getPropertyNames())
                .collect(Collector.of(HashSet::new,
                        (container, value) -> container.addAll(Arrays.asList(value)),
                        (left, right) -> {
                            left.addAll(right);
                            return left;
                        }));
    }
}
