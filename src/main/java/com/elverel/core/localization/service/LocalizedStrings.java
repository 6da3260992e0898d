package com.elverel.core.localization.service;

import com.elverel.core.localization.ILanguageCode;
import com.elverel.core.localization.ILocalizedStrings;
import com.elverel.core.localization.LanguageCode;
import com.elverel.domain.LocalizableStringDetails;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/**
 * Resolves human-readable language/locale specific strings.
 */
@Component
public class LocalizedStrings implements ILocalizedStrings {
   private static final int BYTES_IN_KB = 1024;
   private static final int BYTES_IN_MB = BYTES_IN_KB * BYTES_IN_KB;
   private final MessageSource m_messageSource;

   @Autowired
   public LocalizedStrings(MessageSource messageSource) {
      m_messageSource = messageSource;
   }

   @Override
   public String get(LocalizableStringDetails localizableStringDetails, ILanguageCode languageCode) {
      return get(localizableStringDetails.getStringId(), languageCode, localizableStringDetails.getArgs());
   }

   /**
    * Get the translated string for the locale of {@param languageCode}.
    */
   @Override
   public String get(String stringId, ILanguageCode languageCode, Object... args) {
      // A result equal to the id is treated as a missing translation. A translation that is
      // literally its own id also triggers the English lookup.
      String message = m_messageSource.getMessage(stringId, args, languageCode.getLocale());

      // Fallback: use English strings if no translated strings are available.
      if (message.equals(stringId)) {
         message = m_messageSource.getMessage(stringId, args, Locale.ENGLISH);
      }
      return message;
   }

   private enum PluralType {
      SINGULAR(".sg"),
      PLURAL(".pl");

      final String m_suffix;

      PluralType(String suffix) {
         m_suffix = suffix;
      }
   }

   private static PluralType determinePluralType(int total) {
      // Only exactly 1 is singular. Zero and negative counts take the ".pl" suffix.
      return total == 1 ? PluralType.SINGULAR : PluralType.PLURAL;
   }

   /**
    * Get the translated string for a number (plural) for the locale of {@param languageCode}.
    * Automatically appends ".sg" or ".pl" to stringId based on the number.
    */
   @Override
   public String getPluralized(String baseStringId, ILanguageCode languageCode, int total, Object... args) {
      String stringId = baseStringId + determinePluralType(total).m_suffix;
      return this.get(stringId, languageCode, args);
   }

   /**
    * Get the translated string for a vector of numbers (plural) for the locale of {@param
    * languageCode}.
    * Automatically appends ".sg" or ".pl" to stringId based on number i.e [2, 1] -> key.pl.sg
    */
   @Override
   public String getPluralized(String baseStringId, ILanguageCode languageCode, int[] plural, Object... args) {
      String stringId = baseStringId;
      // One suffix per number in order: [2, 1] gives "key.pl.sg". An empty array leaves the base
      // id unchanged.
      for (int i : plural) {
         stringId += determinePluralType(i).m_suffix;
      }
      return this.get(stringId, languageCode, args);
   }

   /**
    * Get the amount of localized storage from bytes.
    */
   @Override
   public String getLocalizedStorageSize(long bytes, ILanguageCode languageCode) {
      if (bytes < 0L) {
         throw new IllegalArgumentException("bytes cannot be negative");
      }

      // Strictly greater than 1 MB. Exactly 1048576 bytes is shown as "1024.0" in KB.
      if (sizeInMB(bytes) > 1L) {
         // Formatting uses the caller's locale, so the decimal separator may be a comma, as in
         // "1,5".
         String sizeInMB = String.format(languageCode.getLocale(), "%.1f", sizeInMB(bytes));
         return this.get("formats.messages.disk_space.in_mb", languageCode, sizeInMB);
      }
      String sizeInKB = String.format(languageCode.getLocale(), "%.1f", sizeInKB(bytes));
      return this.get("formats.messages.disk_space.in_kb", languageCode, sizeInKB);
   }

   /**
    * Get a human readable duration from number of seconds.
    */
   @Override
   public String getReadableDurationFromSecondsCount(long secondsWait, LanguageCode languageCode) {
      StringBuilder retryAfterString = new StringBuilder();
      int hours = 0;
      int minutes = 0;
      // Example: 3725 seconds gives the hours text for 1 and the minutes text for 2, and the 5
      // seconds are dropped. Seconds appear only when the total is under 60, and 0 gives an empty
      // string.
      if (secondsWait >= 3600L) {
         hours = (int) (secondsWait / 3600);
         retryAfterString.append(this.getPluralized("hours", languageCode, hours, hours));
         secondsWait = secondsWait % 3600L;
      }
      if (secondsWait >= 60L) {
         // By this point secondsWait is below 3600, so the int cast before dividing cannot
         // overflow.
         minutes = (int) secondsWait / 60;
         if (hours > 0) {
            retryAfterString.append(" ");
            retryAfterString.append(this.getPluralized("minutes", languageCode, minutes, minutes));
         } else {
            retryAfterString.append(this.getPluralized("minutes", languageCode, minutes, minutes));
         }
         secondsWait = 0;
      }

      if ((hours == 0) && (minutes == 0) && (secondsWait > 0)) {
         retryAfterString.append(this.getPluralized("seconds", languageCode, (int) secondsWait, (int) secondsWait));
      }
      return retryAfterString.toString();
   }

   private double sizeInMB(long bytes) {
      return bytes / ((double) BYTES_IN_MB);
   }

   private double sizeInKB(long bytes) {
      return bytes / ((double) BYTES_IN_KB);
   }
}
