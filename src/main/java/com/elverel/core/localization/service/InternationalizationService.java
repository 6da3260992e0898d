package com.elverel.core.localization.service;

import com.tableau.core.config.IAppConfig;
import com.elverel.core.configuration.GlobalSetting.Setting;
import com.elverel.core.configuration.IGlobalSettingService;
import com.elverel.core.localization.IInternationalizationService;
import com.elverel.core.localization.IL10nInfo;
import com.elverel.core.localization.LanguageAndLocale;
import com.elverel.core.localization.LanguageCode;
import com.elverel.core.localization.LocaleCode;
import com.elverel.core.localization.telemetry.ProductInternationalizationTelemetry;
import com.elverel.domain.LocalizationInfo;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Provides the supported languages and locales, the server default language and locale, and the localized names of
 * built-in objects.
 */
@Service
public class InternationalizationService implements IInternationalizationService {

    private final Logger m_logger = LoggerFactory.getLogger(InternationalizationService.class);
    final static String PSEUDO_LOCALE_ENABLED_FLAG = "isPseudoLocEnabled";

    private final IAppConfig m_app;
    private final IGlobalSettingService m_globalSettingService;
    private final ProductInternationalizationTelemetry m_productInternationalizationTelemetry;

    /**
     * Static, so every instance of this service writes into the same two maps. Keys have the form
     * "language.Type.name" built by generateKey.
     */
    private static final Map<String, String> S_LOCAL_NAME_CACHE = new HashMap<>();          // Maps from English to local
    private static final Map<String, String> S_ORIGINAL_NAME_CACHE = new HashMap<>();       // Maps from local to English

    // Insertion ordered, so the supported locales come out in a predictable order.
    private final Map<String, Boolean> m_supportedLocaleIds = new LinkedHashMap<>();
    // Replaced by an insertion ordered map once the supported languages are loaded.
    private Map<String, IL10nInfo> m_supportedLanguages = new HashMap<>();

    /**
     * The constant names form the middle part of the cache keys. They must match
     * LocalName.objectType, so renaming a constant makes its lookups miss.
     */
    private enum Type {Group, Project, Site, SystemUser, ProjectDescription}

    @Autowired
    public InternationalizationService(IAppConfig app,
                                       IGlobalSettingService globalSettingService,
                                       ProductInternationalizationTelemetry productInternationalizationTelemetry) {
        this.m_globalSettingService = globalSettingService;
        this.m_app = app;
        m_productInternationalizationTelemetry = productInternationalizationTelemetry;

        m_logger.info("InternationalizationService: initialization started");

        // load supported languages and supported locales
        loadSupportedLanguages();
        // All three loads run in the constructor. The getters read these maps directly and never
        // load anything on demand.
        fillLocalNameCaches();
        detectSupportedLocales();

        m_logger.info("InternationalizationService: initialization completed");
    }

    //
    // Languages
    //

    @Override
    public List<IL10nInfo> getSupportedLanguages() {
        return new ArrayList<>(m_supportedLanguages.values());
    }

    @Override
    public boolean isSupportedLanguage(String languageCode) {
        // The match is exact, so "pt_BR" and "pt" are separate entries. A code that is absent
        // gives false, as does one mapped to null.
        return m_supportedLanguages.get(languageCode) != null;
    }

    @Override
    public IL10nInfo getLanguagePrefByCode(String languageCode) {
        return m_supportedLanguages.get(languageCode);
    }

    @Override
    public LanguageCode getDefaultLanguage() {
        String defaultServerLanguageId =
                m_globalSettingService.getString(Setting.LANGUAGE_ID, null);

        // When the setting is unset, the configured default is used. Neither value is checked
        // against the supported languages, unlike the locale path.
        return getLanguageCode(defaultServerLanguageId);
    }

    @Override
    public LanguageAndLocale getDefaultLanguageAndLocale() {
        List<Setting> globalSettingNames
                = Arrays.asList(Setting.LANGUAGE_ID, Setting.LOCALE_ID);
        Map<Setting, String> allSettings
                = m_globalSettingService.getSettings(globalSettingNames, true);

        return new LanguageAndLocale(
            getLocaleCode(allSettings.get(Setting.LOCALE_ID)),
            getLanguageCode(allSettings.get(Setting.LANGUAGE_ID)));
    }

    /**
     * A null id falls back to "wgserver.default_language". A non-null id is wrapped as given, even
     * if it is not supported.
     */
    private LanguageCode getLanguageCode(String isoLangId) {
        if (isoLangId != null) {
            return new LanguageCode(isoLangId);
        }

        return new LanguageCode(m_app.getString("wgserver.default_language"));
    }

    //
    // Locales
    //

    @Override
    public void setDefaultLocale(IAuthenticatedUser user, String localeId) {
        // An unsupported id throws before anything is stored, and telemetry is reported only after
        // the setting is written.
        if (isSupportedLocaleId(localeId)) {
            m_globalSettingService.setString(user, Setting.LOCALE_ID, localeId);
            m_productInternationalizationTelemetry.reportSetDefaultLocale(user.getSiteLuid(),
                user.getUserLuid(), localeId);
        } else {
            throw new IllegalArgumentException(localeId + " is not a supported locale");
        }
    }

    @Override
    public void setDefaultLanguage(IAuthenticatedUser user, String languageId) {
        // Same order as for locales: validate, store, then report telemetry.
        if (isSupportedLanguage(languageId)) {
            m_globalSettingService.setString(user, Setting.LANGUAGE_ID, languageId);
            m_productInternationalizationTelemetry.reportSetDefaultLanguage(user.getSiteLuid(),
                user.getUserLuid(), languageId);
        } else {
            throw new IllegalArgumentException(languageId + " is not a supported language");
        }
    }

    @Override
    public LocaleCode getDefaultLocale() {
        String defaultServerLocaleId =
                m_globalSettingService.getString(Setting.LOCALE_ID, null);

        return getLocaleCode(defaultServerLocaleId);
    }

    /**
     * Fallback chain: stored id if supported, then the configured default if supported, then
     * "en_US". That last step is not checked against the supported set.
     */
    private LocaleCode getLocaleCode(String isoLocaleId) {
        if (isoLocaleId != null && isSupportedLocaleId(isoLocaleId)) {
            return new LocaleCode(isoLocaleId);
        }

        // get the configured locale ID instead of defaulting to en_US
        String configDefaultServerLocaleId = m_app.getString("wgserver.default_locale");
        if (isSupportedLocaleId(configDefaultServerLocaleId)) {
            return new LocaleCode(configDefaultServerLocaleId);
        }

        return new LocaleCode("en_US");
    }

    //
    // L10n'd Names
    //

    /**
     * Gets the L10n'd version of the supplied name
     *
     * @param type - Type of name
     * @param objectName - English Name
     * @param languageCode - Language of interest
     * @return
     */
    private String getLocalName(Type type, String objectName, LanguageCode languageCode) {
        // The cache keys use the Tableau Server language code of the supplied language.
        String lang = convertToTableauServerLanguageCode(languageCode.getLocale());

        // A missing entry returns the input unchanged, so unknown names pass through untranslated.
        String entry = S_LOCAL_NAME_CACHE.get(generateKey(lang, type.name(), objectName));
        return null == entry ? objectName : entry;
    }

    /**
     * Gets the English version of the supplied name
     *
     * @param type - Type of name
     * @param localName - name
     * @param languageCode - Language of interest
     * @return
     */
    private String getOriginalName(Type type, String localName, LanguageCode languageCode) {
        // The cache keys use the Tableau Server language code of the supplied language.
        String lang = convertToTableauServerLanguageCode(languageCode.getLocale());

        // A missing entry returns the local name itself, so names that were never translated map
        // to themselves.
        String entry = S_ORIGINAL_NAME_CACHE.get(generateKey(lang, type.name(), localName));
        return null == entry ? localName : entry;
    }

    private String generateKey(String language, String type, String name) {
        // Example: ("de", "Site", "Sales") gives "de.Site.Sales".
        return language + "." + type + "." + name;
    }

    /**
     * Fallback Chinese in some cases:
     * - zh_HK and zh_MO falls back to zh_TW
     * - zh_SG falls back to zh_CN
     *
     * @param locale Locale of the user.
     * @return Chinese translation to fallback to by converting the input locale.
     */
    public static Locale getChineseFallbackLocale(final Locale locale) {
        // Locale.equals also compares script, variant and extensions, so only plain zh_HK, zh_MO
        // and zh_SG are remapped.
        if (locale.equals(LocaleUtils.ZH_HK) || locale.equals(LocaleUtils.ZH_MO)){
            return LocaleUtils.ZH_TW;
        } else if (locale.equals(LocaleUtils.ZH_SG)) {
            return LocaleUtils.ZH_CN;
        } 

        return locale;
    }

    /**
     * Given the name of a project and the language, get the name of the project
     * translated into the provided language
     *
     * @param projectName
     * @param languageCode
     * @return
     */
    @Override
	public String getProjectName(String projectName, LanguageCode languageCode) {
        return getLocalName(Type.Project, projectName, languageCode);
    }

    /**
     * Given the name of a group and the language, get the name of the group
     * translated into the provided language
     *
     * @param groupName
     * @param languageCode
     * @return
     */
    @Override
	public String getGroupName(String groupName, LanguageCode languageCode) {
        return getLocalName(Type.Group, groupName, languageCode);
    }

    /**
     * Given the name of a site and the language, get the name of the site
     * translated into the provided language
     *
     * @param siteName
     * @param languageCode
     * @return
     */
    @Override
	public String getSiteName(String siteName, LanguageCode languageCode) {
        return getLocalName(Type.Site, siteName, languageCode);
    }

    /**
     * Given the name of a system user and the language, get the name of the
     * system user translated into the provided language
     *
     * @param systemUserName
     * @param languageCode
     * @return
     */
    @Override
	public String getSystemUserName(
            String systemUserName, LanguageCode languageCode) {
        return getLocalName(Type.SystemUser, systemUserName, languageCode);
    }

    /**
     * Given the localized name of a project and the language, get the original
     * name of the project
     *
     * @param localizedProjectName
     * @param languageCode
     * @return
     */
    @Override
	public String getOriginalProjectName(String localizedProjectName, LanguageCode languageCode) {
        return getOriginalName(Type.Project, localizedProjectName, languageCode);
    }

    /**
     * Given the description of a project and the language, get the description translated into the provided language
     */
    @Override
    public String getProjectDescription(String projectDescription, LanguageCode languageCode) {
        return getLocalName(Type.ProjectDescription, projectDescription, languageCode);
    }

    /**
     * Given the localized name of a group and the language, get the original name of the group
     */
    @Override
    public String getOriginalGroupName(String localizedGroupName, LanguageCode languageCode) {
        return getOriginalName(Type.Group, localizedGroupName, languageCode);
    }

    /**
     * Given the localized name of a site and the language, get the original name of the site
     */
    @Override
    public String getOriginalSiteName(String localizedSiteName, LanguageCode languageCode) {
        return getOriginalName(Type.Site, localizedSiteName, languageCode);
    }

    /**
     * Given the localized name of a system user and the language, get the original name of the system user
     */
    @Override
    public String getOriginalSystemUserName(String localizedSystemUserName, LanguageCode languageCode) {
        return getOriginalName(Type.SystemUser, localizedSystemUserName, languageCode);
    }

    /**
     * Given the localized description of a project and the language, get the original description
     */
    @Override
    public String getOriginalProjectDescription(String localizedProjectDescription, LanguageCode languageCode) {
        return getOriginalName(Type.ProjectDescription, localizedProjectDescription, languageCode);
    }

    /**
     * @param locale
     *            The locale that is being examined
     * @return true if this locale should be considered for supporting
     */
    private boolean isApprovedLocale(Locale locale) {
        // Only plain language_COUNTRY locales with a known country, excluding de-GR.
        return !locale.getDisplayCountry().isEmpty()
                && locale.getScript().isEmpty()
                && locale.getVariant().isEmpty()
                && !"de-GR".equals(locale.toLanguageTag());
    }

    //
    // Locales
    //

    @Override
    public List<Locale> getSupportedLocales() {
        // Ids are stored with underscores, for example "pt_BR", and forLanguageTag needs the
        // hyphen form "pt-BR". The result follows insertion order.
        return m_supportedLocaleIds.keySet()
                .stream()
                .map(localeId -> Locale.forLanguageTag(localeId.replace('_', '-')))
                .collect(Collectors.toList());
    }

    @Override
    public boolean isSupportedLocaleId(String localeId) {
        return localeId != null && m_supportedLocaleIds.containsKey(localeId);
    }

    @Override
    public LocalizationInfo getEffectiveLocalizationInfo(
            LocalizationInfo userLocalization, LocalizationInfo browserLocalization) {
        // The user's localization wins over the browser's, which wins over the server defaults.
        // Whether the chosen values are supported is not checked here.
        String effectiveLanguage = getDefaultLanguage().getCode();
        String effectiveLocale = getDefaultLocale().getCode();

        // Language and locale are chosen independently, so the user's language can win while the
        // browser's locale is used.
        if (userLocalization != null && userLocalization.getLanguageCode() != null) {
            effectiveLanguage = userLocalization.getLanguageCode();
        } else if (browserLocalization != null && browserLocalization.getLanguageCode() != null) {
            effectiveLanguage = browserLocalization.getLanguageCode();
        }

        if (userLocalization != null && userLocalization.getLocaleCode() != null) {
            effectiveLocale = userLocalization.getLocaleCode();
        } else if (browserLocalization != null && browserLocalization.getLocaleCode() != null) {
            effectiveLocale = browserLocalization.getLocaleCode();
        }

        return new LocalizationInfo(effectiveLanguage, effectiveLocale);
    }

    @Override
    public LocalizationInfo getPreferredLocalizationInfo(List<Locale> locales) {

        if (locales == null || locales.isEmpty()) {
            // Guard against empty browser locale info.
            return new LocalizationInfo();
        }

        // The Chinese fallback affects only the language. getPreferredLocale sees the locales
        // unchanged.
        String preferredLanguage = getPreferredLanguage(locales);
        String preferredLocale = getPreferredLocale(locales);

        return new LocalizationInfo(preferredLanguage, preferredLocale);
    }

    @Override
    public Locale getPreferredLocaleWithSupportedLanguage(List<Locale> locales) {

        // The browser's order decides. For each entry the full tag is tried before the bare
        // language, for example "fr_BE" and then "fr".
        for(Locale locale : locales) {
            locale = getChineseFallbackLocale(locale);
            String tableauLanguageTag = locale.toString();

            if (this.isSupportedLanguage(tableauLanguageTag)) {
                return locale;
            }
            // Returns a language-only Locale, so the country of the requested locale is dropped.
            if (this.isSupportedLanguage(locale.getLanguage())) {
                return new Locale(locale.getLanguage());
            }
        }

        return null;
    }

    /**
     * Gets the code for the preferred language. This will make an attempt to match the user's "national" preference, e.g. choosing zh_TW
     * if zh_HK is preferred.
     *
     * @param locales      a list of one or more locales this browser is configured as preferring
     * @return the best language code
     */
    String getPreferredLanguage(List<Locale> locales) {

        for (Locale locale : locales) {
            locale = getChineseFallbackLocale(locale);

            String tableauLanguageTag = locale.toString();// Fixes the case of pt_BR and the like

            if (isSupportedLanguage(tableauLanguageTag)) {
                return tableauLanguageTag;
            } else if (isSupportedLanguage(locale.getLanguage())) {
                return locale.getLanguage();
            }
        }

        return null;
    }

    /**
     * Gets the id of the "best" matching locale. Unlike getPreferredLanguage, no Chinese fallback is applied here.
     */
    String getPreferredLocale(List<Locale> locales) {

        for (Locale locale : locales) {
            String country = locale.getCountry();
            String language = locale.getLanguage();
            if (language == null) {
                continue;  // Go to the next one.
            }

            // A locale without a country, such as "fr", gives "fr_". The language scan below then
            // decides.
            String languageId = language + "_" + country;

            // First see if the user is requesting something we support by-the-book.
            if (m_supportedLocaleIds.containsKey(languageId)) {
                return languageId;
            }

            // Otherwise take the first supported locale with the same language.
            for (String supportedLocaleId : m_supportedLocaleIds.keySet()) {
                Locale supportedLocale = Locale.forLanguageTag(supportedLocaleId.replace('_', '-'));
                if (Objects.equals(language, supportedLocale.getLanguage())) {
                    return supportedLocaleId;
                }
            }
        }

        return null;
    }

    void loadSupportedLanguages() {
        final List<LanguagePref> languages
                = new ArrayList<>(LanguagePref.getOfficiallySupportedLanguages());

        // Add the pseudo locale first when it is enabled in the config.
        boolean isPseudoLocaleEnabled =
                m_app.getProperty(PSEUDO_LOCALE_ENABLED_FLAG, Boolean.class).orElse(false);
        if (isPseudoLocaleEnabled) {
            // Index 0 makes the pseudo language the first entry returned by getSupportedLanguages.
            languages.add(0, LanguagePref.GA_IE);
        }

        final LinkedHashMap<String, IL10nInfo> languageMap = new LinkedHashMap<>();
        for (LanguagePref pref : languages) {
            // A duplicate languageId replaces the earlier value but keeps the earlier position in
            // the map.
            languageMap.put(pref.languageId, new L10nInfo(pref));
            m_logger.info("Supported language: " + pref.languageId);
        }

        // Swapped in only once fully built, so readers see either the old map or the complete new
        // one.
        m_supportedLanguages = languageMap;
    }

    /**
     * Converts a Locale to a Tableau Server language code. en_GB, fr_CA and zh_TW keep their full form, zh_HK and
     * zh_MO become zh_TW, and other locales pass through as their language.
     *
     * @param locale
     * @return
     */
    public static String convertToTableauServerLanguageCode(final Locale locale) {
        // Examples: en_GB gives "en_GB", fr_FR gives "fr", zh_HK gives "zh_TW". zh_SG gives "zh",
        // unlike in getChineseFallbackLocale.
        if (locale.equals(LocaleUtils.EN_GB) || locale.equals(LocaleUtils.FR_CA) || locale.equals(LocaleUtils.ZH_TW)) {
            return locale.toString();
        }

        // zh-HK and zh-MO fall back to zh-TW.
        if (locale.equals(LocaleUtils.ZH_HK) || locale.equals(LocaleUtils.ZH_MO)){
            return LocaleUtils.ZH_TW.toString();
        }

        return locale.getLanguage();
    }

    void fillLocalNameCaches() {
        for (LocalName ln : LocalName.values()) {
            String lang = convertToTableauServerLanguageCode(ln.locale);
            // Both directions come from the same entry. If two entries share a local name in one
            // language and type, the later one wins in the reverse map.
            S_LOCAL_NAME_CACHE.put(generateKey(lang, ln.objectType, ln.objectName), ln.localName);
            S_ORIGINAL_NAME_CACHE.put(generateKey(lang, ln.objectType, ln.localName), ln.objectName);
        }
        m_logger.info("Local names loaded: " + S_LOCAL_NAME_CACHE.size());
    }

    /**
     * Runs through the officially supported formatter locale ids of {@link LanguagePref} and keeps only those whose
     * locale is approved.
     */
    void detectSupportedLocales() {
        final List<String> localizeSupportedFormatterLocaleIds =
                LanguagePref.getOfficiallySupportedFormatterLocaleIds();

        for (String localeId : localizeSupportedFormatterLocaleIds) {
            // forLanguageTag accepts only hyphen-separated tags, so "en_US" is converted to
            // "en-US" first.
            final Locale locale = Locale.forLanguageTag(localeId.replace('_', '-'));

            if (isApprovedLocale(locale)) {
                // Insertion keeps the order of the formatter locale ids, which getPreferredLocale
                // relies on.
                m_supportedLocaleIds.put(localeId, true);
            }
        }
        m_logger.info("Supported locales: " + m_supportedLocaleIds);
    }

}
