package com.elverel.core.configuration;

import com.elverel.domain.user.IAuthenticatedUser;

import java.util.List;
import java.util.Map;

/**
 * Service interface to read/update global setting information
 */
public interface IGlobalSettingService {

    /**
     * Returns the setting as a boolean flag. Default is false
     *
     * @param s the setting to retrieve
     * @return the boolean value of the setting, or false if no setting found being set
     */
    boolean getBoolean(GlobalSetting.Setting s);

    /**
     * Returns the setting as a string. This method returns the default value of  the setting if no value being set.
     *
     * @param s          the setting to retrieve
     * @param defaultVal the default value to use if the value is not set
     * @return the value of the setting
     */
    String getString(GlobalSetting.Setting s, String defaultVal);

    /**
     * Get a list of settings specified in <code>settings</code> param
     *
     * @param settings a list of settings to retrieve
     * @return a map contains the repsonsding setting values
     */
    Map<GlobalSetting.Setting, String> getSettings(List<GlobalSetting.Setting> settings);

    /**
     * Get a list of settings with the deaulf value specified in <code>settings</code> param
     *
     * @param settings        a list of settings to retrieve
     * @param showUnsetValues true to show settings will null values in DB
     * @return a map contains the repsonsding setting values
     */
    Map<GlobalSetting.Setting, String> getSettings(List<GlobalSetting.Setting> settings, boolean showUnsetValues);

    /**
     * Set a boolean flag setting to either true or false
     *
     * @param admin   admin user who is performing this update
     * @param setting Setting to be updated
     * @param value   value to set
     */
    void setBoolean(IAuthenticatedUser admin, GlobalSetting.Setting setting, boolean value);

    /**
     * Updates the value of the global setting
     *
     * @param admin   admin user who is performing this update
     * @param setting The setting to update the value for
     * @param value   the value to update to
     */
    void setString(IAuthenticatedUser admin, GlobalSetting.Setting setting, String value);

    /**
     * Updates the timestamp value of the global setting to the specified interval from now
     *
     * @param setting        The setting to update the value for
     * @param intervalInMS   the number of milliseconds from now to update the timestamp to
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
     * @param admin   admin user who is performing this update
     */
    void resetToDefault(IAuthenticatedUser admin);
}
