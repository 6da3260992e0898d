package com.elverel.core.configuration;

/**
 * The server-wide settings kept in the global_settings table, and their value types.
 */
public final class GlobalSetting {

    /**
     * Only a holder for the nested enums; it cannot be instantiated.
     */
    private GlobalSetting() {
    }

    /**
     * The type of a setting's value.
     */
    public enum Type {
        BOOLEAN,
        STRING,
        URL,
        FULLY_QUALIFIED_URL,
        LANGUAGE,
        LOCALE
    }

    /**
     * A global setting: its name in the table and its value type.
     */
    public enum Setting {
        ALLOW_SCHEDULING("allow_scheduling", Type.BOOLEAN),
        EMBEDDED_CREDENTIALS("embedded_credentials", Type.BOOLEAN),
        LANGUAGE_ID("language_id", Type.LANGUAGE),
        LOCALE_ID("locale_id", Type.LOCALE);

        /**
         * Must match the name column exactly. fromString and the DAO queries look rows up by it,
         * so renaming it orphans existing rows.
         */
        public final String name;
        public final Type type;

        Setting(String name, Type type) {
            this.name = name;
            this.type = type;
        }

        /**
         * @param name the setting's name in the table
         * @throws IllegalArgumentException for an unknown name
         */
        public static Setting fromString(String name) {
            // Exact, case-sensitive match. A null name matches nothing and throws.
            for (Setting setting : values()) {
                if (setting.name.equals(name)) {
                    return setting;
                }
            }
            throw new IllegalArgumentException("Unknown global setting: " + name);
        }
    }
}
