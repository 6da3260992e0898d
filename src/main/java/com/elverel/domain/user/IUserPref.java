package com.elverel.domain.user;

/**
 * A user's language and locale preference.
 */
public interface IUserPref {
    /**
     * Language and locale are held as separate ids.
     */
    String getLanguageId();

    String getLocaleId();
}
