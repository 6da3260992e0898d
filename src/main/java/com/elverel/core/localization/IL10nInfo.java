package com.elverel.core.localization;

/**
 * A supported language: its ids, display name, order and help link.
 */
public interface IL10nInfo {
    String getLanguageId();

    String getLocaleId();

    String getDisplayName();

    Integer getDisplayOrder();

    String getHelpLink();
}
