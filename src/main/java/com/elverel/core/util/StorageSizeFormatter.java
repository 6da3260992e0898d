package com.elverel.core.util;

import com.elverel.core.localization.LanguageCode;
import com.elverel.core.localization.ILocalizedStrings;

/**
 * Makes a human readable formatting for a given byte size.
 * 
 */
public final class StorageSizeFormatter {

    public static final int BYTES_IN_KB = 1024;
    public static final int BYTES_IN_MB = BYTES_IN_KB * BYTES_IN_KB;
    private final ILocalizedStrings m_localizedStrings;
    private final LanguageCode m_languageCode;
    
    public StorageSizeFormatter(ILocalizedStrings localizedStrings,
            LanguageCode languageCode) {
        if (localizedStrings == null || languageCode == null) {
            throw new IllegalArgumentException("messageSource and languageCode cannot be null");
        }
        m_localizedStrings = localizedStrings;
        m_languageCode = languageCode;
    }

    /**
     * Formats a size in bytes to a human readable form in MB or KB depending on the size.
     * 
     * @param bytes - The raw size in bytes.
     * @return The human readable size.
     */
    public String humanReadableSize(long bytes) {
       if (bytes < 0) {
            throw new IllegalArgumentException("bytes cannot be negative");
        }

        // Only sizes strictly above 1 MB use MB. 1572864 bytes gives "1.5" MB, while exactly
        // 1048576 bytes gives "1024.0" KB.
        if (sizeInMB(bytes) > 1) {
            // String.format uses the default locale, so the decimal separator may be a comma.
            String bytesString = String.format("%.1f", sizeInMB(bytes));
            return m_localizedStrings.get("formats.messages.disk_space.in_mb", m_languageCode, bytesString);
        }

        // Size is <= 1MB, so we want KB instead
        String bytesString = String.format("%.1f", sizeInKB(bytes));
        return m_localizedStrings.get("formats.messages.disk_space.in_kb", m_languageCode, bytesString);
    }

    /**
     * Formats a percentage into a human readable form such as 75%
     */
    public String humanReadablePercentage(double percentage) {
        if (percentage < 0) {
            throw new IllegalArgumentException("percentage cannot be negative");
        }

        // Rounded to whole numbers, with no upper limit: 74.6 gives "75%" and 150 gives "150%".
        return String.format("%.0f%%", percentage);
    }

    private double sizeInMB(long bytes) {
        return ((double) bytes) / BYTES_IN_MB;
    }

    private double sizeInKB(long bytes) {
        return ((double) bytes) / BYTES_IN_KB;
    }
}
