/*
 * Spring repository that reads and writes setting rows through the entity manager inherited from
 * BaseDaoJpa. Reads use a JPQL IN query marked cacheable. Writes are bulk JPQL or native
 * statements that change rows directly, so entity instances that are already loaded are not
 * refreshed by them. The two timestamp methods use PostgreSQL date functions and a shared text
 * format, so a value written by one can be parsed by the other.
 */
package com.elverel.core.configuration.jpa;

import com.google.common.collect.Lists;
import com.elverel.core.basedao.BaseDaoJpa;
import com.elverel.core.configuration.GlobalSetting;
import com.elverel.core.configuration.dao.IGlobalSettingDao;
import com.elverel.core.configuration.entity.GlobalSettingEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.springframework.stereotype.Repository;

/**
 * Implementation of IGlobalSettingDao using JPA
 */
@Repository
public class GlobalSettingDaoJpa extends BaseDaoJpa<GlobalSettingEntity> implements IGlobalSettingDao {

    public GlobalSettingDaoJpa() {
        super(GlobalSettingEntity.class);
    }

    @Override
    public List<GlobalSettingEntity> getSettings(final Collection<GlobalSetting.Setting> settings) {
        // A null or empty collection returns a new empty list without querying, which avoids
        // binding an empty IN list.
        if (settings != null && !settings.isEmpty()) {
            // Names come from each setting's name field, so two settings bind a two-element list
            // to :name.
            List<String> names = Lists.newArrayListWithCapacity(settings.size());
            for (GlobalSetting.Setting setting : settings) {
                names.add(setting.name);
            }

            TypedQuery<GlobalSettingEntity> findQuery = m_entityManager.createQuery("select gs from GlobalSettingEntity gs where gs.name in (:name)",
                    GlobalSettingEntity.class);
            findQuery.setParameter("name", names);
            // Hibernate hint that lets the result be served from the query cache when that cache
            // is enabled.
            findQuery.setHint("org.hibernate.cacheable", "true");
            return findQuery.getResultList();
        }
        return new ArrayList<GlobalSettingEntity>();
    }

    @Override
    public int updateValue(final GlobalSetting.Setting setting, final String value) {
        Query query = m_entityManager.createQuery("update GlobalSettingEntity set value = :value where name = :name");
        query.setParameter("value", value);
        query.setParameter("name", setting.name);

        // Returns 0 when no row has that name; nothing is inserted.
        return query.executeUpdate();
    }

    /**
     * With intervalInMS 5000, the format yields "update global_settings set value = to_char(now()
     * + interval '5000ms', 'YYYY-MM-DD HH24:MI:SS.MS') where name = '<name>'".
     */
    @Override
    public int updateTimestampToNowPlus(final GlobalSetting.Setting setting, final long intervalInMS) {
        //update value with a valid timestamp format
        String stmt = String.format("%s(now() + interval '%dms', 'YYYY-MM-DD HH24:MI:SS.MS') where name = '%s'",
                "update global_settings set value = to_char", intervalInMS, setting.name);

        Query query = m_entityManager.createNativeQuery(stmt);
        return query.executeUpdate();
    }

    @Override
    public boolean isSettingLaterThanNow(final GlobalSetting.Setting settingName) {
        // Parses the stored text with the same format the update writes and compares it with the
        // database clock.
        Query query = m_entityManager.createNativeQuery("SELECT to_timestamp(value,'YYYY-MM-DD HH24:MI:SS.MS') > NOW() FROM global_settings WHERE name = :settingName");
        query.setParameter("settingName", settingName.name);

        // A null result, for example from a null value, gives false; if no row matches,
        // getSingleResult throws instead.
        return Boolean.TRUE.equals(query.getSingleResult());
    }

    @Override
    public void resetToDefault() {
        // There is no WHERE clause, so every row gets value set to its default_value and updatedAt
        // set to the current time.
        Query query = m_entityManager.createQuery("UPDATE GlobalSettingEntity SET value = defaultValue, updatedAt = CURRENT_TIMESTAMP");
        query.executeUpdate();
    }

}
