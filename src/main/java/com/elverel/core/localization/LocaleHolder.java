package com.elverel.core.localization;

import com.google.common.base.Preconditions;

import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wraps a Locale that is never null once constructed.
 */
class LocaleHolder {
    /**
     * The wrapped locale.
     */
    private Locale m_locale;

    private Log m_logger = LogFactory.getLog(LocaleHolder.class);

    /**
     * Creates a holder for the given locale.
     *
     * @param locale Must not be null.
     */
    LocaleHolder(Locale locale) {
        Preconditions.checkNotNull(locale);
        m_locale = locale;
    }

    /**
     * Creates a holder by parsing a locale string.
     * The string can use hyphen or underscore to separate the language from the region
     * (e.g. fr-fr, en_us).
     *
     * @param locale Must not be null or empty.
     */
    LocaleHolder(final String locale) {
        Preconditions.checkNotNull(locale);
        Preconditions.checkArgument(!locale.isEmpty());

        // Underscores are turned into hyphens so the string can be parsed as a language tag
        String cleanedLocale = locale.replaceAll("_", "-");
        // Never throws on a malformed tag; ill-formed parts are dropped. Case is normalized, so
        // fr_fr gives fr_FR.
        m_locale = Locale.forLanguageTag(cleanedLocale);
        // The guard skips building the message when debug logging is off.
        if (m_logger.isDebugEnabled()) {
            m_logger.debug("Parsed " + locale + " into " + m_locale);
        }
    }

    /**
     * Returns the string form of the locale (e.g. en_US).
     */
    public String getCode() {
        // toString uses underscores, so input en-us comes back as en_US.
        return m_locale.toString();
    }

    /**
     * Returns the base language of the locale.
     */
    public String getLanguage() {
        return m_locale.getLanguage();
    }

    public Locale getLocale() {
        return m_locale;
    }
}
