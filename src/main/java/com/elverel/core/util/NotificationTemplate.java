/*
 * Holds the placeholder values for one notification and renders them into an HTML template loaded
 * from the classpath. Construction resolves every static content key through the localized-strings
 * service into a placeholder map. Callers then fill per-message values with setContent, and
 * getHtml reads the subclass's template resource and substitutes ${name} tokens from that map. The
 * ContentKey enum gives each key its placeholder name, localized-string key and static flag, and
 * getValues decides which keys the constructor resolves. Static helpers format dates, preferring a
 * named time zone over a minute offset, and check user time-zone names.
 */
package com.elverel.core.util;

import com.google.common.annotations.VisibleForTesting;
import com.elverel.core.localization.ILocalizedStrings;
import com.elverel.core.localization.LanguageCode;
import com.elverel.domain.notifications.IContentKey;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.apache.commons.text.StringSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply only the template resource name and getText; placeholder storage and rendering
 * live here, and an instance's static values are built for the one language fixed at construction.
 */
public abstract class NotificationTemplate
{
  /**
   * The logger is bound to the base class, so template-read failures from any subclass are logged
   * under this class's name.
   */
  private Logger m_logger = LoggerFactory.getLogger(NotificationTemplate.class);
  /**
   * Used only during construction, to resolve the static keys in m_languageCode.
   */
  private final ILocalizedStrings    m_localizedStrings;
  private final LanguageCode         m_languageCode;

  /**
   * The pattern prints the date, a space, 24-hour time, the literal text " UTC" and then the
   * offset as +HH:MM; with an offset of -300 minutes, 14:05:09 UTC prints as 09:05:09 UTC-05:00
   * after the date, and a zero offset prints UTC+00:00.
   */
  public static final String EMAIL_DATE_FORMAT = "yyyy-MM-dd' 'HH:mm:ss' UTC'xxx";
  
  /*
   * Common email message template Key. The placeholder name is the name
   * substituted in the notification template file.
   */
  public enum ContentKey implements IContentKey
  {

    /**
     * Each entry pairs the placeholder name written as ${name} in templates with a
     * localized-string key and a static flag; static entries are resolved once per instance at
     * construction, and non-static ones stay unset until setContent.
     */
    TITLE                                   ("refreshFailureNotificationTitle",                          "backgrounder.notification.refresh.failure.summary", false ),
    /**
     * Every entry with an empty localized-string key is non-static, so such entries only ever get
     * values through setContent.
     */
    EXPLANATION                             ("explanation",                                              "",                                                  false ),
    SITE_NAME                               ("siteName",                                                 "backgrounder.notification.site",                    false ),
    WORKBOOK_NAME                           ("workbookName",                                             "backgrounder.notification.workbook",                false ),
    /**
     * Prompt labels like this one are static, so their text is fixed per language for the
     * instance, while the paired value key is set per message.
     */
    DATASOURCE_NAME_PROMPT                  ("datasourceNamePrompt",                                     "backgrounder.notification.table.datasource",        true  ),
    DATASOURCE_NAME                         ("datasourceName",                                           "backgrounder.notification.datasource",              false ),
    FAILURE_STATUS_PROMPT                   ("failureStatusPrompt",                                      "backgrounder.notification.table.failure.type",      true  ),
    FAILURE_STATUS                          ("failureStatus",                                            "",                                                  false ),
    FAILED_AT_PROMPT                        ("failedAtPrompt",                                           "backgrounder.notification.table.failed",            true  ),
    FAILED_AT_TIME                          ("failedAtTime",                                             "",                                                  false ),
    CANCELLED_AT_PROMPT                     ("cancelledAtPrompt",                                        "backgrounder.notification.table.cancelled",         true  ),
    CANCELLED_AT_TIME                       ("cancelledAtTime",                                          "",                                                  false ),
    LAST_REFRESH_PROMPT                     ("lastRefreshPrompt",                                        "backgrounder.notification.table.last.refresh",      true  ),
    LAST_REFRESH_TIME                       ("lastRefreshTime",                                          "",                                                  false ),
    LAST_REFRESHED_AT_PROMPT                ("lastRefreshedAtPrompt",                                    "backgrounder.notification.table.last.refreshed.at", true  ),
    LAST_REFRESHED_AT_TIME                  ("lastRefreshedAtTime",                                      "",                                                  false ),
    REFRESH_PAUSED_AT_PROMPT                ("refreshPausedAtPrompt",                                    "backgrounder.notification.table.refresh.paused.at", true  ),
    REFRESH_PAUSED_AT_TIME                  ("refreshPausedAtTime",                                      "",                                                  false ),
    RESOLUTION_DETAIL_PROMPT                ("resolutionDetailPrompt",                                   "backgrounder.notification.resolution.details",      true  ),
    RESOLUTION_DETAIL_SLACK_PROMPT          ("resolutionDetailSlackPrompt",                              "backgrounder.notification.resolution.slack.details",true  ),
    RESOLUTION_DETAIL                       ("resolutionDetail",                                         "",                                                  false ),
    VIEW_DETAIL_PROMPT                      ("viewDetailPrompt",                                         "",                                                  false ),
    OBJECT_URL                              ("objectUrl",                                                "",                                                  false ),
    USER_SETTING_URL                        ("userSettingUrl",                                           "",                                                  false ),
    USER_SUBSCRIPTION_Url                   ("userSubscriptionUrl",                                      "",                                                  false ),
    SITE_URL                                ("siteUrl",                                                  "",                                                  false ),
    /**
     * This line has a localized key but is not static, so construction leaves it unset; of the two
     * footer lines, only line2 is filled automatically.
     */
    FOOTER_LINE1                            ("line1",                                                    "backgrounder.notification.footer.line1",            false ),
    FOOTER_LINE2                            ("line2",                                                    "backgrounder.notification.footer.line2",            true  ),
    UNSUBSCRIBE_LINK_TEXT                   ("unsubscribeLinkText",                                      "backgrounder.notification.footer.unsubscribe.link.text", true  ),
    COPYRIGHT                               ("copyright",                                                "backgrounder.notification.footer.copyright",        true  ),
    ADDRESS                                 ("address",                                                  "backgrounder.notification.footer.address",          true  ),
    IMAGE_HTML                              ("imageHtml",                                                "",                                                  false ),
    PROMPT_SUBTITLE                         ("promptSubtitle",                                           "",                                                  false ),
    FLOW_RUN_TITLE                          ("flowRunNotificationTitle",                                 "backgrounder.notification.flowrun.summary",         false),
    FLOW_NAME                               ("flowName",                                                 "backgrounder.notification.flow",                    false ),
    FLOW_SLACK_NAME                         ("flowSlackName",                                            "backgrounder.notification.flowrun.flow",            true ),
    FLOW_RUN_ID_PROMPT                      ("flowRunIdPrompt",                                          "backgrounder.notification.table.flowrun.id",        true  ),
    FLOW_RUN_ID_SLACK_PROMPT                ("flowRunIdSlackPrompt",                                     "backgrounder.notification.table.flowrun.slack.id",  true  ),
    FLOW_RUN_ID                             ("flowRunId",                                                "",                                                  false ),
    FLOW_FAILED_AT_PROMPT                   ("flowFailedAtPrompt",                                       "backgrounder.notification.table.flowrun.failed_at", true  ),
    FLOW_START_AT_PROMPT                    ("flowStartAtPrompt",                                        "backgrounder.notification.table.flowrun.start_time",true  ),
    FLOW_START_AT_SLACK_PROMPT              ("flowStartAtSlackPrompt", "backgrounder.notification.table.flowrun.slack.start_time", true  ),
    FLOW_START_AT_TIME                      ("flowStartAtTime",                                          "",                                                  false ),
    VIEW_FLOW_PROMPT                        ("viewFlowPrompt",                                           "backgrounder.notification.flowrun.view_details",    true  ),
    FLOW_FAILURE_STATUS                     ("flowFailureStatus",                                        "backgrounder.notification.flowrun.failure.status",  true  ),
    FLOW_CANCELLED_STATUS                   ("flowCancelledStatus",                                      "backgrounder.notification.flowrun.cancelled.status",true),
    FLOW_RUN_DURATION_PROMPT                ("flowRunDurationPrompt", "backgrounder.notification.table.flowrun.duration", true),
    FLOW_RUN_DURATION_SLACK_PROMPT          ("flowRunDurationSlackPrompt", "backgrounder.notification.table.flowrun.slack.duration", true),
    FLOW_RUN_DURATION                       ("flowRunDuration",                                          "",                                                  false ),
    FLOW_FAILED_OUTPUT_STEPS_PROMPT         ("flowFailedOutputStepsPrompt", "backgrounder.notification.table.flowrun.failed_output_steps", true ),
    FLOW_FAILED_OUTPUT_STEPS_SLACK_PROMPT   ("flowFailedOutputStepsSlackPrompt", "backgrounder.notification.table.flowrun.slack.failed_output_steps", true ),
    FLOW_FAILED_OUTPUT_STEPS                ("flowFailedOutputSteps",                                    "",                                                  false ),
    EXTRACT_ENCRYPTION_FAILURE_TITLE        ("extractEncryptionFailureTitle",                            "",                                                  false ),
    EXTRACT_CREATION_TITLE                  ("extractCreationTitle",                                     "backgrounder.notification.extract.creation.summary",false ),
    /**
     * Both suspension titles write the same placeholder, so whichever value is set last is the one
     * rendered; neither is static, so nothing is stored until a caller sets one.
     */
    FLOW_SUSPENDED_TITLE_SINGULAR           ("flowNotificationTitle",                                    "backgrounder.notification.flowrun.suspension.summary.singular", false ),
    FLOW_SUSPENDED_TITLE_PLURAL             ("flowNotificationTitle",                                    "backgrounder.notification.flowrun.suspension.summary.plural", false ),
    FLOW_SUSPENDED_EXPLANATION              ("flowSuspendedExplanation", "backgrounder.notification.explanation.suspended.flow", false), 
    FLOW_FAILED_SCHEDULES_PROMPT            ("flowFailedSchedulesPrompt", "backgrounder.notification.table.flowrun.failed_schedules", false),
    FLOW_FAILED_SCHEDULES                   ("flowFailedSchedules", "",  false),
    FLOW_SUCCESS_STATUS                     ("flowSuccessStatus", "backgrounder.notification.flowrun.success.status", false),
    SUCCESS_TIME_PROMPT                     ("succeededAtPrompt",                                        "backgrounder.notification.success.time.prompt",     true ),
    SUCCESS_TIME                            ("succeededAtTime",                                          "",                                                  false ),
    CONTENT_NAME_PROMPT                     ("contentNamePrompt",                                        "",                                                  false ), 
    CONTENT_NAME                            ("contentName",                                              "",                                                  false ), 
    
    // cancelled job content
    CANCEL_HEADER                           ("cancelEmailHeader",                                        "backgrounder.notification.cancel.header",           false ), 
    /**
     * Placeholder names need not follow the enum names; this header writes cancelEmailHeader4,
     * which is separate from the plain cancel header's cancelEmailHeader.
     */
    CANCEL_HEADER_THROTTLED                 ("cancelEmailHeader4",                                       "backgrounder.notification.cancel.header.throttled", false ), 
    CANCEL_SUBHEADER                        ("cancelEmailSubheader",                                     "backgrounder.notification.cancel.subheader",        false ), 
    /**
     * Three cancel-message keys share the placeholder cancelMessage; only the throttled one is
     * static, so a fresh instance already holds the throttled text under that name until
     * setContent replaces it.
     */
    CANCEL_MESSAGE_SERVER_ADMIN             ("cancelMessage",                                            "backgrounder.notification.cancel.message.server.admin", false ), 
    CANCEL_MESSAGE_SITE_ADMIN               ("cancelMessage",                                            "backgrounder.notification.cancel.message.site.admin",false ), 
    CANCEL_MESSAGE_THROTTLED                ("cancelMessage",                                            "backgrounder.notification.cancel.message.throttled", true),
    CANCEL_CANCELLED_ON_PROMPT              ("cancelledOnPrompt",                                        "backgrounder.notification.cancel.cancelled.on.prompt",  true ), 
    CANCEL_CANCELLED_ON                     ("cancelledOn",                                              "backgrounder.notification.cancel.cancelled.on",         false ), 
    CANCEL_AFFECTED_CONTENT_PROMPT          ("affectedContentPrompt",                                    "backgrounder.notification.cancel.affected.content.prompt", true ), 
    CANCEL_AFFECTED_CONTENT                 ("affectedContent",                                          "backgrounder.notification.cancel.affected.content", false ), 
    CANCEL_SCHEDULE_NAME_PROMPT             ("scheduleNamePrompt",                                       "backgrounder.notification.cancel.error.schedule.prompt", true ), 
    CANCEL_SCHEDULE_NAME                    ("scheduleName",                                             "backgrounder.notification.cancel.error.schedule", false ), 
    CANCEL_ERROR_MESSAGE_PROMPT             ("errorMessagePrompt",                                       "backgrounder.notification.cancel.error.message.prompt",true ), 
    CANCEL_ERROR_MESSAGE                    ("errorMessage",                                             "backgrounder.notification.cancel.error.message", true ), 
    CANCEL_SUGGESTED_ACTION_PROMPT          ("suggestedActionPrompt",                                    "backgrounder.notification.cancel.suggested.action.prompt", true ), 
    CANCEL_SUGGESTED_ACTION                 ("suggestedAction",                                          "backgrounder.notification.cancel.suggested.action", true ), 
    CANCEL_RUNTIME_PROMPT                   ("cancelRunTimePrompt",                                      "backgrounder.notification.cancel.run.time.prompt", true ), 
    CANCEL_RUNTIME                          ("cancelRunTime",                                            "backgrounder.notification.cancel.run.time", false ), 
    CANCEL_NOTES_PROMPT                     ("cancelNotesPrompt",                                        "backgrounder.notification.cancel.notes.prompt", true ), 
    CANCEL_NOTES                            ("cancelNotes",                                              "backgrounder.notification.cancel.notes", false ),
    CANCEL_HERO_TABLE_CONTENT               ("cancelHeroTableContent",                                   "backgrounder.notification.cancel.hero.table",        false ), 
    /**
     * Writes the generic placeholder subject, so a template using ${subject} receives this text
     * once a caller sets it.
     */
    CANCEL_ONPREMGOV_SUBJECT                ("subject",                                   "backgrounder.notification.cancel.onpremgov.subject",        false ),     
    CANCEL_ONPREMGOV_HEADER_EXTRACT         ("cancelEmailHeader1",                                       "backgrounder.notification.cancel.onpremgov.header.extract", true ), 
    CANCEL_ONPREMGOV_HEADER_SUBSCRIPTION    ("cancelEmailHeader2",                                       "backgrounder.notification.cancel.onpremgov.header.subscription", true ), 
    CANCEL_ONPREMGOV_HEADER_FLOW            ("cancelEmailHeader3",                                       "backgrounder.notification.cancel.onpremgov.header.flow", true ), 
    /**
     * Shares errorMessagePrompt with CANCEL_ERROR_MESSAGE_PROMPT, which is static, so the map
     * starts with that key's localized text, and setting this key overwrites it.
     */
    CANCEL_ONPREMGOV_ERROR_MESSAGE          ("errorMessagePrompt",                                       "backgrounder.notification.cancel.onpremgov.error.message", false ),
    CANCEL_ONPREMGOV_SUGGESTED_ACTION_EXTRACT ("suggestedActionPromptExtract",                           "backgrounder.notification.cancel.onpremgov.suggested.action.extract", true ),
    CANCEL_ONPREMGOV_SUGGESTED_ACTION_SUBSCRIPTION ("suggestedActionPromptSubscription",                 "backgrounder.notification.cancel.onpremgov.suggested.action.subscription", true ),
    CANCEL_ONPREMGOV_SUGGESTED_ACTION_FLOW  ("suggestedActionPromptFlow",                                "backgrounder.notification.cancel.onpremgov.suggested.action.flow", true ),
    CANCEL_ONPREMGOV_SUBHEADER_SITE         ("subheaderSite",                                            "backgrounder.notification.cancel.onpremgov.subheader.site", false ),
    CANCEL_ONPREMGOV_SUBHEADER_ITEM         ("subheaderItem",                                            "backgrounder.notification.cancel.onpremgov.subheader.item", false ),
    CANCEL_ONPREMGOV_DESCRIPTION_EXTRACT    ("descriptionExtract",     "backgrounder.notification.cancel.onpremgov.description.extract", true ),
    CANCEL_ONPREMGOV_DESCRIPTION_SUBSCRIPTION ("descriptionSubscription", "backgrounder.notification.cancel.onpremgov.description.subscription", true ),
    CANCEL_ONPREMGOV_DESCRIPTION_FLOW       ("descriptionFlow",            "backgrounder.notification.cancel.onpremgov.description.flow", true ),

    // prompt mode
    REQUESTED_BY_PROMPT                     ("requestedByPrompt",                                        "backgrounder.notification.requested.by", true ), 
    REQUESTED_BY                            ("requestedBy",                                              "",                                                 false ),
    REQUESTED_AT_PROMPT                     ("requestedAtPrompt",                                        "backgrounder.notification.requested.at", true ), 
    REQUESTED_AT_TIME                       ("requestedAtTime",                                          "",                                                 false ),
    
    // Pre-pause content
    AUTO_SUSPEND_REFRESH_TITLE              ("autoSuspendRefreshTitle", "backgrounder.notification.prepause.title", true),
    AUTO_SUSPEND_REFRESH_EXPLANATION_LINE1  ("autoSuspendRefreshExplanationLine1", "", false),
    AUTO_SUSPEND_REFRESH_EXPLANATION_LINE2  ("autoSuspendRefreshExplanationLine2", "", false),
    AUTO_SUSPEND_REFRESH_EXPLANATION_LINE3  ("autoSuspendRefreshExplanationLine3", "", false);

    /**
     * Set only by the constructor and read through the interface getters below.
     */
    String m_placeholderName;
    String m_localizedStringKey;
    boolean m_isStatic;

    private ContentKey(String placeholderName, String localizedStringKey, boolean isStatic)
    {
      m_placeholderName = placeholderName;
      m_localizedStringKey = localizedStringKey;
      m_isStatic = isStatic;
    }

    /**
     * Indicates whether this is static content.
     * True if the content is not per job, so it doesn't change per message.
     * False if the value will be set per message.
     */
    @Override
    public boolean isStaticContent()
    {
      // populateStaticContent uses this flag to decide which keys it resolves at construction.
      return m_isStatic;
    }
    
    @Override
    public String getPlaceholderName()
    {
      return m_placeholderName;
    }

    @Override
    public String getLocalizedStringKey()
    {
      return m_localizedStringKey;
    }
  }

  /**
   * Default implementation returns the IContentKey enumerations set.
   * Overridden functions may need to add their specific IContentKeys to the map
   * @see NotificationTemplate#setContent(IContentKey, String)
   */
  public List<IContentKey> getValues()
  {
    // Arrays.asList returns a fixed-size list, so an override that adds keys must copy it into a
    // new list first; this runs from the base constructor, before a subclass's own fields are
    // initialized, so an override must not depend on them.
    return Arrays.asList(ContentKey.values());
  }
  
  // Map that contains the placeholders's value. Ex: <placeholdername, placeholdervalue>
  final Map<String, String>          m_localizedValuesMap  = new HashMap<String, String>();

  // ------------------------------------------------------------------------------------------------------
  // Abstract Methods to be implemented by subclass
  // ------------------------------------------------------------------------------------------------------
  public abstract String getText();

  /**
   * The name is resolved through a class loader, so it is a classpath-root-relative path, as class
   * loader resource names are.
   */
  protected abstract String getTemplateResourceFile();
  
  // ------------------------------------------------------------------------------------------------------
  // Constructor
  // ------------------------------------------------------------------------------------------------------
  public NotificationTemplate(ILocalizedStrings localizedStrings, LanguageCode languageCode)
  {
    // Field initializers, including the placeholder map, run before this body, so the map already
    // exists when populateStaticContent fills it.
    m_localizedStrings = localizedStrings;
    m_languageCode = languageCode;
    // Static values go in first, so any setContent call made after construction overrides them
    // instead of being overwritten.
    populateStaticContent();
  }

  private void populateStaticContent()
  {
    // Iterates in getValues order; when two static keys share a placeholder the later one wins,
    // and a non-static key sharing a placeholder with a static one is skipped, so the static text
    // stays.
    for (IContentKey key : getValues()) {
      if (key.isStaticContent()) {
        // Looks up the key's text in the instance language; whatever the lookup returns, including
        // null, is stored under the placeholder name as is.
        m_localizedValuesMap.put(key.getPlaceholderName(),
            m_localizedStrings.get(key.getLocalizedStringKey(), m_languageCode));
      } 
    }
  }

  // ------------------------------------------------------------------------------------------------------
  // Public API
  // ------------------------------------------------------------------------------------------------------

  /**
   * Sets the value of the placeholder inside the template string
   * identified by the parameter 'key'
   * @param key
   * @param localizedContent
   */
  public void setContent(IContentKey key, String localizedContent)
  {
    // Overwrites any earlier value for the placeholder, including static text filled at
    // construction, and keys that share a placeholder name overwrite each other.
    m_localizedValuesMap.put(key.getPlaceholderName(), localizedContent);
  }
  
  /**
   * Sets the value of the placeholder inside the template string
   * identified by the parameter 'placeholderName'
   * @param placeholderName
   * @param localizedContent
   */
  public void setContent(String placeholderName, String localizedContent)
  {
    // Accepts any name, so placeholders declared by no ContentKey can still be filled for a
    // subclass's template.
    m_localizedValuesMap.put(placeholderName, localizedContent);
  }

  /**
   * Returns the value of the placeholder identified by the parameter 'key'.
   * @param key
   */
  public String getContent(IContentKey key)
  {
    // Returns null when nothing was stored under the key's placeholder name.
    return m_localizedValuesMap.get(key.getPlaceholderName());
  }
  
  /**
   * Returns the value of the placeholder identified by the parameter 'placeholderName'.
   * @param placeholderName
   */
  @VisibleForTesting
  String getContent(String placeholderName)
  {
    return m_localizedValuesMap.get(placeholderName);
  }

  /**
   * Formats the email template html using the placeholder values.
   * @return value of the formatted html
   * @throws IOException
   */
  public String getHtml() throws IOException
  {
    // The template is read again on every call; nothing is cached between renders, and a read
    // failure reaches the caller as IOException.
    String htmlTemplate = getEmailHtmlTemplate();

    // StringSubstitutor replaces ${placeholderName} tokens with map values and leaves tokens whose
    // name has no entry unchanged in the output.
    StringSubstitutor sub = new StringSubstitutor(m_localizedValuesMap);
    // For example, with siteName mapped to Sales, the text <b>${siteName}</b> becomes
    // <b>Sales</b>.
    String resolvedHtml = sub.replace(htmlTemplate);

    return resolvedHtml;
  }

  /**
   * Reads and returns the content of the template resource file.
   */
  public String getEmailHtmlTemplate() throws IOException
  {
    try
    {
      // The runtime class's loader is used, so a subclass's template is found where that class was
      // loaded from; try-with-resources closes the stream even when reading fails.
      try (InputStream fileStream = getClass().getClassLoader().getResourceAsStream(
          getTemplateResourceFile()))
      {
        // Reads the whole resource into memory and decodes it as UTF-8, so templates must be
        // stored in that encoding.
        byte[] bytes = IOUtils.toByteArray(fileStream);
        return new String(bytes, StandardCharsets.UTF_8);
      }
    }
    catch (IOException e)
    {
      // Logs and rethrows, so callers such as getHtml still receive the original IOException.
      m_logger.error("Failed to read email template", e);
      throw e;
    }
  }

  /**
   * Uses EMAIL_DATE_FORMAT; a present time zone wins over the minute offset and also appends the
   * zone's display name in parentheses, while the offset path appends nothing extra.
   */
  public static String formatDate(Date date, Optional<Integer> localTimeZoneOffset, Optional<TimeZone> localTimeZone) {
    if (date == null) {
      // A null date yields an empty string in every overload, before any formatter is built.
      return "";
    }

    DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern(
            EMAIL_DATE_FORMAT);
    if (localTimeZone.isPresent()) {
      // Converts the instant under the zone's own rules, so daylight saving in force at that
      // instant sets the offset that the xxx field prints.
      final String dateStr = dateFormat.format(ZonedDateTime.ofInstant(date.toInstant(), localTimeZone.get().toZoneId()));
      // getDisplayName uses the JVM default locale and the long standard name even during daylight
      // saving, giving output that ends like UTC-05:00 (Eastern Standard Time).
      return  dateStr + " (" + localTimeZone.get().getDisplayName() +")";
    } 
    
    // Without a zone, the optional minute offset, taken as 0 when empty, fixes the wall clock.
    return dateFormat.format(getAdjustedDateByLocalTimeZoneOffset(date, localTimeZoneOffset));
  }

  /**
   * Keeps the same null handling and zone-over-offset order, but prints in the given locale's
   * style and appends no zone name.
   */
  public static String formatDate(Date date, Optional<Integer> localTimeZoneOffset, 
          Optional<TimeZone> localTimeZone, Locale locale) {
    if (date == null) {
      return "";
    }

    // LONG applies to the date part and SHORT to the time part, so the date appears in the
    // locale's long form followed by hours and minutes, without seconds.
    DateTimeFormatter dateFormat = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG, FormatStyle.SHORT)
      .withLocale(locale);
    if (localTimeZone.isPresent()) {
      return dateFormat.format(ZonedDateTime.ofInstant(date.toInstant(), localTimeZone.get().toZoneId()));
    }

    return dateFormat.format(getAdjustedDateByLocalTimeZoneOffset(date, localTimeZoneOffset));
  }
  
  /**
   * Formats with a caller-supplied pattern, with the same null handling and zone-over-offset order
   * and no display name appended.
   */
  public static String formatDate(Date date, Optional<Integer> localTimeZoneOffset, 
          Optional<TimeZone> localTimeZone, String emailDateFormat) {
    if (date == null) {
      return "";
    }

    // ofPattern rejects an invalid pattern with IllegalArgumentException; the pattern is only
    // parsed when the date is non-null.
    DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern(emailDateFormat);
    if (localTimeZone.isPresent()) {
      return dateFormat.format(ZonedDateTime.ofInstant(date.toInstant(), localTimeZone.get().toZoneId()));
          
    }
    
    return dateFormat.format(getAdjustedDateByLocalTimeZoneOffset(date, localTimeZoneOffset));
  }

  /** 
  * The method returns a ZonedDateTime that is adjusted based on the user's local timezone offset time.
  * The local timezone offset is default to 0 (UTC) if localTimeZoneOffset is empty.
  * The localTimeZoneOffset is in minutes.
  */
  public static ZonedDateTime getAdjustedDateByLocalTimeZoneOffset(Date date, Optional<Integer> localTimeZoneOffset) {
    Integer localTimeZoneOffsetInteger = 0;
    if (localTimeZoneOffset.isPresent()) {
      localTimeZoneOffsetInteger = localTimeZoneOffset.get();
    }

    // Minutes become seconds: 330 minutes gives 19800 seconds, that is +05:30. ZoneOffset accepts
    // at most 18 hours either way, so an offset beyond 1080 minutes either way throws
    // DateTimeException.
    ZoneId userZone = ZoneOffset.ofTotalSeconds(localTimeZoneOffsetInteger * 60);
    // Anchoring the instant in UTC and then shifting it to the fixed offset keeps the instant and
    // changes only the wall-clock fields: 14:00 UTC with 330 minutes becomes 19:30+05:30.
    ZonedDateTime utcTime = date.toInstant().atZone(ZoneId.of("UTC", ZoneId.SHORT_IDS));
    ZonedDateTime userTime = utcTime.withZoneSameInstant(userZone);
    return userTime;
  }

  /**
   * If the localTimeZoneName string contains a valid TimeZone id, we return the TimeZone, otherwise empty.
   * 
   * @param localTimeZoneName
   * @return Optional<TimeZone>
   */
  public static Optional<TimeZone> getUserLocalTimeZone(Optional<String> localTimeZoneName) {
    // TimeZone.getTimeZone falls back to GMT for an unknown id, so the name is first matched,
    // exactly and case-sensitively, against the available ids, and a misspelled name yields empty
    // instead of GMT; the scan covers all ids on every call.
    if (localTimeZoneName.isPresent() 
            && Arrays.stream(TimeZone.getAvailableIDs()).anyMatch(realTzId -> realTzId.equals(localTimeZoneName.get()))) {
        // The id is known to exist here, and getTimeZone never returns null, so the result is
        // always present.
        return Optional.ofNullable(TimeZone.getTimeZone(localTimeZoneName.get()));
    }
    return Optional.empty();
  }
}
