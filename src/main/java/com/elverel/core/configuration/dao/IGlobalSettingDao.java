package com.elverel.core.configuration.dao;

import com.elverel.core.basedao.IBaseDao;
import com.elverel.core.configuration.GlobalSetting;
import com.elverel.core.configuration.entity.GlobalSettingEntity;

import java.util.Collection;
import java.util.List;

/**
 * Interface to read/update global setting entity
 */
public interface IGlobalSettingDao extends IBaseDao<GlobalSettingEntity> {

    /**
     * Get a list of settings specified in <code>settings</code> param
     *
     * @param settings a list of settings to retrieve
     * @return the list of matching setting entities
     */
    List<GlobalSettingEntity> getSettings(Collection<GlobalSetting.Setting> settings);

    /**
     * Updates the <code>value</code> column of the global setting
     *
     * @param setting the setting to update
     * @param value   the value to update to
     * @return the number of rows affected
     */
    int updateValue(GlobalSetting.Setting setting, String value);

    /**
     * Updates the timestamp value of the global setting to the specified interval from now
     *
     * @param intervalInMS   the number of milliseconds from now to update the timestamp to
     * @param setting        The setting to update the value for
     * @return the number of rows affected
     */
    int updateTimestampToNowPlus(GlobalSetting.Setting setting, long intervalInMS);

    /**
     * Checks if the setting that is stored as a timestamp is later than now
     *
     * @param setting        The setting to check
     * @return true if the value of the global setting is later than now; false otherwise
     */
    boolean isSettingLaterThanNow(GlobalSetting.Setting setting);

    /**
     * Reset all global setting value to default value.  Set the updatedAt column to current timestamp.
     *
     */
    void resetToDefault();
}
