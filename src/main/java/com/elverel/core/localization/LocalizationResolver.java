/*
 * Works out which language and locale to use for a web request. An anonymous request takes the
 * browser's Accept-Language locales, which the internationalization service turns into a
 * LocalizationInfo and then passes through its effective-info step with no user preference. For a
 * signed-in user, the stored preference wins when it names both a language and a locale. Otherwise
 * the browser choice is computed and the service combines it with whatever partial preference was
 * found.
 */
package com.elverel.core.localization;

import com.google.common.base.Preconditions;
import com.elverel.domain.LocalizationInfo;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.ISystemUserService;
import com.elverel.domain.user.IUserPref;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LocalizationResolver {
    private final ISystemUserService m_systemUserService;
    private final IInternationalizationService m_i18nService;

    @Autowired
    public LocalizationResolver(
        final ISystemUserService systemUserService,
        final IInternationalizationService i18nService) {

        m_systemUserService = systemUserService;
        m_i18nService = i18nService;
    }

    public LocalizationInfo getLocalizationInfo(final HttpServletRequest request) {
        LocalizationInfo browserLocalization = m_i18nService.getPreferredLocalizationInfo(getLocales(request));
        return m_i18nService.getEffectiveLocalizationInfo(null, browserLocalization);
    }

    public LocalizationInfo getLocalizationInfoForUser(final HttpServletRequest request,
            final IAuthenticatedUser user) {
        Preconditions.checkNotNull(user);
        Preconditions.checkNotNull(request);

        // Walks from the authenticated user to its system user id, which keys the stored
        // preference; a null link along this chain throws.
        int systemUserId = user.getUser().getSystemUser().getId();
        IUserPref userPref = m_systemUserService.getUserPref(systemUserId);
        LocalizationInfo userLocalizationInfo = null;
        if (userPref != null) {
            userLocalizationInfo = new LocalizationInfo(userPref.getLanguageId(), userPref.getLocaleId());
            if (userLocalizationInfo.getLanguageCode() != null && userLocalizationInfo.getLocaleCode() != null) {
                return userLocalizationInfo;
            }
        }

        // If the user hasn't set a preference, we'll use the browser's preference
        LocalizationInfo browserLocalizationInfo = m_i18nService.getPreferredLocalizationInfo(getLocales(request));
        // userLocalizationInfo is still null here when no preference row exists, or holds a
        // preference that lacks its language or its locale.
        return m_i18nService.getEffectiveLocalizationInfo(userLocalizationInfo, browserLocalizationInfo);
    }

    private List<Locale> getLocales(final HttpServletRequest request) {
        // Without the header the list is empty rather than the servlet container's default locale,
        // so the service sees no browser choice.
        if (request != null && request.getHeader("Accept-Language") != null) {
            return Collections.list(request.getLocales());
        }
        return Collections.emptyList();
    }

}
