/*
 * Defines the fixed table of UI languages the server knows, each with a language id, a locale id,
 * a display name, a display order and a help path. The internationalization service builds its
 * language map from getOfficiallySupportedLanguages, keyed by languageId and kept in list order,
 * and puts GA_IE at the front only when the pseudo-locale flag is on. It builds its
 * supported-locale set from getOfficiallySupportedFormatterLocaleIds, keeping only ids whose
 * locale passes its approval check. fromLanguageId maps a stored language id back to its constant.
 */
package com.elverel.core.localization.service;

import java.util.Arrays;
import java.util.List;

public enum LanguagePref {

    /**
     * GA_IE is absent from getOfficiallySupportedLanguages, so it becomes a supported language
     * only through the pseudo-locale flag in the service.
     */
    GA_IE("ga", "ie", "PseudoLoc", 0, "none"),
    DE_DE("de", "de_DE", "Deutsch", 100, "/help/de_DE/"),
    EN_GB("en_GB", "gb", "English (United Kingdom)", 200, "/help/en_GB/"),
    EN_US("en", "en_US", "English (United States)", 300, "/help/en_US/"),
    ES_ES("es", "es_ES", "Español", 400, "/help/es_ES/"),
    FR_CA("fr_CA", "ca", "Français (Canada)", 450, "/help/fr_CA/"),
    FR_FR("fr", "fr_FR", "Français (France)", 500, "/help/fr_FR/"),
    IT_IT("it", "it_IT", "Italiano", 520, "/help/it_IT/"),
    NL_NL("nl", "nl_NL", "Nederlands", 550, "/help/nl_NL/"),
    PT_BR("pt", "pt_BR", "Português", 600, "/help/pt_BR/"),
    SV_SE("sv", "sv_SE", "Svenska", 620, "/help/sv_SE/"),
    TH_TH("th", "th_TH", "ไทย", 640, "/help/th_TH/"),
    JA_JP("ja", "ja_JP", "日本語", 700, "/help/ja_JP/"),
    ZH_CN("zh", "zh_CN", "简体中文", 800, "/help/zh_CN/"),
    ZH_TW("zh_TW", "tw", "繁體中文", 900, "/help/zh_TW/"),
    KO_KR("ko", "ko_KR", "한국어", 1000, "/help/ko_KR/"),

    ;

    /**
     * This is the key the service uses for its language map and for isSupportedLanguage, so ids
     * such as "en" and "en_GB" must stay distinct across constants.
     */
    public String languageId;
    public String localeId;
    public String displayName;
    public Integer displayOrder;
    public String helpLink;

    LanguagePref(final String languageId, final String localeId, final String displayName, final Integer displayOrder, final String helpLink) {

        this.languageId = languageId;
        this.localeId = localeId;
        this.displayName = displayName;
        this.displayOrder = displayOrder;
        this.helpLink = helpLink;
    }

    /**
     * Does a linear scan with exact, case-sensitive matching; every constant has a non-null
     * languageId, so a null argument matches nothing and ends in the exception.
     */
    public static LanguagePref fromLanguageId(final String languageId) {

        for (final LanguagePref p : values()) {
            if (p.languageId.equals(languageId)) {
                return p;
            }
        }

        // Unknown ids fail loudly rather than returning null, so callers never get a silent
        // default language.
        throw new IllegalArgumentException("Unsupported language id: " + languageId);
    }

    /**
     * Gets a list of all the officially supported languages.
     *
     * @return list of officially supported languages
     */
    static List<LanguagePref> getOfficiallySupportedLanguages() {
        // The order here becomes the order of getSupportedLanguages, because the service inserts
        // these entries into a LinkedHashMap in sequence.
        final LanguagePref[] officiallySupportedLanguages = {
                DE_DE,
                EN_GB,
                EN_US,
                ES_ES,
                FR_CA,
                FR_FR,
                IT_IT,
                NL_NL,
                PT_BR,
                SV_SE,
                TH_TH,
                JA_JP,
                ZH_CN,
                ZH_TW,
                KO_KR,
        };

        // The list is fixed-size, which is why the service copies it into an ArrayList before
        // inserting GA_IE at index 0.
        return Arrays.asList(officiallySupportedLanguages);
    }

    /**
     * Gets a list of all the officially supported formatter locale ids.
     *
     * @return list of officially supported formatter locale ids
     */
    static List<String> getOfficiallySupportedFormatterLocaleIds() {
        // Order matters: when a browser locale has no exact match, the service's
        // getPreferredLocale returns the first approved id here with the same language, so es_BZ
        // resolves to es_ES because es_ES precedes the other Spanish ids.
        final String[] officiallySupportedFormatterLocales = {
                "ar_SA",
                "ar_AE",
                "ar_BH",
                "ar_DZ",
                "ar_EG",
                "ar_IQ",
                "ar_JO",
                "ar_KW",
                "ar_LB",
                "ar_LY",
                "ar_MA",
                "ar_OM",
                "ar_QA",
                "ar_SD",
                "ar_SY",
                "ar_TN",
                "ar_YE",
                "be_BY",
                "bg_BG",
                "ca_ES",
                "cs_CZ",
                "da_DK",
                "de_DE",
                "de_AT",
                "de_CH",
                "de_LU",
                "el_GR",
                "el_CY",
                "en_US",
                "en_AU",
                "en_CA",
                "en_GB",
                "en_IE",
                "en_IN",
                "en_MT",
                "en_NZ",
                "en_PH",
                "en_SG",
                "en_ZA",
                "es_ES",
                "es_AR",
                "es_BO",
                "es_CL",
                "es_CO",
                "es_CR",
                "es_DO",
                "es_EC",
                "es_GT",
                "es_HN",
                "es_MX",
                "es_NI",
                "es_PA",
                "es_PE",
                "es_PR",
                "es_PY",
                "es_SV",
                "es_US",
                "es_UY",
                "es_VE",
                "et_EE",
                "fi_FI",
                "fr_FR",
                "fr_BE",
                "fr_CH",
                "fr_LU",
                "fr_CA",
                "ga_IE",
                "he_IL",
                "hi_IN",
                "hr_HR",
                "hu_HU",
                "id_ID",
                "is_IS",
                "it_IT",
                "it_CH",
                "ja_JP",
                "ko_KR",
                "lt_LT",
                "lv_LV",
                "mk_MK",
                "ms_MY",
                "mt_MT",
                "nl_NL",
                "nl_BE",
                "no_NO",
                "pl_PL",
                "pt_BR",
                "pt_PT",
                "ro_RO",
                "ru_RU",
                "sk_SK",
                "sl_SI",
                "sq_AL",
                "sr_RS",
                "sr_BA",
                "sr_ME",
                "sv_SE",
                "th_TH",
                "tr_TR",
                "uk_UA",
                "vi_VN",
                "zh_CN",
                "zh_HK",
                "zh_SG",
                "zh_TW",
        };
        // Ids use underscores; the service turns '_' into '-' before calling
        // Locale.forLanguageTag, so an id written with a hyphen would still parse but would not
        // match the underscore keys used elsewhere.
        return Arrays.asList(officiallySupportedFormatterLocales);
    }

}
