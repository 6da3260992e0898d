package com.elverel.core.localization.service;

import java.util.Locale;

/**
 * LocaleUtils contains static final Locale constants used by the localization service.
 */
public class LocaleUtils {

    /**
     * German (Germany)
     */
    static final Locale DE_DE = new Locale("de", "DE");

    /**
     * English (GB)
     */
    static final Locale EN_GB = new Locale("en", "GB");

    /**
     * English (US)
     */
    static final Locale EN_US = new Locale("en", "US");

    /**
     * Spanish (Spain)
     */
    static final Locale ES_ES = new Locale("es", "ES");

    /**
     * French (CA)
     */
    static final Locale FR_CA = new Locale("fr", "CA");

    /**
     * French (FR)
     */
    static final Locale FR_FR = new Locale("fr", "FR");

    /**
     * Portuguese (Brazil)
     */
    static final Locale PT_BR = new Locale("pt", "BR");

    /**
     * Italian (Italy)
     */
    static final Locale IT_IT = new Locale("it", "IT");

    /**
     * Japanese (Japan)
     */
    static final Locale JA_JP = new Locale("ja", "JP");

    /**
     * Korean (Korea)
     */
    static final Locale KO_KR = new Locale("ko", "KR");

    /**
     * Chinese (Simplified)
     */
    static final Locale ZH_CN = new Locale("zh", "CN");

    /**
     * Chinese (Traditional)
     */
    static final Locale ZH_TW = new Locale("zh", "TW");

    /**
     * Chinese (Hong Kong)
     */
    static final Locale ZH_HK = new Locale("zh", "HK");

    /**
     * Chinese (Macau)
     */
    static final Locale ZH_MO = new Locale("zh", "MO");

    /**
     * Chinese (Singapore)
     */
    static final Locale ZH_SG = new Locale("zh", "SG");
}
