/*
 * Pairs a locale code with a language code; both fields are final, set once and stored as given,
 * null included.
 */
package com.elverel.core.localization;

/**
 * A locale and a language, as a pair.
 */
public class LanguageAndLocale {
    private final LocaleCode m_locale;
    private final LanguageCode m_language;

    public LanguageAndLocale(LocaleCode locale, LanguageCode language) {
        m_locale = locale;
        m_language = language;
    }

    public LocaleCode getLocale() {
        return m_locale;
    }

    public LanguageCode getLanguage() {
        return m_language;
    }
}
