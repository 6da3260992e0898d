/*
 * Looks up user-facing text for a language through Spring's MessageSource and passes arguments for
 * placeholder substitution. Pluralized lookups pick a key variant by appending a suffix to the
 * base id for each count, so the message bundles need every suffixed key, or MessageSource throws.
 */
package com.elverel.core.localization;

import com.elverel.domain.LocalizableStringDetails;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component
public class LocalizedStrings {

    private static enum PluralType {
        SINGULAR(".sg"),
        PLURAL(".pl");

        final String m_suffix;

        PluralType(final String suffix) {
            m_suffix = suffix;
        }
    }

    private final MessageSource m_messageSource;

    @Autowired
    public LocalizedStrings(final MessageSource messageSource) {
        m_messageSource = messageSource;
    }

    public String get(final LocalizableStringDetails details, final LanguageCode language) {
        return get(details.getStringId(), language, details.getArgs());
    }

    public String get(final String stringId, final LanguageCode language, final Object... args) {
        return m_messageSource.getMessage(stringId, args, language.getLocale());
    }

    public String getPluralized(String baseStringId, LanguageCode language, int number, Object... args) {
        PluralType type = determinePluralType(number);

        String stringId = baseStringId + type.m_suffix;
        return get(stringId, language, args);
    }

    /**
     * Appends one suffix per number in order; for example, counts {1, 3} on base "files" give
     * "files.sg.pl". An empty array leaves the base id unchanged.
     */
    public String getPluralized(String baseStringId, LanguageCode language, int[] numbers, Object... args) {
        String stringId = baseStringId;
        for (int number : numbers) {
            PluralType type = determinePluralType(number);

            stringId = stringId + type.m_suffix;
        }
        return get(stringId, language, args);
    }

    /**
     * Only exactly 1 is singular; 0 and negative counts take the plural suffix.
     */
    private static PluralType determinePluralType(int number) {
        return (number == 1) ? PluralType.SINGULAR : PluralType.PLURAL;
    }
}
