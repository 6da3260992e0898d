package com.elverel.core.localization;

import java.util.Locale;

/**
 * Identifier for a supported locale.
 *
 */
public class LocaleCode extends LocaleHolder {
    /**
     * Creates a LocaleCode from a Locale.
     *
     * @param locale Must not be null.
     */
    public LocaleCode(Locale locale) {
        super(locale);
    }

    /**
     * Accepts hyphen or underscore separators; must not be null or empty.
     */
    public LocaleCode(String locale) {
        super(locale);
    }
}
