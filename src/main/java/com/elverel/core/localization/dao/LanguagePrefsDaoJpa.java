/*
 * Runs the language preference queries in JPQL on top of the shared JPA base DAO, which is given
 * the entity class in the constructor.
 */
package com.elverel.core.localization.dao;

import com.elverel.core.basedao.BaseDaoJpa;
import com.elverel.core.localization.LanguagePref;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * DAO for language preferences
 */

@Repository
public class LanguagePrefsDaoJpa extends BaseDaoJpa<LanguagePref> implements ILanguagePrefsDao {

    protected LanguagePrefsDaoJpa() {
        super(LanguagePref.class);
    }

    @Override
    public List<LanguagePref> findAll() {
        return queryForMultipleResults("select lp from LanguagePref lp order by lp.displayOrder asc");
    }

    @Override
    public LanguagePref findByLanguageCode(final String languageCode) {
        if (languageCode == null) {
            return null;
        }

        // The code is lowercased before matching, so "EN" and "en" find the same row; a null code
        // returns null without running a query.
        return queryForSingleResult("select lp from LanguagePref lp where lp.languageId = ?1",
                languageCode.toLowerCase());
    }
}
