package com.elverel.core.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * This is a simple implementation of the {@link Map Map&lt;String, String&gt;} interface
 * to create the illusion of simple parameters obtained from a raw parameters map.
 * <p>
 * {@link ParamUtils#getValue(Map, Object)} is used to do all mappings from map -&gt; param so multi-value
 * semantics are maintained.
 * <p>
 * This class is unmodifiable; the modifying methods throw {@link UnsupportedOperationException}.
 */
public class SimpleParams implements Map<String, String> {
    private static final Pattern DEFAULT_TRUE_PATTERN = Pattern.compile("\\s*(true|t|yes|y|1)\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern DEFAULT_FALSE_PATTERN = Pattern.compile("\\s*(false|f|no|n|0)\\s*", Pattern.CASE_INSENSITIVE);

    /**
     * Raw map whose values may be String or String[]. It is held by reference, not copied, so
     * later changes to it show through.
     */
    protected Map m_map;

    /**
     * Create a new SimpleParams wrapper for the underlying map.
     *
     * @param map the underlying map
     */
    public SimpleParams(Map map) {
        m_map = map;
    }

    /**
     * not supported
     */
    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    /**
     * delegates to the underlying map
     */
    @Override
    public boolean containsKey(Object key) {
        return m_map.containsKey(key);
    }

    /**
     * Checks if all the given strings are keys in the map.
     *
     * @param keys array of keys to check
     * @return return true if all the keys are present in the map
     */
    public boolean containsKeys(Object... keys) {
        // An empty argument list returns true.
        for (Object key : keys) {
            if (!containsKey(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * not supported
     */
    @Override
    public boolean containsValue(Object value) {
        throw new UnsupportedOperationException();
    }

    /**
     * produces an immutable Set view of the params
     */
    @Override
    public Set<java.util.Map.Entry<String, String>> entrySet() {
        // The size is taken once, when the set is created, while its iterator reads the live map.
        final int size = size();
        return new AbstractSet<Entry<String, String>>() {

            /**
             * a simple iterator which just adheres to Entry&lt;String, String&gt;
             */
            @Override
            public Iterator<java.util.Map.Entry<String, String>> iterator() {
                return new Iterator<Map.Entry<String,String>>() {
                    private final Iterator m_instance = m_map.entrySet().iterator();

                    /**
                     * no implementation - Unmodifiable view of Map
                     */
                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public Entry<String, String> next() {
                        Entry<String, ?> entry = (Entry<String, ?>)m_instance.next();
                        String key = entry.getKey();
                        String value = null;
                        // Multi-value entries yield their first value; values of any other type
                        // come out as null.
                        if (entry.getValue() instanceof String) {
                            value = (String) entry.getValue();
                        } else if (entry.getValue() instanceof String[]) {
                            value = ((String[]) entry.getValue())[0];
                        }
                        return new AbstractMap.SimpleEntry<String, String>(key, value);
                    }

                    @Override
                    public boolean hasNext() {
                        return m_instance.hasNext();
                    }
                };
            }

            @Override
            public int size() {
                return size;
            }
        };
    }

    /**
     * get the requested values for key
     */
    @Override
    public String get(Object key) {
        return ParamUtils.getValue(m_map, key);
    }

    public String getString(Object key, String def) {
        // A present key returns its value even when that value is null; the default applies only
        // to a missing key.
        return (containsKey(key)) ? get(key) : def;
    }

    public Integer getInteger(Object key, Integer def) {
        if (containsKey(key)) {
            try {
                // Values that do not parse, such as " 5" or "5.0", return the default instead of
                // throwing.
                return Integer.parseInt(get(key));
            } catch (NumberFormatException ex) {}
        }
        return def;
    }

    public Long getLong(Object key, Long def) {
        if (containsKey(key)) {
            try {
                return Long.parseLong(get(key));
            } catch (NumberFormatException ex) {}
        }
        return def;
    }

    public Double getDouble(Object key, Double def) {
        if (containsKey(key)) {
            try {
                // Double.parseDouble ignores leading and trailing whitespace, so " 1.5" parses
                // here, unlike with the integer getters.
                return Double.parseDouble(get(key));
            } catch (NumberFormatException ex) {}
        }
        return def;
    }

    public Float getFloat(Object key, Float def) {
        if (containsKey(key)) {
            try {
                return Float.parseFloat(get(key));
            } catch (NumberFormatException ex) {}
        }
        return def;
    }

    public Boolean getBoolean(Object key, Boolean def) {
        if (containsKey(key)) {
            String val = get(key);
            if (val != null) {
                // Matching is case-insensitive and ignores surrounding whitespace, so " Yes " is
                // true and "0" is false. Anything else, such as "2", returns the default.
                if (DEFAULT_TRUE_PATTERN.matcher(val).matches()) return true;
                if (DEFAULT_FALSE_PATTERN.matcher(val).matches()) return false;
            }
        }
        return def;
    }

    /**
     * delegates to the underlying map
     */
    @Override
    public boolean isEmpty() {
        return m_map.isEmpty();
    }

    /**
     * produces an unmodifiable Set view of the keys
     */
    @Override
    public Set<String> keySet() {
        // Unmodifiable but live: keys added to the wrapped map appear here.
        return Collections.unmodifiableSet(m_map.keySet());
    }

    /**
     * no implementation - Unmodifiable view of Map
     */
    @Override
    public String put(String key, String value) {
        throw new UnsupportedOperationException();
    }

    /**
     * no implementation - Unmodifiable view of Map
     */
    @Override
    public void putAll(Map<? extends String, ? extends String> m) {
        throw new UnsupportedOperationException();
    }

    /**
     * no implementation - Unmodifiable view of Map
     */
    @Override
    public String remove(Object key) {
        throw new UnsupportedOperationException();
    }

    /**
     * delegates to the underlying map
     */
    @Override
    public int size() {
        return m_map.size();
    }

    /**
     * no implementation - Unmodifiable view of Map
     */
    @Override
    public Collection<String> values() {
        throw new UnsupportedOperationException();
    }

    public Map getWrappedMap() {
        // Returns the wrapped map itself, and changes made through it are visible through this
        // object.
        return m_map;
    }
}
