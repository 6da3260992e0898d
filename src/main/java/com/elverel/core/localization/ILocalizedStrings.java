package com.elverel.core.localization;

import com.elverel.domain.LocalizableStringDetails;

/**
 * An interface for getting L10n'd strings
 *
 */
public interface ILocalizedStrings {

    /**
     * Calls ILocalizedStrings.get(key, languageCode, args) and parses the
     * additional parameters from the LocalizableStringDetails object
     *
     * @param stringDetails
     * @param languageCode
     * @return The L10n'd string
     */
    public String get(LocalizableStringDetails stringDetails,
            ILanguageCode languageCode);

	/**
	 * Gets the L10n'd string corresponding to the given key for the given
	 * languageCode.
	 *
	 * @param key
	 * @param languageCode
	 * @param args
	 *            The arguments message formatting
	 * @return The L10n'd string
	 */
	public String get(String key, ILanguageCode languageCode, Object... args);

    /**
     * Get the appropriate plural values for the locale based on the count and
     * return a formatted string with the count included
     *
     * @param key
     * @param languageCode
     * @param count
     * @param args
     * @return
     */
    public String getPluralized(String key, ILanguageCode languageCode,
            int count, Object... args);

    /**
     * Get the appropriate plural values for the locale based on the counts and
     * return a formatted string with the counts included.
     *
     * @implSpec
     *           the %1%, %2%, ... indexes in the message template are assumed to be sequentially
     *           ordered and correspond to the indexes in the input array.
     *
     * @param key
     * @param languageCode
     * @param counts
     * @param args
     * @return
     */
    public String getPluralized(String key, ILanguageCode languageCode,
            int[] counts, Object... args);

	/**
	 * Simple helper to go from a file size in bytes to a string like "14MB".
	 *
	 * @param sizeInBytes
	 * @param languageCode
	 * @return formatted string
	 */
	public String getLocalizedStorageSize(long sizeInBytes,
			ILanguageCode languageCode);

    /**
     * Gets a friendly duration string from the given seconds count using the
     * specified locale. The format might vary by locale.
     *
     * @param secondsCount the duration
     * @param languageCode the language to use
     * @return the friendly string
     */
    public String getReadableDurationFromSecondsCount(long secondsCount,
            LanguageCode languageCode);
}
