/*
 * Wraps a global-settings DAO with permission checks, type validation and a rule tying two boolean
 * settings together. Reads use SUPPORTS propagation, so they join a running transaction or run
 * without one. Writes use REQUIRED, and with rollbackFor = Exception a failure in a multi-row
 * update undoes every row already written in that call. The service holds no state of its own
 * apart from the injected DAO, which does all storage work.
 */
package com.elverel.core.configuration;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.elverel.core.configuration.GlobalSetting.Setting;
import com.elverel.core.configuration.GlobalSetting.Type;
import com.elverel.core.configuration.dao.IGlobalSettingDao;
import com.elverel.core.util.BooleanUtils;
import com.elverel.core.util.Pair;
import com.elverel.core.util.ValidatorUtils;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GlobalSettingService implements IGlobalSettingService
{
    /**
     * Constructor.
     *
     * @param globalSettingDao the dao the handles the actual IO
     */
    @Autowired
    GlobalSettingService(IGlobalSettingDao globalSettingDao)
    {
        // The DAO is the only state of the service and is assigned once, so every method reads and
        // writes through the same instance.
        _globalSettingDao = globalSettingDao;
    }

    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.SUPPORTS)
    public List<Pair<String, String>> getAllSettings(final boolean skipHiddenSettings)
    {
        return _globalSettingDao.getAllSettings(skipHiddenSettings);
    }

    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.SUPPORTS)
    public boolean getBoolean(Setting setting)
    {
        // A single setting is wrapped in a list to reuse the batch lookup; when no row comes back,
        // null is passed on to BooleanUtils.toBool.
        List<GlobalSetting> gsList = _globalSettingDao.getSettings(Lists.newArrayList(setting));
        String value = gsList.size() > 0 ? gsList.get(0).getValue() : null;

        return BooleanUtils.toBool(value);
    }

    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.SUPPORTS)
    public String getString(Setting setting, String defaultValue)
    {
        List<GlobalSetting> gsList = _globalSettingDao.getSettings(Lists.newArrayList(setting));
        // Only the first row is used. The default applies only when no row exists; a row whose
        // stored value is null returns null, not defaultValue.
        return gsList.size() > 0 ? gsList.get(0).getValue() : defaultValue;
    }

    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.SUPPORTS)
    public Map<Setting, String> getSettings(List<Setting> settings)
        throws MissingConfigurationException
    {
        // The EnumMap is keyed by Setting, so duplicates in the request collapse to one entry.
        Map<Setting, String> result = Maps.newEnumMap(Setting.class);

        // An empty request returns the empty map without calling the DAO.
        if (settings.isEmpty()) {
            return result;
        }

        List<GlobalSetting> gsList = _globalSettingDao.getSettings(settings);

        for (GlobalSetting gs : gsList) {
            // Rows are mapped back to enum keys through the stored name, not by their position in
            // the request list.
            result.put(Setting.fromString(gs.getName()), gs.getValue());
        }

        // The size comparison avoids the scan in the common case. With a request of [A, A] the map
        // holds one key, so 1 < 2 starts the scan, but it finds A present and the method returns
        // normally.
        if (result.size() < settings.size()) {
            for (Setting setting : settings) {
                if (!result.containsKey(setting)) {
                    throw new MissingConfigurationException(String.format("Global setting '%s' is not found", setting.name));
                }
            }
        }

        return result;
    }

    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void setBoolean(IAuthenticatedUser caller, Setting setting, boolean enable)
        throws PermissionDeniedException, MissingConfigurationException
    {
        // Make sure the caller has the appropriate permissions
        if (!caller.isSystemAdmin()) {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS,
                                                "only system admin is allowed to set setting value");
        }

        // The permission check runs before this null check, so a non-admin caller gets
        // PermissionDeniedException even when the setting is null.
        Preconditions.checkNotNull(setting, "setting cannot be null");

        // Check the type first
        if (Type.BOOLEAN != setting.type) {
            throw new IllegalArgumentException(String.format("Global setting '%s' is not a boolean type", setting.name));
        }

        // Allow scheduling only if there're embedded credentials
        if (Setting.ALLOW_SCHEDULING == setting && enable && !getBoolean(Setting.EMBEDDED_CREDENTIALS)) {
            throw new IllegalStateException("Embedded credentials are required but currently disabled");
        }

        List<Pair<Setting, Boolean>> settingsToUpdate = new ArrayList<Pair<Setting, Boolean>>();

        // Disable scheduling if embedded credentials are off
        if (Setting.EMBEDDED_CREDENTIALS == setting && !enable) {
            // Disabling EMBEDDED_CREDENTIALS also queues ALLOW_SCHEDULING=false. It is added
            // first, so it is written before the requested setting.
            settingsToUpdate.add(new Pair<Setting, Boolean>(Setting.ALLOW_SCHEDULING, false));
        }

        settingsToUpdate.add(new Pair<Setting, Boolean>(setting, enable));

        // Update in order
        for (Pair<Setting, Boolean> update : settingsToUpdate) {
            Setting toSet = update.first;
            // Boolean.toString stores the literal text "true" or "false".
            String value = Boolean.toString(update.second);
            // An update count of zero means the row does not exist. For example, disabling
            // EMBEDDED_CREDENTIALS writes ALLOW_SCHEDULING first; if the second update then
            // returns 0, the exception rolls back that first write.
            int updatedRow = _globalSettingDao.updateValue(toSet, value);
            if (0 == updatedRow) {
                throw new MissingConfigurationException(String.format("Global setting '%s' is not found", toSet.name));
            }
        }
    }

    /**
     * Sets the string value of a global setting after validating it against the setting's type.
     * @param user the caller, must be a system admin
     * @param key the config name
     * @param value the string value of that config
     * @throws PermissionDeniedException if the caller is not a system admin
     * @throws MissingConfigurationException if the setting does not exist
     */
    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void setString(IAuthenticatedUser user,Setting key,
                          String value) throws PermissionDeniedException,
            MissingConfigurationException
    {
        if (!user.isSystemAdmin())
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, "only system admin is allowed to set setting value");

        Preconditions.checkNotNull(key, "the setting cannot be null");
        Preconditions.checkNotNull(value, "the setting value cannot be null");

        // Validate the value based on the data type
        switch (key.type) {
            // Boolean settings are refused here because setBoolean is the path that applies the
            // scheduling and credentials rule.
            case BOOLEAN:
                throw new IllegalArgumentException(String.format("Global setting '%s' is a boolean type but specified as a string", key.name));

            case URL:
                // URL values must pass the relative-URL check before anything is written.
                if (!ValidatorUtils.isValidRelativeURL(value)) {
                    throw new IllegalArgumentException(value + " is not a valid url");
                }
                break;

            // LANGUAGE and LOCALE values are stored without any content check.
            case LANGUAGE:
                break;

            case LOCALE: {
                break;
            }

            default:
                // Any type without its own case is rejected, so a new Type needs a case here
                // before setString can write its settings.
                throw new IllegalArgumentException(String.format("Unchecked data type for setting '%s'", key.name));
        }

        int updatedRow = _globalSettingDao.updateValue(key, value);

        // The same not-found rule as in setBoolean applies: zero rows updated means the setting
        // row does not exist.
        if (0 == updatedRow) {
            throw new MissingConfigurationException(String.format("Global setting '%s' is not found", key.name));
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void setHidden(IAuthenticatedUser user, Setting setting, boolean hidden)
    {
        if (!user.isSystemAdmin())
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, "only system admin is allowed to set hidden value");
        // Unlike the value setters, this method ignores the DAO result, so hiding an absent
        // setting raises no MissingConfigurationException.
        _globalSettingDao.setHidden(setting, hidden);
    }

    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public int updateTimestampToNowPlus(Setting setting, long intervalInMS)
    {
        // The row count from the DAO is returned unchanged. This method takes no caller, so it has
        // no admin check.
        return _globalSettingDao.updateTimestampToNowPlus(setting, intervalInMS);
    }

    @Override
    public boolean isSettingLaterThanNow(Setting settingName)
    {
        // This method has no @Transactional annotation of its own and simply delegates to the DAO.
        return _globalSettingDao.isSettingLaterThanNow(settingName);
    }

    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void resetToDefault(IAuthenticatedUser user) throws PermissionDeniedException {
        if (!user.isSystemAdmin())
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, "only system admin is allowed to perform reset server settings");
        // The reset runs inside one REQUIRED transaction after the admin check.
        _globalSettingDao.resetToDefault();
    }

    private final IGlobalSettingDao _globalSettingDao;
}
