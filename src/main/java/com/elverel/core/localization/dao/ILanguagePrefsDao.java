/*
 * Data access for language preference rows: list all, or find one by language code.
 */
package com.elverel.core.localization.dao;

import com.elverel.core.basedao.IBaseDao;
import com.elverel.core.localization.LanguagePref;

import java.util.List;

public interface ILanguagePrefsDao extends IBaseDao<LanguagePref> {

	List<LanguagePref> findAll();

	LanguagePref findByLanguageCode(String languageCode);

}
