/*
 * Checks how LocalizationResolver picks a language and locale for a request. When nobody is signed
 * in it uses the Accept-Language header; for a signed-in user it uses that user's system_users row
 * if one exists and otherwise falls back to the header. Users are JDK proxies built so that
 * getUser leads to a given system user id.
 */
package com.elverel.core.localization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elverel.ServerContext;
import com.elverel.domain.LocalizationInfo;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.IUser;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The request-side entry of the program, whose system user service (a stand-in) reads the system_users rows.
 */
class LocalizationResolverTest {

    private final LocalizationResolver m_resolver = ServerContext.bean(LocalizationResolver.class);
    private final JdbcTemplate m_db = ServerContext.jdbc();

    @Test
    void resolvesAnAnonymousRequest() {
        // The first and most specific tag wins, so de-CH gives language de and locale de_CH. With
        // no header the defaults en and en_US apply.
        assertInfo("de", "de_CH", m_resolver.getLocalizationInfo(request("de-CH,de;q=0.9")));
        assertInfo("en", "en_US", m_resolver.getLocalizationInfo(request(null)));
    }

    @Test
    void resolvesASignedInUser() {
        // system user 7 prefers (ja, ja_JP); user 8 has no row
        m_db.update("INSERT INTO system_users (id, language_id, locale_id) VALUES (7, 'ja', 'ja_JP')");
        try {
            // The stored preference outranks the de-CH header.
            assertInfo("ja", "ja_JP", m_resolver.getLocalizationInfoForUser(request("de-CH"), user(7)));
        } finally {
            // The row is deleted in finally so it never outlives the test.
            m_db.update("DELETE FROM system_users WHERE id = 7");
        }
        // User 8 has no row, so the header decides. fr_CA is a language id in its own right, so it
        // is used as both the language and the locale.
        assertInfo("fr_CA", "fr_CA", m_resolver.getLocalizationInfoForUser(request("fr-CA"), user(8)));
        // A null user throws instead of being treated as anonymous.
        assertThrows(NullPointerException.class, () -> m_resolver.getLocalizationInfoForUser(request("fr-CA"), null));
    }

    private static void assertInfo(String language, String locale, LocalizationInfo info) {
        // Joining both codes into one string shows the whole pair in a failure message.
        assertEquals(language + "/" + locale, info.getLanguageCode() + "/" + info.getLocaleCode());
    }

    private static MockHttpServletRequest request(String acceptLanguage) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        if (acceptLanguage != null) {
            request.addHeader("Accept-Language", acceptLanguage);
        }
        return request;
    }

    private static IAuthenticatedUser user(int systemUserId) {
        // ISystemUser and IUser are written as lambdas, so each has a single abstract method. The
        // proxy answers getUser with that chain and returns null for every other method.
        ISystemUser systemUser = () -> systemUserId;
        IUser user = () -> systemUser;
        return (IAuthenticatedUser) Proxy.newProxyInstance(IAuthenticatedUser.class.getClassLoader(),
                new Class<?>[] {IAuthenticatedUser.class}, (proxy, method, args) -> "getUser".equals(method.getName()) ? user : null);
    }
}
