/*
 * Declares the contract for language and locale handling. It covers listing and checking supported
 * languages and locales, and reading and setting the default language and locale. It has string
 * lookups for project, group, site and system-user names and project descriptions, each keyed by a
 * LanguageCode. It also picks localization from a user's and a site's settings or from a client's
 * accepted-locale list.
 */
package com.elverel.core.localization;

import com.elverel.domain.LocalizationInfo;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.List;
import java.util.Locale;

public interface IInternationalizationService
{
   List<IL10nInfo> getSupportedLanguages();

   List<Locale> getSupportedLocales();

   boolean isSupportedLocaleId(String localeId);

   boolean isSupportedLanguage(String languageCode);

   IL10nInfo getLanguagePrefByCode(String languageCode);

   LanguageCode getDefaultLanguage();

   LocaleCode getDefaultLocale();

   LanguageAndLocale getDefaultLanguageAndLocale();

   /**
    * Each get…/getOriginal… pair takes the same arguments, a string value and a LanguageCode, and
    * returns a String.
    */
   String getProjectName(String expectedValue, LanguageCode lang);

   String getGroupName(String expectedValue, LanguageCode lang);

   String getSiteName(String expectedValue, LanguageCode lang);

   String getSystemUserName(String expectedValue, LanguageCode lang);

   String getProjectDescription(String expectedValue, LanguageCode lang);

   String getOriginalProjectName(String expectedValue, LanguageCode lang);

   String getOriginalGroupName(String expectedValue, LanguageCode lang);

   String getOriginalSiteName(String expectedValue, LanguageCode lang);

   String getOriginalSystemUserName(String expectedValue, LanguageCode lang);

   String getOriginalProjectDescription(String expectedValue, LanguageCode lang);

   /**
    * Both setters take the acting user first, ahead of the new value given as a string.
    */
   void setDefaultLocale(IAuthenticatedUser superUser, String defaultLocale);

   void setDefaultLanguage(IAuthenticatedUser superUser, String defaultLang);

   LocalizationInfo getEffectiveLocalizationInfo(LocalizationInfo userLoc, LocalizationInfo siteLoc);

   LocalizationInfo getPreferredLocalizationInfo(List<Locale> acceptLangFromClient);

   Locale getPreferredLocaleWithSupportedLanguage(List<Locale> acceptLangFromClient);
}
