/*
 * Reads and updates GlobalSetting rows through the inherited m_entityManager. It can list
 * name/value pairs, load chosen entities, and change values or hidden flags. It can also store a
 * timestamp that the database computes and later compare it with the current time.
 * updateTimestampToNowPlus writes the timestamp as a string in the same format that
 * isSettingLaterThanNow parses, so the two must keep that format in step.
 */
package com.elverel.core.configuration.dao;

import com.google.common.collect.Lists;
import com.elverel.core.basedao.BaseDaoJpa;
import com.elverel.core.configuration.GlobalSetting;
import com.elverel.core.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.springframework.stereotype.Repository;

@Repository
public class GlobalSettingDaoJpa extends BaseDaoJpa<GlobalSetting> implements IGlobalSettingDao {
  public GlobalSettingDaoJpa() {
    super(GlobalSetting.class);
  }

  @Override
  public List<Pair<String, String>> getAllSettings(boolean skipHiddenSettings) {
    StringBuilder sqlQuery = new StringBuilder();
    // Selecting two fields makes each result row an Object[] of name then value.
    sqlQuery.append("SELECT gs.name, gs.value FROM GlobalSetting gs");

    // Hidden rows are dropped only on request; the sortNum ordering applies either way.
    if (skipHiddenSettings) {
      sqlQuery.append(" WHERE gs.hidden = false");
    }
    sqlQuery.append(" ORDER BY gs.sortNum");

    final List<Pair<String, String>> settings = new ArrayList<Pair<String, String>>();
    final Query query = m_entityManager.createQuery(sqlQuery.toString());
    @SuppressWarnings("unchecked")
    final List<Object[]> values = query.getResultList();

    for (final Object[] property : values) {
      final String propName = property[0].toString();
      final String propValue = (property.length > 1) ? property[1].toString() : null;
      settings.add(new Pair<String, String>(propName, propValue));
    }

    return settings;
  }

  @Override
  public List<GlobalSetting> getSettings(Collection<GlobalSetting.Setting> settings) {
    // Only the names are bound, as one collection parameter for the IN clause.
    List<String> names = Lists.newArrayListWithCapacity(settings.size());
    for (GlobalSetting.Setting setting : settings) {
      names.add(setting.name);
    }
    TypedQuery<GlobalSetting> query =
        m_entityManager.createQuery("select gs from GlobalSetting gs where gs.name in (:name)",
                                    GlobalSetting.class);
    query.setParameter("name", names);
    // This hint asks Hibernate to cache the query results.
    query.setHint("org.hibernate.cacheable", "true"); // Note: works for Hibernate only
    return query.getResultList();
  }

  @Override
  public int updateValue(GlobalSetting.Setting setting, String value) {
    Query query =
        m_entityManager.createQuery("update GlobalSetting set value = :value where name = :name");
    query.setParameter("value", value);
    query.setParameter("name", setting.name);
    // A bulk update does not refresh entities already loaded; the result is the row count, 0 when
    // no setting has that name.
    return query.executeUpdate();
  }

  @Override
  public int updateTimestampToNowPlus(GlobalSetting.Setting setting, long intervalInMS) {
    /*
     * How this query works: now() + interval '1000ms' yields a timestamp 1s from now;
     * to_char with 'YYYY-MM-DD HH24:MI:SS.MS' converts that timestamp to a string in
     * that format
     */
    String queryString =
        String.format("%s(now() + interval '%dms', 'YYYY-MM-DD HH24:MI:SS.MS') where name = '%s'",
                      "update global_settings set value = to_char", intervalInMS, setting.name);
    // Native SQL on the global_settings table. For example, an interval of 5000 yields now() +
    // interval '5000ms', which to_char stores as text with millisecond precision.
    Query query = m_entityManager.createNativeQuery(queryString);
    return query.executeUpdate();
  }

  @Override
  public boolean isSettingLaterThanNow(GlobalSetting.Setting settingName) {
    Query query =
        m_entityManager.createNativeQuery("SELECT to_timestamp(value,'YYYY-MM-DD HH24:MI:SS.MS')"
                                          + " > NOW() FROM global_settings WHERE name = :settingName");
    query.setParameter("settingName", settingName.name);

    // Parses the stored text back into a timestamp in the database. getSingleResult throws when no
    // row matches, and the cast expects the driver to return a Boolean.
    return (Boolean) query.getSingleResult();
  }

  @Override
  public void setHidden(GlobalSetting.Setting setting, boolean hidden) {
    Query query = m_entityManager.
        createQuery("update GlobalSetting set hidden = :hidden where name = :name");
    query.setParameter("hidden", hidden);
    query.setParameter("name", setting.name);
    // The count of updated rows is discarded, so an unknown name passes silently.
    query.executeUpdate();
  }

  @Override
  public void resetToDefault() {
    Query query =
        m_entityManager.createQuery("UPDATE GlobalSetting SET value = defaultValue, updatedAt = CURRENT_TIMESTAMP");
    query.executeUpdate();
  }
}
