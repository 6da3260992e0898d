package com.elverel.core.localization;

import java.util.Locale;

/**
 * Identifier of a language, as a locale.
 */
public interface ILanguageCode {
    /**
     * LanguageCode inherits its implementation of this from LocaleHolder.
     */
    Locale getLocale();
}
