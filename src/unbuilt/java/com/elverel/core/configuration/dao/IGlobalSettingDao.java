package com.elverel.core.configuration.dao;

import com.elverel.core.basedao.IBaseDao;
import com.elverel.core.configuration.GlobalSetting;
import com.elverel.core.util.Pair;

import java.util.Collection;
import java.util.List;

/**
 * Settings are keyed by GlobalSetting.Setting values. The two timestamp methods pair up:
 * updateTimestampToNowPlus(setting, 60000) stores a time one minute ahead, and
 * isSettingLaterThanNow on that setting returns true until the minute has passed. getAllSettings
 * returns name and value pairs rather than entities.
 */
public interface IGlobalSettingDao extends IBaseDao<GlobalSetting> {
  /**
   * Gets all the global settings.
   * @param skipHiddenSettings Whether to filter the settings by their hidden flag.
   * @return The global settings.  Each setting is returned as a pair of its name and value.
   */
  List<Pair<String, String>> getAllSettings(boolean skipHiddenSettings);

  /**
   * Gets specific settings.
   * @param settings list of the settings
   * @return The matching global setting entities.
   */
  List<GlobalSetting> getSettings(Collection<GlobalSetting.Setting> settings);
  /**
   * Updates the value of global setting
   * @param setting The setting to update
   * @param value The new value
   * @return The number of rows updated
   */
  int updateValue(GlobalSetting.Setting setting, String value);
  
  /**
   * Updates the timestamp global setting to now plus specified interval in millisecond
   */
  int updateTimestampToNowPlus(GlobalSetting.Setting setting, long intervalInMS);

  /**
   * Checks if the Timestamp global setting is later than current time
   */
  boolean isSettingLaterThanNow(GlobalSetting.Setting settingName);

  /**
   * Updates the value of hidden field of global setting.
   * @param setting The setting to update.
   * @param hidden The new value of the hidden flag.
   */
  void setHidden(GlobalSetting.Setting setting, boolean hidden);

  /**
   * Reset the global setting values to default
   */
  void resetToDefault();
}
