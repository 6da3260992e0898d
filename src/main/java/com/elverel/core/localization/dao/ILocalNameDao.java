/*
 * Data access for localized name rows, adding a list-all query.
 */
package com.elverel.core.localization.dao;

import com.elverel.core.basedao.IBaseDao;

import java.util.List;

public interface ILocalNameDao extends IBaseDao<LocalName> {

    List<LocalName> findAll();

}
