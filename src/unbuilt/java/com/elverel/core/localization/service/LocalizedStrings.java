/*
 * Resolves message text for a caller's language through a Spring MessageSource, and retries in
 * English when the lookup returns only the id. The pluralized lookups append a singular or plural
 * suffix for each count to the id before resolving it. Storage sizes are formatted to one decimal
 * in the caller's locale and passed as the argument of a kilobyte or megabyte message.
 */
package com.elverel.core.localization.service;

import com.elverel.core.localization.ILanguageCode;
import com.elverel.core.localization.ILocalizedStrings;
import com.elverel.domain.LocalizableStringDetails;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component
public class LocalizedStrings implements ILocalizedStrings {

    private static final int BYTES_IN_KB = 1024;
    /**
     * 1024 * 1024 = 1048576 bytes.
     */
    private static final int BYTES_IN_MB = BYTES_IN_KB * BYTES_IN_KB;

    // Suffix appended to a string id to select its singular or plural form
    private enum PluralType {
        SINGULAR (".sg"),
        PLURAL (".pl");

        final String m_suffix;

        PluralType(String suffix) {
            m_suffix = suffix;
        }
    }

    /**
     * Only exactly 1 is singular; 0, negatives and 2 or more take the plural suffix.
     */
    private static PluralType determinePluralType(int number) {
        return number == 1 ? PluralType.SINGULAR : PluralType.PLURAL;
    }

    private final MessageSource m_messageSource;

    @Autowired
    public LocalizedStrings(MessageSource messageSource) {
        m_messageSource = messageSource;
    }

    @Override
    public String get(LocalizableStringDetails details, ILanguageCode language) {
        return get(details.getStringId(), language, details.getArgs());
    }

    @Override
    public String get(String stringId, ILanguageCode language, Object... args) {
        String localized = m_messageSource.getMessage(stringId, args, language.getLocale());

        // If we don't resolve the message, fall back to English.
        if (localized.equals(stringId)) {
            localized = m_messageSource.getMessage(stringId, args, Locale.ENGLISH);
        }

        return localized;
    }

    @Override
    public String getPluralized(String baseStringId, ILanguageCode language, int number, Object... args) {
        // Determine the PluralType for the number.
        PluralType type = determinePluralType(number);

        String stringId = baseStringId + type.m_suffix;

        return get(stringId, language, args);
    }

    @Override
    public String getPluralized(String baseStringId, ILanguageCode language, int[] numbers, Object... args) {
        String stringId = baseStringId;

        // Suffixes are appended in array order, so base "x" with {1, 3} becomes "x.sg.pl"; an
        // empty array leaves the base id unchanged.
        for (int number : numbers) {
            PluralType type = determinePluralType(number);
            stringId += type.m_suffix;
        }

        return get(stringId, language, args);
    }

    // Determine the correct human readable format
    // The basic rule is as follows: if value is greater than 1 megabyte, return size in megabytes,
    // otherwise return size in kilobytes
    @Override
    public String getLocalizedStorageSize(long sizeInBytes, ILanguageCode language) {

        if (sizeInBytes < 0) {
            throw new IllegalArgumentException("bytes cannot be negative");
        }

        // The test is strictly greater than one megabyte: 1048576 bytes is 1.0 MB, so it falls to
        // the kilobyte branch as "1024.0", while 2097152 bytes gives "2.0" megabytes.
        if (sizeInMB(sizeInBytes) > 1) {
            String bytesString = String.format(language.getLocale(), "%.1f", sizeInMB(sizeInBytes));

            return get("formats.messages.disk_space.in_mb", language, bytesString);
        }
        else {
            // For example, 1536 bytes gives "1.5", or "1,5" in a German locale.
            String bytesString = String.format(language.getLocale(), "%.1f", sizeInKB(sizeInBytes));

            return get("formats.messages.disk_space.in_kb", language, bytesString);
        }

    }

    private double sizeInMB(long bytes) {
        return ((double) bytes) / BYTES_IN_MB;
    }

    private double sizeInKB(long bytes) {
        return ((double) bytes) / BYTES_IN_KB;
    }
}
