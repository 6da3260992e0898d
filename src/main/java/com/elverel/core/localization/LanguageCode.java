package com.elverel.core.localization;

import java.util.Locale;

/**
 * Identifier for a supported language.
 *
 */
public class LanguageCode extends LocaleHolder implements ILanguageCode {
    /**
     * Creates a LanguageCode from a Locale.
     *
     * @param locale Must not be null.
     */
    public LanguageCode(Locale locale) {
        super(locale);
    }

    /**
     * The string goes to LocaleHolder unchanged, so its parsing rules apply.
     */
    public LanguageCode(String language) {
        super(language);
    }
}
