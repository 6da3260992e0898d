/*
 * JPA data access for localized names; findAll has no ORDER BY, so the database decides row order.
 */
package com.elverel.core.localization.dao;

import com.elverel.core.basedao.BaseDaoJpa;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class LocalNameDaoJpa extends BaseDaoJpa<LocalName> implements ILocalNameDao {

    protected LocalNameDaoJpa() {
        super(LocalName.class);
    }

    @Override
    public List<LocalName> findAll() {
        return queryForMultipleResults("SELECT ln FROM LocalName ln");
    }

}
