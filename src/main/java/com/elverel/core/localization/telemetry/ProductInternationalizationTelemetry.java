/*
 * Sends product usage events to telemetry when a user's language or locale is updated or a default
 * language or locale is set. Each public method builds a ProductUsageEvent under one of four fixed
 * categories, attaches properties keyed by the nested enum, and hands the event to the reporter of
 * a TelemetryHelper obtained once in the constructor from the app config. That helper is the only
 * state the methods share, and they need no call order. Reporting is best effort: exceptions are
 * logged at warn level and swallowed, not passed to the caller.
 */
package com.elverel.core.localization.telemetry;

import com.tableau.core.config.IAppConfig;
import com.elverel.telemetry.client.ProductUsageEvent;
import com.elverel.telemetry.client.TelemetryEventCategory;
import com.elverel.telemetry.helper.TelemetryHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ProductInternationalizationTelemetry {
   /**
    * Set once in the constructor and used by every report method to reach the event reporter.
    */
   final private TelemetryHelper m_telemetryHelper;
   private final IAppConfig m_appConfig;
   private static final Logger LOGGER = LoggerFactory.getLogger(ProductInternationalizationTelemetry.class);
   /**
    * Each report method uses exactly one of these categories, and its warning text repeats the
    * same name, so renaming a category means changing both.
    */
   private static final TelemetryEventCategory UPDATE_USER_LANGUAGE = new TelemetryEventCategory("pi_update_user_language");
   private static final TelemetryEventCategory UPDATE_USER_LOCALE = new TelemetryEventCategory("pi_update_user_locale");
   private static final TelemetryEventCategory SET_DEFAULT_LANGUAGE = new TelemetryEventCategory("pi_set_default_language");
   private static final TelemetryEventCategory SET_DEFAULT_LOCALE = new TelemetryEventCategory("pi_set_default_locale");

   /**
    * getValue returns the property key written on the event, so editing a string here changes the
    * key recorded by every event that uses that constant.
    */
   enum ProductInternationalizationTelemetryProperties {

      SITE_LUID("site_luid"),
      USER_LUID("user_luid"),
      LANGUAGE("language"),
      LOCALE("locale"),
      SOURCE("source"),
      ACTOR_IS_SELF("actor_is_self");

      private final String m_value;

      ProductInternationalizationTelemetryProperties(String value) {
         m_value = value;
      }

      String getValue() {
         return m_value;
      }
   }

   /**
    * The helper lookup happens here, so a failure in getInstance surfaces when the bean is
    * created, outside the try blocks that protect reporting.
    */
   public ProductInternationalizationTelemetry(final IAppConfig appConfig) {
      m_appConfig = appConfig;
      m_telemetryHelper = TelemetryHelper.getInstance(m_appConfig);
   }

   /**
    * User update events carry the source and actorIsSelf on top of site, user and language;
    * actorIsSelf is set as a boolean value, not converted to text.
    */
   public void reportUpdateUserLanguage(String siteLuid,
                                        String userLuid,
                                        String language,
                                        String source,
                                        boolean actorIsSelf) {
      try {
         ProductUsageEvent event = new ProductUsageEvent(UPDATE_USER_LANGUAGE);
         event.setProperty(ProductInternationalizationTelemetryProperties.SITE_LUID.getValue(), siteLuid);
         event.setProperty(ProductInternationalizationTelemetryProperties.USER_LUID.getValue(), userLuid);
         event.setProperty(ProductInternationalizationTelemetryProperties.LANGUAGE.getValue(), language);
         event.setProperty(ProductInternationalizationTelemetryProperties.SOURCE.getValue(), source);
         event.setProperty(ProductInternationalizationTelemetryProperties.ACTOR_IS_SELF.getValue(), actorIsSelf);
         // The reporter is fetched from the helper on each call rather than held in a field.
         m_telemetryHelper.getEventReporter().report(event);
      } catch (Exception ex) {
         // Catching Exception also covers a null reporter or a failed report; only the message is
         // logged, without the stack trace, and nothing is rethrown.
         LOGGER.warn("Unable to report pi_update_user_language event to telemetry. Error: {}", ex.getMessage());
      }
   }

   public void reportUpdateUserLocale(String siteLuid,
                                      String userLuid,
                                      String locale,
                                      String source,
                                      boolean actorIsSelf) {
      try {
         ProductUsageEvent event = new ProductUsageEvent(UPDATE_USER_LOCALE);
         event.setProperty(ProductInternationalizationTelemetryProperties.SITE_LUID.getValue(), siteLuid);
         event.setProperty(ProductInternationalizationTelemetryProperties.USER_LUID.getValue(), userLuid);
         event.setProperty(ProductInternationalizationTelemetryProperties.LOCALE.getValue(), locale);
         event.setProperty(ProductInternationalizationTelemetryProperties.SOURCE.getValue(), source);
         event.setProperty(ProductInternationalizationTelemetryProperties.ACTOR_IS_SELF.getValue(), actorIsSelf);
         m_telemetryHelper.getEventReporter().report(event);
      } catch (Exception ex) {
         LOGGER.warn("Unable to report pi_update_user_locale event to telemetry. Error: {}", ex.getMessage());
      }
   }

   /**
    * Default-setting events record only the site, the user and the new language, with no source or
    * actor flag.
    */
   public void reportSetDefaultLanguage(String siteLuid, String userLuid, String language) {
      try {
         ProductUsageEvent event = new ProductUsageEvent(SET_DEFAULT_LANGUAGE);
         event.setProperty(ProductInternationalizationTelemetryProperties.SITE_LUID.getValue(), siteLuid);
         event.setProperty(ProductInternationalizationTelemetryProperties.USER_LUID.getValue(), userLuid);
         event.setProperty(ProductInternationalizationTelemetryProperties.LANGUAGE.getValue(), language);
         m_telemetryHelper.getEventReporter().report(event);
      } catch (Exception ex) {
         LOGGER.warn("Unable to report pi_set_default_language event to telemetry. Error: {}", ex.getMessage());
      }
   }

   /**
    * Mirrors reportSetDefaultLanguage, with the locale key in place of the language key.
    */
   public void reportSetDefaultLocale(String siteLuid, String userLuid, String locale) {
      try {
         ProductUsageEvent event = new ProductUsageEvent(SET_DEFAULT_LOCALE);
         event.setProperty(ProductInternationalizationTelemetryProperties.SITE_LUID.getValue(), siteLuid);
         event.setProperty(ProductInternationalizationTelemetryProperties.USER_LUID.getValue(), userLuid);
         event.setProperty(ProductInternationalizationTelemetryProperties.LOCALE.getValue(), locale);
         m_telemetryHelper.getEventReporter().report(event);
      } catch (Exception ex) {
         LOGGER.warn("Unable to report pi_set_default_locale event to telemetry. Error: {}", ex.getMessage());
      }
   }
}
