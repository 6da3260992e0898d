/*
 * Defines fixed language-and-country Locale constants for code in the same package to share. Each
 * is built once, at class initialization.
 */
package com.elverel.core.localization.service;

import java.util.Locale;

/**
 * This is a class for holding wrapped Locales.
 * Access is package-level.
 */
public class LocaleUtils {

    /**
     * Each constant pairs a language code with a country code; the two-argument constructor leaves
     * the variant empty.
     */
    final static Locale DE_DE = new Locale("de", "DE");
    final static Locale EN_GB = new Locale("en", "GB");
    final static Locale EN_US = new Locale("en", "US");
    final static Locale ES_ES = new Locale("es", "ES");
    final static Locale FR_CA = new Locale("fr", "CA");
    final static Locale FR_FR = new Locale("fr", "FR");
    final static Locale PT_BR = new Locale("pt", "BR");
    final static Locale IT_IT = new Locale("it", "IT");
    final static Locale JA_JP = new Locale("ja", "JP");
    final static Locale KO_KR = new Locale("ko", "KR");
    final static Locale NL_NL = new Locale("nl", "NL");
    /**
     * Chinese has several constants differing only by country, and Locale.equals compares country,
     * so each is a distinct locale.
     */
    final static Locale ZH_CN = new Locale("zh", "CN");
    final static Locale ZH_TW = new Locale("zh", "TW");
    final static Locale SV_SE = new Locale("sv", "SE");
    final static Locale TH_TH = new Locale("th", "TH");
    final static Locale ZH_HK = new Locale("zh", "HK");
    final static Locale ZH_MO = new Locale("zh", "MO");
    final static Locale ZH_SG = new Locale("zh", "SG");
}
