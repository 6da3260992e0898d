/*
 * Exposes one supported language's ids, display name, order and help link by reading the matching
 * fields of the LanguagePref it wraps.
 */
package com.elverel.core.localization.service;

import com.elverel.core.localization.IL10nInfo;

/**
 * One supported language, as read from its {@link LanguagePref} entry.
 */
class L10nInfo implements IL10nInfo {

    /**
     * Kept by reference; each getter reads its field at call time, and nothing is copied at
     * construction.
     */
    private final LanguagePref m_pref;

    L10nInfo(LanguagePref pref) {
        m_pref = pref;
    }

    @Override
    public String getLanguageId() {
        return m_pref.languageId;
    }

    @Override
    public String getLocaleId() {
        return m_pref.localeId;
    }

    @Override
    public String getDisplayName() {
        return m_pref.displayName;
    }

    @Override
    public Integer getDisplayOrder() {
        return m_pref.displayOrder;
    }

    @Override
    public String getHelpLink() {
        return m_pref.helpLink;
    }
}
