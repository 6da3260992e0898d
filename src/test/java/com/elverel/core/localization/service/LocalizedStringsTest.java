/*
 * Checks ILocalizedStrings from the shared context against the shipped English and German bundles.
 * The tests cover keyed lookups with arguments, plural choice by count, and storage sizes and
 * durations written out per language. A missing language falls back to English, and a missing key
 * comes back as the key itself.
 */
package com.elverel.core.localization.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elverel.ServerContext;
import com.elverel.core.localization.ILocalizedStrings;
import com.elverel.core.localization.LanguageCode;
import com.elverel.domain.LocalizableStringDetails;

import org.junit.jupiter.api.Test;

/**
 * The UI strings of the start's context, read from the shipped bundles (English and German).
 */
class LocalizedStringsTest {

    private static final LanguageCode EN = new LanguageCode("en");
    private static final LanguageCode DE = new LanguageCode("de");

    private final ILocalizedStrings m_strings = ServerContext.bean(ILocalizedStrings.class);

    @Test
    void translatesKeysAndPlurals() {
        assertEquals("2 hours", m_strings.get("hours.pl", EN, 2));
        // LocalizableStringDetails bundles the key together with its arguments.
        assertEquals("2 Stunden", m_strings.get(new LocalizableStringDetails("hours.pl", 2), DE));
        assertEquals("1 Minute", m_strings.getPluralized("minutes", DE, 1, 1));
        // No Japanese file: English is used.
        assertEquals("2 hours", m_strings.getPluralized("hours", new LanguageCode("ja"), 2, 2));
        // One suffix per count: "hours" + ".pl" + ".sg" is no key, so the key comes back.
        assertEquals("hours.pl.sg", m_strings.getPluralized("hours", EN, new int[] {2, 1}));
        assertEquals("no.such.key", m_strings.get("no.such.key", DE));
    }

    @Test
    void formatsStorageSizes() {
        // 1_572_864 is 1.5 × 1024 × 1024, so sizes step by 1024 and keep one decimal place. German
        // uses a decimal comma.
        assertEquals("1.5 MB", m_strings.getLocalizedStorageSize(1_572_864L, EN));
        assertEquals("1,5 MB", m_strings.getLocalizedStorageSize(1_572_864L, DE));
        // 1_536 is 1.5 × 1024, one step below megabytes.
        assertEquals("1.5 KB", m_strings.getLocalizedStorageSize(1_536L, EN));
        assertEquals("bytes cannot be negative",
                     assertThrows(IllegalArgumentException.class,
                                  () -> m_strings.getLocalizedStorageSize(-1L, EN)).getMessage());
    }

    @Test
    void readsDurations() {
        // 3725 s is 1 h 2 min 5 s, and with hours present the seconds are left out.
        assertEquals("1 hour 2 minutes", m_strings.getReadableDurationFromSecondsCount(3725L, EN));
        assertEquals("1 Stunde 2 Minuten", m_strings.getReadableDurationFromSecondsCount(3725L, DE));
        // Under a minute, only seconds are shown.
        assertEquals("59 Sekunden", m_strings.getReadableDurationFromSecondsCount(59L, DE));
        // 6_442_450_941 s is 1,789,569 h (6,442,448,400 s) plus 2,541 s, which is 42 min 21 s. The
        // count exceeds the int range, and English groups the hours with commas.
        assertEquals("1,789,569 hours 42 minutes", m_strings.getReadableDurationFromSecondsCount(6_442_450_941L, EN));
    }
}
