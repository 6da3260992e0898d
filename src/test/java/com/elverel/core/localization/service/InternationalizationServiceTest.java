/*
 * Checks InternationalizationService both on the shared context and on instances built by hand.
 * The tests cover the language and locale catalogue, negotiation from browser locales, the
 * server-wide default language and locale kept in global settings and reported to telemetry, and
 * translation of built-in project, site and group names in both directions. The constructor takes
 * config, the settings service and telemetry, so a test can pass null where its path does not use
 * them or substitute RecordingTelemetry.
 */
package com.elverel.core.localization.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.ServerContext;
import com.elverel.core.configuration.GlobalSetting.Setting;
import com.elverel.core.configuration.IGlobalSettingService;
import com.elverel.core.configuration.spring.AppConfigSpringEnvironmentAdapter;
import com.elverel.core.localization.IL10nInfo;
import com.elverel.core.localization.LanguageAndLocale;
import com.elverel.core.localization.LanguageCode;
import com.elverel.core.localization.telemetry.ProductInternationalizationTelemetry;
import com.elverel.domain.LocalizationInfo;
import com.elverel.domain.exceptions.PermissionDeniedException;
import com.elverel.domain.user.IAuthenticatedUser;
import com.tableau.core.config.IAppConfig;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;

/**
 * The service's jobs on the start's context: catalogue, browser negotiation, server defaults (with telemetry) and
 * localized built-in names.
 */
class InternationalizationServiceTest {

    private final InternationalizationService m_service = ServerContext.bean(InternationalizationService.class);

    @Test
    void catalogueListsLanguagesAndLocales() {
        List<String> ids = m_service.getSupportedLanguages().stream()
                .map(IL10nInfo::getLanguageId).collect(Collectors.toList());
        // The list follows the catalogue's display order, and region-specific ids such as en_GB
        // and fr_CA appear as separate languages.
        assertEquals(List.of("de", "en_GB", "en", "es", "fr_CA", "fr", "it", "nl", "pt", "sv", "th", "ja", "zh",
                             "zh_TW", "ko"), ids);

        IL10nInfo de = m_service.getLanguagePrefByCode("de");
        assertEquals(List.of("Deutsch", "de_DE", 100, "/help/de_DE/"),
                     List.of(de.getDisplayName(), de.getLocaleId(), de.getDisplayOrder(), de.getHelpLink()));
        assertEquals(105, m_service.getSupportedLocales().size());
        assertTrue(m_service.isSupportedLocaleId("fr_CH"));

        // de_DE is a locale id, not a language id, and an unknown code gives null.
        assertFalse(m_service.isSupportedLanguage("de_DE"));
        assertNull(m_service.getLanguagePrefByCode("xx"));
    }

    @Test
    void pseudoLanguageComesFirstWhenEnabled() {
        IAppConfig config = new AppConfigSpringEnvironmentAdapter(
                new MockEnvironment().withProperty("isPseudoLocEnabled", "true"));
        // The settings service and telemetry are null here, which is enough for listing languages.
        // With the pseudo-language flag on, "ga" is added at the front, giving 16 languages.
        List<IL10nInfo> languages = new InternationalizationService(config, null, null).getSupportedLanguages();

        assertEquals(16, languages.size());
        assertEquals("ga", languages.get(0).getLanguageId());
    }

    @Test
    void negotiatesFromTheBrowser() {
        assertInfo("de", "de_CH", m_service.getPreferredLocalizationInfo(List.of(Locale.forLanguageTag("de-CH"))));
        // zh-HK has no language of its own and maps to zh_TW, while the locale keeps the HK
        // region.
        assertInfo("zh_TW", "zh_HK", m_service.getPreferredLocalizationInfo(List.of(Locale.forLanguageTag("zh-HK"))));
        // Russian is not a supported language, so only the locale is set.
        assertInfo(null, "ru_RU", m_service.getPreferredLocalizationInfo(List.of(Locale.forLanguageTag("ru-RU"))));
        // The first locale whose language is supported wins, and only its language is returned,
        // without the BE region.
        assertEquals(new Locale("fr"), m_service.getPreferredLocaleWithSupportedLanguage(
                List.of(Locale.forLanguageTag("ru-RU"), Locale.forLanguageTag("fr-BE"))));

        // The user's language wins, and the user's missing locale is filled in from the browser.
        assertInfo("ja", "de_CH", m_service.getEffectiveLocalizationInfo(new LocalizationInfo("ja", null),
                                                                         new LocalizationInfo("de", "de_CH")));
        // With no user info, the default language en is paired with the browser's locale.
        assertInfo("en", "ru_RU", m_service.getEffectiveLocalizationInfo(null, new LocalizationInfo(null, "ru_RU")));

        // An empty or null list gives neither code, not the defaults.
        assertInfo(null, null, m_service.getPreferredLocalizationInfo(List.of()));
        assertInfo(null, null, m_service.getPreferredLocalizationInfo(null));
    }

    @Test
    void setsServerDefaultsAndReportsThem() {
        RecordingTelemetry telemetry = new RecordingTelemetry();
        // Built by hand around the context's config and settings service so that the reports go to
        // RecordingTelemetry.
        InternationalizationService service = new InternationalizationService(
                ServerContext.bean(IAppConfig.class), ServerContext.bean(IGlobalSettingService.class), telemetry);
        IAuthenticatedUser admin = user(true);
        try {
            assertEquals("en", service.getDefaultLanguage().getCode());
            assertEquals("en_US", service.getDefaultLocale().getCode());

            service.setDefaultLanguage(admin, "de");
            service.setDefaultLocale(admin, "de_AT");
            LanguageAndLocale defaults = service.getDefaultLanguageAndLocale();
            assertEquals("de/de_AT", defaults.getLanguage().getCode() + "/" + defaults.getLocale().getCode());
            // Each successful set reports once, with the site and user luids that the proxy
            // returns.
            assertEquals(List.of("language site-1 user-1 de", "locale site-1 user-1 de_AT"), telemetry.m_calls);

            // A non-admin user, an unsupported language and an unsupported locale are all refused
            // before anything is stored or reported. The default stays de and the report count
            // stays at 2.
            assertThrows(PermissionDeniedException.class, () -> service.setDefaultLanguage(user(false), "fr"));
            assertEquals("xx is not a supported language",
                         assertThrows(IllegalArgumentException.class,
                                      () -> service.setDefaultLanguage(admin, "xx")).getMessage());
            assertEquals("gb is not a supported locale",
                         assertThrows(IllegalArgumentException.class,
                                      () -> service.setDefaultLocale(admin, "gb")).getMessage());
            assertEquals("de", service.getDefaultLanguage().getCode());
            assertEquals(2, telemetry.m_calls.size());

            // The context's own telemetry bean reports through TelemetryHelper and throws nothing.
            m_service.setDefaultLocale(admin, "fr_CH");
            // Both services read the same global setting, so the context bean's change shows
            // through the hand-built service.
            assertEquals("fr_CH", service.getDefaultLocale().getCode());

            // The settings service stores any locale id; an unsupported one falls back to the configured default.
            ServerContext.bean(IGlobalSettingService.class).setString(admin, Setting.LOCALE_ID, "xx_YY");
            // Reading the default checks the stored id against the supported locales.
            assertEquals("en_US", service.getDefaultLocale().getCode());
        } finally {
            // Cleared in finally so later tests see the configured defaults en and en_US again.
            ServerContext.jdbc().update("UPDATE global_settings SET value = NULL WHERE name IN ('language_id', 'locale_id')");
        }
    }

    @Test
    void localizesBuiltInNames() {
        // de_AT falls back to its language de, and the translated name maps back to the original.
        assertEquals("Standard", m_service.getProjectName("default", new LanguageCode("de")));
        assertEquals("Standard", m_service.getProjectName("default", new LanguageCode("de_AT")));
        assertEquals("default", m_service.getOriginalProjectName("Standard", new LanguageCode("de")));
        assertEquals("Par défaut", m_service.getSiteName("Default", new LanguageCode("fr_CA")));
        assertEquals("すべてのユーザー", m_service.getGroupName("All Users", new LanguageCode("ja")));
        assertEquals("Tableau 樣本", m_service.getProjectName("Tableau Samples", new LanguageCode("zh_HK")));
        assertEquals("All Users", m_service.getOriginalGroupName("すべてのユーザー", new LanguageCode("ja")));
        // A name that is not built in comes back unchanged.
        assertEquals("Finance", m_service.getProjectName("Finance", new LanguageCode("de")));
    }

    private static void assertInfo(String language, String locale, LocalizationInfo info) {
        assertEquals(language + "/" + locale, info.getLanguageCode() + "/" + info.getLocaleCode());
    }

    private static IAuthenticatedUser user(boolean systemAdmin) {
        // The proxy answers each method by name from this map, and any other method returns null.
        Map<String, Object> answers = Map.of("isSystemAdmin", systemAdmin, "getSiteLuid", "site-1", "getUserLuid", "user-1");
        return (IAuthenticatedUser) Proxy.newProxyInstance(IAuthenticatedUser.class.getClassLoader(),
                new Class<?>[] {IAuthenticatedUser.class}, (proxy, method, args) -> answers.get(method.getName()));
    }

    /** Records the reports instead of sending them. */
    private static final class RecordingTelemetry extends ProductInternationalizationTelemetry {
        /**
         * Each report is kept as "kind site user value", in call order.
         */
        private final List<String> m_calls = new ArrayList<>();

        RecordingTelemetry() {
            // The parent constructor needs the app config even though both report methods are
            // overridden.
            super(ServerContext.bean(IAppConfig.class));
        }

        @Override
        public void reportSetDefaultLanguage(String siteLuid, String userLuid, String language) {
            m_calls.add("language " + siteLuid + " " + userLuid + " " + language);
        }

        @Override
        public void reportSetDefaultLocale(String siteLuid, String userLuid, String locale) {
            m_calls.add("locale " + siteLuid + " " + userLuid + " " + locale);
        }
    }
}
