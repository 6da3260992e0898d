/*
 * Reads and writes server-wide settings through the IGlobalSettingService bean. Two proxy users
 * are used: one answers isSystemAdmin true and the other false. Each test starts from the seed
 * rows, and restoreSeeds resets them after every test, so a change made in one test does not carry
 * into the next. The tests cover the link between embedded credentials and scheduling, admin-only
 * writes, type checks and timestamp settings.
 */
package com.elverel.core.configuration.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.ServerContext;
import com.elverel.core.configuration.GlobalSetting.Setting;
import com.elverel.core.configuration.IGlobalSettingService;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.user.IAuthenticatedUser;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Server-wide settings on the seed rows; each test ends by resetting them to their defaults (the seed values).
 */
class GlobalSettingServiceTest {

    private static final IAuthenticatedUser ADMIN = user(true);
    private static final IAuthenticatedUser USER = user(false);

    private final IGlobalSettingService m_service = ServerContext.bean(IGlobalSettingService.class);

    private static IAuthenticatedUser user(boolean systemAdmin) {
        // The proxy answers only isSystemAdmin and returns null for every other method.
        return (IAuthenticatedUser) Proxy.newProxyInstance(IAuthenticatedUser.class.getClassLoader(),
                new Class<?>[] {IAuthenticatedUser.class},
                (proxy, method, args) -> method.getName().equals("isSystemAdmin") ? systemAdmin : null);
    }

    @AfterEach
    void restoreSeeds() {
        // resetToDefault needs an admin, so ADMIN is used here even for tests that acted as USER.
        m_service.resetToDefault(ADMIN);
    }

    @Test
    void adminReadsAndWritesSettings() {
        assertTrue(m_service.getBoolean(Setting.ALLOW_SCHEDULING));

        // Turning embedded credentials off turns scheduling off too
        m_service.setBoolean(ADMIN, Setting.EMBEDDED_CREDENTIALS, false);
        assertFalse(m_service.getBoolean(Setting.EMBEDDED_CREDENTIALS));
        // Disabling embedded credentials also turns scheduling off, even though ALLOW_SCHEDULING
        // was never set directly.
        assertFalse(m_service.getBoolean(Setting.ALLOW_SCHEDULING));

        m_service.setString(ADMIN, Setting.LOCALE_ID, "fr_FR");
        assertEquals("fr_FR", m_service.getString(Setting.LOCALE_ID, null));
        Map<Setting, String> expected = new HashMap<>();
        expected.put(Setting.LANGUAGE_ID, null);
        expected.put(Setting.LOCALE_ID, "fr_FR");
        // A setting with no value appears in the map with a null value; it is not left out.
        assertEquals(expected, m_service.getSettings(Arrays.asList(Setting.LANGUAGE_ID, Setting.LOCALE_ID), true));

        m_service.resetToDefault(ADMIN);
        assertTrue(m_service.getBoolean(Setting.ALLOW_SCHEDULING));
        assertTrue(m_service.getBoolean(Setting.EMBEDDED_CREDENTIALS));
        // After the reset, the locale has no value again, matching the seed row.
        assertNull(m_service.getString(Setting.LOCALE_ID, null));
    }

    @Test
    void timestampSettings() {
        // The seed LANGUAGE_ID holds no timestamp later than now.
        assertFalse(m_service.isSettingLaterThanNow(Setting.LANGUAGE_ID));
        // The call returns 1, one row updated, and moves the timestamp 60000 ms (one minute) past
        // now.
        assertEquals(1, m_service.updateTimestampToNowPlus(Setting.LANGUAGE_ID, 60000));
        assertTrue(m_service.isSettingLaterThanNow(Setting.LANGUAGE_ID));
    }

    @Test
    void refusedWrites() {
        PermissionDeniedException denied = assertThrows(PermissionDeniedException.class,
                () -> m_service.setBoolean(USER, Setting.ALLOW_SCHEDULING, false));
        // A user who is not a system admin is refused before any value is written.
        assertEquals("only system admin is allowed to set setting value", denied.getMessage());
        assertThrows(PermissionDeniedException.class, () -> m_service.resetToDefault(USER));

        m_service.setBoolean(ADMIN, Setting.EMBEDDED_CREDENTIALS, false);
        // With embedded credentials off, scheduling cannot be turned back on.
        IllegalStateException off = assertThrows(IllegalStateException.class,
                () -> m_service.setBoolean(ADMIN, Setting.ALLOW_SCHEDULING, true));
        assertEquals("Embedded credentials are required but currently disabled", off.getMessage());

        IllegalArgumentException type = assertThrows(IllegalArgumentException.class,
                () -> m_service.setString(ADMIN, Setting.ALLOW_SCHEDULING, "true"));
        // Writing a string to a boolean setting is refused, and the message uses the setting's
        // stored name.
        assertEquals("Global setting 'allow_scheduling' is a boolean type but specified as a string", type.getMessage());
    }
}
