/*
 * Abstract base that serves typed configuration values out of one Properties table held in
 * m_properties. setProperties must install the table before any getter runs. Every getter first
 * requires the key to be present and throws a RuntimeException naming the key if it is not, then
 * converts the raw text. The numeric getters return null for an empty or null value, and wrap
 * parse failures in a RuntimeException that names both the value and the key.
 */
package com.elverel.core.configuration;

import com.elverel.core.util.BooleanUtils;

import java.util.Properties;

import org.apache.commons.lang.NotImplementedException;

public abstract class AppConfigBase implements IApp {

    /**
     * Starts null, so setProperties has to run before any getter, because each getter dereferences
     * this field straight away.
     */
    protected Properties m_properties = null;

    @Override
    public Properties getProperties() {
        return m_properties;
    }

    @Override
    public void setProperties(Properties properties) {
        m_properties = properties;
    }

    @Override
    public void resetProperties() {
        // Throws unconditionally, so any subclass that needs a reset must override it.
        throw new NotImplementedException("Only tests should ever need to call this.");
    }

    @Override
    public Boolean getBool(String key) {
        if (!m_properties.containsKey(key)) {
            throw new RuntimeException("Reading non-existent boolean key: " + key);
        }

        // The presence check above separates a missing key, which throws, from a present key whose
        // text is handed to BooleanUtils.toBool.
        return BooleanUtils.toBool(m_properties.getProperty(key));
    }

    @Override
    public String getString(String key) {
        if (!m_properties.containsKey(key)) {
            throw new RuntimeException("Reading non-existent string key: " + key);
        }

        return m_properties.getProperty(key);
    }

    @Override
    public Integer getInt(String key) {
        if (!m_properties.containsKey(key)) {
            throw new RuntimeException("Reading non-existent integer key: " + key);
        }

        String prop = m_properties.getProperty(key);
        // getProperty yields null when the stored value is not a String. An entry written as
        // "key=" is empty. Both cases return null instead of reaching the parser.
        if (prop == null || prop.isEmpty()) {
            return null;
        }
        try {
            return Integer.parseInt(prop);
        }
        catch (NumberFormatException e) {
            // Example: a stored value of "12a" fails parseInt and surfaces as "Reading invalid int
            // value: 12a for key: <key>".
            throw new RuntimeException(String.format("Reading invalid int value: %s for key: %s", prop, key));
        }
    }

    @Override
    public Double getDouble(String key) {
        if (!m_properties.containsKey(key)) {
            throw new RuntimeException("Reading non-existent double key: " + key);
        }

        String prop = m_properties.getProperty(key);
        // Same null-or-empty rule as getInt, so an empty double setting reads as null, not 0.0.
        if (prop == null || prop.isEmpty()) {
            return null;
        }
        try {
            return Double.parseDouble(prop);
        }
        catch (NumberFormatException e) {
            throw new RuntimeException(String.format("Reading invalid double value: %s for key: %s", prop, key));
        }
    }

    @Override
    public Float getFloat(String key) {
        if (!m_properties.containsKey(key)) {
            throw new RuntimeException("Reading non-existent float key: " + key);
        }

        String prop = m_properties.getProperty(key);
        if (prop == null || prop.isEmpty()) {
            return null;
        }

        try {
            return Float.parseFloat(prop);
        }
        catch (NumberFormatException e) {
            throw new RuntimeException(String.format("Reading invalid float value: %s for key: %s", prop, key));
        }
    }

    @Override
    public Long getLong(String key) {
        if (!m_properties.containsKey(key)) {
            throw new RuntimeException("Reading non-existent long key: " + key);
        }

        String prop = m_properties.getProperty(key);
        // Same null-or-empty rule as the other numeric getters; a present but blank key yields
        // null.
        if (prop == null || prop.isEmpty()) {
            return null;
        }

        try {
            return Long.parseLong(prop);
        }
        catch (NumberFormatException e) {
            throw new RuntimeException(String.format("Reading invalid long value: %s for key: %s", prop, key));
        }
    }
}
