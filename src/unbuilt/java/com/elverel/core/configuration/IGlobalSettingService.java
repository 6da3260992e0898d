/*
 * Declares the contract for global settings keyed by GlobalSetting.Setting. It covers listing
 * every setting as name/value string pairs, with hidden ones optional, and typed reads, where
 * string reads take a caller default. It also covers batch reads and changes made on behalf of an
 * authenticated user. Methods taking a user declare PermissionDeniedException. Writes and batch
 * reads declare MissingConfigurationException.
 */
package com.elverel.core.configuration;

import com.elverel.core.util.Pair;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.List;
import java.util.Map;

public interface IGlobalSettingService {
   List<Pair<String, String>> getAllSettings(boolean includeHidden);

   boolean getBoolean(GlobalSetting.Setting setting);

   String getString(GlobalSetting.Setting setting, String defaultValue);

   Map<GlobalSetting.Setting, String> getSettings(List<GlobalSetting.Setting> settings) throws MissingConfigurationException;

   void setBoolean(IAuthenticatedUser user, GlobalSetting.Setting setting, boolean value) throws PermissionDeniedException, MissingConfigurationException;

   void setString(IAuthenticatedUser user, GlobalSetting.Setting setting, String value) throws PermissionDeniedException, MissingConfigurationException;

   void setHidden(IAuthenticatedUser user, GlobalSetting.Setting setting, boolean hidden) throws PermissionDeniedException;

   int updateTimestampToNowPlus(GlobalSetting.Setting setting, long offset);

   boolean isSettingLaterThanNow(GlobalSetting.Setting setting);

   void resetToDefault(IAuthenticatedUser user) throws PermissionDeniedException;
}
