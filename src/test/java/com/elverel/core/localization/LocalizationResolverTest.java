package com.elverel.core.localization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elverel.ServerContext;
import com.elverel.domain.LocalizationInfo;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.ISystemUser;
import com.elverel.domain.user.ISystemUserService;
import com.elverel.domain.user.IUser;
import com.elverel.domain.user.IUserPref;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The request-side entry, outside the start's scan: the test hands in the larger server's ISystemUserService.
 */
class LocalizationResolverTest {

    /** System user 7 prefers (ja, ja_JP); the others have no preference. */
    private final ISystemUserService m_users = id -> id == 7 ? pref("ja", "ja_JP") : null;

    private final LocalizationResolver m_resolver =
            new LocalizationResolver(m_users, ServerContext.bean(IInternationalizationService.class));

    @Test
    void resolvesAnAnonymousRequest() {
        assertInfo("de", "de_CH", m_resolver.getLocalizationInfo(request("de-CH,de;q=0.9")));
        assertInfo("en", "en_US", m_resolver.getLocalizationInfo(request(null)));
    }

    @Test
    void resolvesASignedInUser() {
        assertInfo("ja", "ja_JP", m_resolver.getLocalizationInfoForUser(request("de-CH"), user(7)));
        assertInfo("fr_CA", "fr_CA", m_resolver.getLocalizationInfoForUser(request("fr-CA"), user(8)));
        assertThrows(NullPointerException.class, () -> m_resolver.getLocalizationInfoForUser(request("fr-CA"), null));
    }

    private static void assertInfo(String language, String locale, LocalizationInfo info) {
        assertEquals(language + "/" + locale, info.getLanguageCode() + "/" + info.getLocaleCode());
    }

    private static MockHttpServletRequest request(String acceptLanguage) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        if (acceptLanguage != null) {
            request.addHeader("Accept-Language", acceptLanguage);
        }
        return request;
    }

    private static IUserPref pref(String languageId, String localeId) {
        return new IUserPref() {
            @Override
            public String getLanguageId() {
                return languageId;
            }

            @Override
            public String getLocaleId() {
                return localeId;
            }
        };
    }

    private static IAuthenticatedUser user(int systemUserId) {
        ISystemUser systemUser = () -> systemUserId;
        IUser user = () -> systemUser;
        return (IAuthenticatedUser) Proxy.newProxyInstance(IAuthenticatedUser.class.getClassLoader(),
                new Class<?>[] {IAuthenticatedUser.class}, (proxy, method, args) -> "getUser".equals(method.getName()) ? user : null);
    }
}
