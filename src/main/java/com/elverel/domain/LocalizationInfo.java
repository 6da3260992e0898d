package com.elverel.domain;

/**
 * A language code and a locale code; either may be null.
 */
public class LocalizationInfo {
    private final String m_languageCode;
    private final String m_localeCode;

    public LocalizationInfo() {
        // Leaves both codes null; nothing here substitutes a default for either.
        this(null, null);
    }

    public LocalizationInfo(String languageCode, String localeCode) {
        m_languageCode = languageCode;
        m_localeCode = localeCode;
    }

    public String getLanguageCode() {
        return m_languageCode;
    }

    public String getLocaleCode() {
        return m_localeCode;
    }
}
