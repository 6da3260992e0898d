package com.elverel.core.configuration.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.newrelic.api.agent.Trace;
import com.elverel.core.util.BooleanUtils;
import com.elverel.core.configuration.GlobalSetting.Setting;
import com.elverel.core.configuration.GlobalSetting.Type;
import com.elverel.core.configuration.IGlobalSettingService;
import com.elverel.core.configuration.dao.IGlobalSettingDao;
import com.elverel.core.configuration.entity.GlobalSettingEntity;
import com.elverel.dbcache.CacheEvictor;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.user.IAuthenticatedUser;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Used for server settings that can only be set by SystemAdmin role
 */
@Service
public class GlobalSettingService implements IGlobalSettingService {

    private final IGlobalSettingDao m_globalSettingDao;

    @Autowired
    public GlobalSettingService(final IGlobalSettingDao globalSettingDao,
            @Autowired(required = false) final CacheEvictor cacheEvictor) {
        m_globalSettingDao = globalSettingDao;

        // Without a CacheEvictor, no eviction is registered for the table.
        if (cacheEvictor != null) {
            cacheEvictor.registerEntityForEviction("global_settings", GlobalSettingEntity.class.getName());
        }
    }

    /**
     * Indicates whether a global setting with type {@link com.elverel.core.configuration.GlobalSetting.Type#BOOLEAN BOOLEAN} is set or not.
     *
     * @param setting name of setting to be get as boolean
     * @return true if a global setting with type {@link com.elverel.core.configuration.GlobalSetting.Type#BOOLEAN BOOLEAN} is set, false if the setting is not set
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Cacheable("global_settings")
    @Trace
    public boolean getBoolean(final Setting setting) {
        // A missing row passes null to BooleanUtils.toBool. The result stays cached until a setter
        // evicts all entries.
        final List<GlobalSettingEntity> value = m_globalSettingDao.getSettings(Lists.newArrayList(setting));

        return BooleanUtils.toBool(value.size() > 0 ? value.get(0).getValue() : null);
    }

    /**
     * Get the value of a global setting with type {@link com.elverel.core.configuration.GlobalSetting.Type#STRING STRING},
     * {@link com.elverel.core.configuration.GlobalSetting.Type#LANGUAGE LANGUAGE},
     * {@link com.elverel.core.configuration.GlobalSetting.Type#FULLY_QUALIFIED_URL FULLY_QUALIFIED_URL}, {@link com.elverel.core.configuration.GlobalSetting.Type#URL URL}
     *         , and {@link com.elverel.core.configuration.GlobalSetting.Type#LOCALE LOCALE}.
     *
     * @param setting name of setting to be get as string
     * @return value of the global setting or default value if not set
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Cacheable("global_settings")
    @Trace
    public String getString(final Setting setting, final String def) {
        // def is part of the cache key too, so the same setting with another default is a separate
        // entry.
        final List<GlobalSettingEntity> value = m_globalSettingDao.getSettings(Lists.newArrayList(setting));

        return value.size() > 0 ? value.get(0).getValue() : def;
    }

    /**
     * Return the global settings and values of the input settings
     *
     * @param settings
     * @throws NoSuchElementException if any input is not found
     * @return a map of {@link Setting Setting} -> string value
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Cacheable("global_settings")
    @Trace
    public Map<Setting, String> getSettings(final List<Setting> settings) {
        // Any RuntimeException, including an unknown name from fromString, becomes
        // NoSuchElementException. Only the message is kept; the cause is dropped.
        try {
            return getSettings(settings, false);
        } catch (RuntimeException rex) {
            throw new NoSuchElementException(rex.getMessage());
        }
    }

    /**
     * Return the global settings and values of the input settings
     *
     * @param settings
     * @param allowNullsForMissingEntries a boolean flag to indicate whether to return a null value for
     * non-existing settings or not.
     * @throws RuntimeException if any input is not found and allowNullsForMissingEntries is false
     * @return a map of {@link Setting Setting} -> string value
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Exception.class)
    @Cacheable("global_settings")
    @Trace
    public Map<Setting, String> getSettings(final List<Setting> settings, final boolean allowNullsForMissingEntries) {
        // An EnumMap iterates in declaration order, not input order, and duplicate inputs collapse
        // into one key.
        final Map<Setting, String> valueMap = Maps.newEnumMap(Setting.class);

        if (settings.isEmpty()) {
            return valueMap;
        }

        final List<GlobalSettingEntity> globalSettings = m_globalSettingDao.getSettings(settings);

        for (final GlobalSettingEntity globalSetting : globalSettings) {
            // fromString cannot fail here, because the query only matched names taken from the
            // enum.
            valueMap.put(Setting.fromString(globalSetting.getName()), globalSetting.getValue());
        }

        // Doing a general validation on if all the input settings can be retrieved.
        if (valueMap.size() < settings.size()) {
            // Duplicates make the size check fire even when everything was found. For example, [A,
            // A] with A present gives size 1 < 2; the loop then finds nothing missing and returns
            // {A}.
            for (final Setting setting : settings) {
                if (!valueMap.containsKey(setting)) {
                    if (allowNullsForMissingEntries) {
                        valueMap.put(Setting.fromString(setting.name), null);
                    } else {
                        throw new RuntimeException(String.format("Global setting '%s' is not found", setting.name));
                    }
                }
            }
        }

        return valueMap;
    }

    /**
     * <p>Set or unset a global setting with type {@link com.elverel.core.configuration.GlobalSetting.Type#BOOLEAN BOOLEAN}. Only system admin can perform such operation.
     * In addition, if the setting is being enabled for {@link Setting#ALLOW_SCHEDULING ALLOW_SCHEDULING}, we need to ensure that embedded credentials are available. Where {@link Setting#EMBEDDED_CREDENTIALS EMBEDDED_CREDENTIALS}
     * is disabled, {@link Setting#ALLOW_SCHEDULING ALLOW_SCHEDULING} is automatically disabled as well.
     * </p>
     *
     * @param setting name of setting to be set
     * @param enable whether to enable the setting or not
     * @throws NoSuchElementException if any input is not found by the database
     * @throws PermissionDeniedException if the user is not a system admin
     * @throws IllegalStateException if {@link Setting#ALLOW_SCHEDULING ALLOW_SCHEDULING} is being enabled while {@link Setting#EMBEDDED_CREDENTIALS EMBEDDED_CREDENTIALS} is disabled
     *
     */
    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    @Trace
    @CacheEvict(value = "global_settings", allEntries = true)
    public void setBoolean(final IAuthenticatedUser user, final Setting setting, final boolean enable) {
        // The permission check comes before argument checks, so a non-admin gets
        // PermissionDeniedException even for a null setting.
        if (!user.isSystemAdmin()) {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, "only system admin is allowed to set setting value");
        }

        Objects.requireNonNull(setting, "setting cannot be null");
        if (Type.BOOLEAN != setting.type) {
            throw new IllegalArgumentException(String.format("Global setting '%s' is not a boolean type", setting.name));
        }

        // When ALLOW_SCHEDULING is being enabled, embedded credentials must already be enabled.
        if (Setting.ALLOW_SCHEDULING == setting && enable && !getBoolean(Setting.EMBEDDED_CREDENTIALS)) {
            // Disabling EMBEDDED_CREDENTIALS never throws here; it also turns scheduling off
            // below.
            throw new IllegalStateException("Embedded credentials are required but currently disabled");
        }

        // Cover the case where embedded credentials are disabled, then scheduling needs to be disabled
        final Map<Setting, Boolean> settingsToUpdate = new HashMap<>();
        // Example: disabling EMBEDDED_CREDENTIALS writes "false" to both rows. HashMap order does
        // not fix which update runs first, but a missing row throws, and rollbackFor undoes the
        // other update.
        if (Setting.EMBEDDED_CREDENTIALS == setting && !enable) {
            settingsToUpdate.put(Setting.ALLOW_SCHEDULING, false);
        }
        settingsToUpdate.put(setting, enable);
        for (final Map.Entry<Setting, Boolean> update : settingsToUpdate.entrySet()) {
            final Setting settingToUpdate = update.getKey();
            // Stored as "true" or "false".
            final String booleanString = Boolean.toString(update.getValue());
            final int updatedRow = m_globalSettingDao.updateValue(settingToUpdate, booleanString);
            if (updatedRow == 0) {
                throw new NoSuchElementException(String.format("Global setting '%s' is not found", settingToUpdate.name));
            }
        }

    }

    /**
     * Update a global setting of type {@link com.elverel.core.configuration.GlobalSetting.Type#STRING STRING},
     * {@link com.elverel.core.configuration.GlobalSetting.Type#LANGUAGE LANGUAGE},
     * {@link com.elverel.core.configuration.GlobalSetting.Type#FULLY_QUALIFIED_URL FULLY_QUALIFIED_URL}, {@link com.elverel.core.configuration.GlobalSetting.Type#URL URL}
     *         , and {@link com.elverel.core.configuration.GlobalSetting.Type#LOCALE LOCALE}.
     *
     * @param setting name of setting to be set as either {@link com.elverel.core.configuration.GlobalSetting.Type#STRING STRING},
     * {@link com.elverel.core.configuration.GlobalSetting.Type#LANGUAGE LANGUAGE},
     * {@link com.elverel.core.configuration.GlobalSetting.Type#FULLY_QUALIFIED_URL FULLY_QUALIFIED_URL}, {@link com.elverel.core.configuration.GlobalSetting.Type#URL URL}
     *         , and {@link com.elverel.core.configuration.GlobalSetting.Type#LOCALE LOCALE} type
     * @param value value of the global setting
     * @throws PermissionDeniedException if user is not a system admin
     * @throws NoSuchElementException if setting is not found
     * @throws NullPointerException if setting or value is null
     * @throws IllegalArgumentException if the setting is not a string type or if the value is an invalid URL
     */
    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    @Trace
    @CacheEvict(value = "global_settings", allEntries = true)
    public void setString(final IAuthenticatedUser user, final Setting setting, final String value) {
        if (!user.isSystemAdmin()) {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, "only system admin is allowed to set setting value");
        }

        Objects.requireNonNull(setting, "the setting cannot be null");
        Objects.requireNonNull(value, "the setting value cannot be null");

        // STRING, LANGUAGE and LOCALE values are stored without content checks.
        switch (setting.type) {
            case STRING:
            case LANGUAGE:
            case LOCALE:
                break;
            case FULLY_QUALIFIED_URL:
                if (!isValidFullyQualifiedUrl(value)) {
                    throw new IllegalArgumentException(value + " is not a valid url");
                }
                break;
            case URL:
                if (!isValidRelativeURL(value)) {
                    throw new IllegalArgumentException(value + " is not a valid url");
                }
                break;
            case BOOLEAN:
                throw new IllegalArgumentException(String.format("Global setting '%s' is a boolean type but specified as a string", setting.name));
            // Reached only if a new Type constant has no case here.
            default:
                throw new IllegalArgumentException(String.format("Unchecked data type for setting '%s'", setting.name));
        }

        // The cache is evicted only when the method returns normally, so a rejected update leaves
        // cached values as they were.
        final int updatedRow = m_globalSettingDao.updateValue(setting, value);
        if (updatedRow == 0) {
            throw new NoSuchElementException(String.format("Global setting '%s' is not found", setting.name));
        }
    }

    /**
     * Update a global setting to specified interval later than current time
     *
     * @param setting name of the setting to be set
     * @param intervalInMS interval in milliseconds added to the current time
     * @return the number of updated rows
     */
    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    @Trace
    @CacheEvict(value = "global_settings", allEntries = true)
    public int updateTimestampToNowPlus(final Setting setting, final long intervalInMS) {
        // Unlike the other setters, this one has no permission check.
        return m_globalSettingDao.updateTimestampToNowPlus(setting, intervalInMS);
    }

    /**
     * @param setting name of setting to be checked
     * @return true if setting is later than now, false if otherwise
     */
    @Override
    @Trace
    public boolean isSettingLaterThanNow(final Setting setting) {
        // Not cached and not marked transactional, so every call reads the database.
        return m_globalSettingDao.isSettingLaterThanNow(setting);
    }

    /**
     * Reset the settings to their default values
     * @throws com.elverel.domain.exceptions.PermissionDeniedException If a caller is not a system administrator.
     */
    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    @Trace
    @CacheEvict(value = "global_settings", allEntries = true)
    public void resetToDefault(final IAuthenticatedUser user) throws PermissionDeniedException {
        if (!user.isSystemAdmin()) {
            throw new PermissionDeniedException(CommonErrorCode.CALLING_USER_INSUFFICIENT_PERMISSIONS, "only system admin is allowed to perform reset server settings");
        }
        m_globalSettingDao.resetToDefault();
    }

    /**
     * @param uri url to a web page
     * @return true if uri is valid
     */
    private static boolean isValidRelativeURL(final String uri) {
        // We would expect the URL to start with '/'
        if (!uri.startsWith("/")) {
            // Example: "/a b" starts with '/' but fails to parse because of the space. "//host/x"
            // passes both checks.
            return false;
        }
        try {
            new URI(uri);
        } catch (final URISyntaxException e) {
            return false;
        }
        return true;
    }

    /**
     * @param uri url to a web page
     * @return true if uri is empty, or fully qualified with an http or https scheme AND valid
     */
    private static boolean isValidFullyQualifiedUrl(final String uri) {
        if (uri.length() == 0) {
            // An empty value is accepted, so the setting can be cleared.
            return true;
        }
        try {
            final URI javaUri = new URI(uri);
            return javaUri.isAbsolute() &&
                    ("http".equalsIgnoreCase(javaUri.getScheme()) || "https".equalsIgnoreCase(javaUri.getScheme()));
        } catch (final URISyntaxException e) {
            return false;
        }
    }
}
