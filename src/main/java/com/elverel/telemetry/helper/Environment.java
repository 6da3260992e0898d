package com.elverel.telemetry.helper;

import com.google.common.base.Strings;
import com.tableau.core.config.IAppConfig;
import com.elverel.domain.admin.IWorkerProcessInfo;
import com.elverel.productversion.ProductVersion;
import com.elverel.sfdc.monitoring.cloud.common.ConfigurationManager;
import com.elverel.sfdc.monitoring.cloud.common.JMXPublisherVariable;
import com.elverel.telemetry.client.IComputedPropertiesSettings;
import com.elverel.telemetry.client.ProductFamily;
import com.elverel.telemetry.client.ProductUsageEvent;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads telemetry settings from the application config and the product version. A missing boolean
 * property counts as false.
 */
final class Environment
{
    static final String LOG_PREFIX = "[xdev-edpa-007] ";

    // Guid that, when configured, bypasses event category filtering on on-prem release builds.
    private static final String ON_PREM_FILTER_OVERRIDE_GUID = "758EC641-B316-43DD-BA52-04BDB57F3D6B";
    /**
     * A stream can be consumed only once. This one is used up when the approved set below is
     * built, so nothing else may read it; repeated names in that set collapse into one entry.
     */
    private static final Stream<String> USER_NOTIFICATIONS_PLATFORM_EVENTS = Stream.of("email_notification_delivery",
    "site_slack_connection", "user_return_from_slack", "slack_attachment_upload", "slack_notification_delivery",
    "notification_item_click", "notification_center_open", "notification_item_action", "notification_center_close",
    "notification_panel_tab_change", "notification_center_perf_load_time", "notification_panel_header_mark_all_as_read",
    "notification_panel_header_user_settings_link", "notification_center_perf_mark_all_as_read_load_time",
    "notification_settings_user_setting_change", "notification_settings_site_setting_change");
    /*
     * Holds list of approved telemetry events.
     */
    private static final Set<String> APPROVED_ON_PREM_EVENT_CATEGORIES = Stream.concat(USER_NOTIFICATIONS_PLATFORM_EVENTS, Stream.of(
        "remote_ds_connection", "qp_bins_v1", "qp_counters_v1", "qp_batch_elapsed_with_workbook_v1",
        "mv_counters_v1", "hyperd_query_stats", "hyperd_error_stats", "hyperd_sessions", "hyperd_top_errors",
        "hyperd_ddl_metrics", "hyperd_system_stats", "hyperd_ddl_metrics", "hyperapi_version_stats", "VisualModelCharacteristics",
        "viz_alt_text_edited", "viz_keyboard_navigation_activated",
        "VizApiEvent", "VizApiInputEvent", "discoverability_operations", "query_interpretations", "query_operations", "query_parser",
        "refinement_interpretations", "refinement_operations", "refinement_parser", "sheet_operations", "suggestions_operations",
        "suggestions_interpretations", "toolbar_operations", "viz_operations", "viz_parser", "entity_operations", "recommendation_operations",
        "VizPortalNavigation", "LeftNavLinkNavigation", "HomeSeeAllClick", "HomeApiPerformance",
        "ActionMenuItemClicked", "ShowExplorer", "ContentClicked", "ActionMenuItemClicked",
        "ServiceStartup", "cluster_properties", "topology_deployment",
        "configuration_deployment", "node_info", "jobs", "groupaction", "upgrades", "ftl_issues", "preflight_check",
        "backup", "restore", "schedule_info", "scheduled_job", "service_status_error", "jmxjob", "RecommendationTypeFilter",
        "container_property_events", "data_acceleration_status_change", "data_acceleration_site_settings_change",
        "data_acceleration_recommendation_change", "data_acceleration_cache_warming", "data_acceleration_job_summary", "bootstrap_elapsed_time",
        "MarkAnimation_AnimationComplete", "MarkAnimation_WorkbookSettingChanged", "MarkAnimation_SheetSettingChanged", "MarkAnimation_UserKillSwitch",
        "DataOrientationSidePane_BreadcrumbNavigation", "DataOrientationSidePane_LinkClicked",
        "DataOrientationSidePane_PaneTypeViewed", "DataOrientationSidePane_ToggleAutoShowPane",
        "DataOrientationSidePane_VisibilityToggled",
        "UploadWorkbookEntryPoint", "UploadWorkbookDialogDetails", "UploadWorkbookActionDetails",
        "ExtractManagementEvents", "viewing_toolbar_button_select", "Bootstrap", "Dashboard_LoadComplete",
        "PublishCompleteDialogDisplayed", "SearchInitiated", "SearchTermUpdated", "SearchResultClicked",
        "SearchNoResult", "toggle_autosave_enabled", "toggle_pwa_enabled", "exportFormat", "exd_meta_info", "exd_enabled_explanation_types",
        "exd_analyzed_fields", "exd_session_info", "exd_pane_explain_mark", "exd_pane_all_measure_candidates",
        "exd_pane_expand_candidate", "exd_pane_all_explanations", "exd_pane_expand_explanation",
        "exd_pane_all_vizzes", "exd_pane_interact_viz", "exd_pane_expand_analyzed_fields",
        "exd_pane_help", "exd_pane_close_pane", "exd_share_dialog_open", "exd_share_explanation",
        "exd_author_control_actions", "external_assets_default_project_permissions", "DataMonitoringEvents",
        "initial_server_configuration", "data_freshness_policy", "DashboardAuthoring_DashboardActionListDialog",
        "DashboardAuthoring_DashboardActionListDialogErrors", "DashboardAuthoring_DashboardFilterActionDialog",
        "DashboardAuthoring_DashboardFilterActionDialogErrors", "DashboardAuthoring_DashboardGotoSheetActionDialog",
        "DashboardAuthoring_DashboardHighlightActionDialog", "DashboardAuthoring_DashboardHighlightActionDialogErrors",
        "DashboardAuthoring_DashboardUrlActionDialog", "DashboardAuthoring_DashboardUrlActionDialogErrors",
        "i18n_system_setting", "JwtLogin", "ManageConnectedApp", "ManageConnectedAppSecret", "manage_external_authorization_server", "governance_admin_action",
        "governance_time_delay", "IdentityMigrationJob", "AuthIdentityMode",
        "DashboardFunctionCall", "EmbeddingAPIInitialized", "embedding_ask_data_initialized", "lens_operations_nlp",
        "data_driven_zone_visibility_toggled",
        "Event_published_connection_editor_published", "Event_published_connection_editor_opened", "Event_published_connection_editor_tables_added",
        "Event_published_connection_editor_tables_remove", "publishing_workbook_complete", "publishing_datasource_complete", "publishing_extract_complete",
        // Authentication related events
        "signin_authentication_complete", "process_launch", "licensing_environment",
        "dashboard_authoring_objectspane_add_object",
        // Extension loading events
        "reliability_dashboard_authoring_objectpane_load_tableau_trusted_extension",
        "reliability_dashboard_authoring_objectpane_load_admin_trusted_extension",
        "error_dashboard_authoring_objectpane_load_tableau_trusted_extension",
        "error_dashboard_authoring_objectpane_load_admin_trusted_extension",
        // Connect-to telemetry data (search actions)
        "connect_to_search_clear", "connect_to_search_end", "connect_to_search_term_updated", 
        "connect_to_search_result_clicked", "connect_to_enter_landing_page", "connect_to_enter_search_result_page",
        // Connect-to telemetry data (filter actions)
        "connect_to_filter_applied", "connect_to_sorting_applied",
        // Connect-to telemetry data (other UI actions)
        "connect_to_see_all_clicked", "connect_to_view_more_clicked", "connect_to_search_result_selected",
        "axis_title_selected", "axis_title_dropdown_opened",
        "axis_extent_changed", "edit_axis_dialog_closed",
        "label_deleted", "label_modified", "label_opened", "content_metadata_modified", 
        "content_tags_modified", "field_description_viewed", 
        "impact_analysis_email_sent",        
        "viz_extension_added",        
        "vizql_data_service_api_complete"
        )).collect(Collectors.toSet());

    private static final Logger LOG = LoggerFactory.getLogger(Environment.class);
    private static final String TELEMETRY_PRODUCTION_ENDPOINT = "https://prod.telemetry.example";
    private static final String TELEMETRY_QA_ENDPOINT = "https://qa.telemetry.example";
    /**
     * Matches two parts of lowercase letters then digits, joined by a dash, with an optional
     * lowercase-letters part and dash in front. "ab1-cd2" and "xy-ab1-cd2" match; "AB1-cd2" and
     * "ab-cd2" do not.
     */
    private static final Pattern FALCON_INSTANCE_PATTERN = Pattern.compile("^([a-z]+-)?[a-z]+\\d+-[a-z]+\\d+$");
    private final IAppConfig m_app;

    Environment(IAppConfig app)
    {
        m_app = app;
    }

    /**
     * Hash a hostname using a random 256 bit HmacSHA256 key
     *
     * @param value
     *            A value to hash
     * @return A hashed representation of the value
     */
    @SuppressFBWarnings(value = "DMI_RANDOM_USED_ONLY_ONCE", justification = "Method is "
            + "called only once so there is no need to instantiate a global random number generator")
    static String computeHashedValue(final String value)
    {
        // Null and empty input are returned unchanged, without hashing.
        if (Strings.isNullOrEmpty(value))
        {
            return value;
        }
        // Every call draws a fresh random 32-byte key. The same input therefore hashes differently
        // each time, and results cannot be compared across calls.
        SecureRandom sr = new SecureRandom();
        byte[] key = new byte[32];
        sr.nextBytes(key);
        String hashedValue = null;
        try
        {
            Mac sha256HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey = new SecretKeySpec(key, "HmacSHA256");
            sha256HMAC.init(secretKey);
            // HmacSHA256 gives 32 bytes, which encode to a 64-character lowercase hex string.
            hashedValue = Hex.encodeHexString(sha256HMAC.doFinal(value.getBytes("UTF-8")));
        }
        catch (Exception ex)
        {
            LOG.warn("{} Could not hash a user's hostname, reverting to empty string", LOG_PREFIX, ex);
        }

        // Null when hashing threw.
        return hashedValue;
    }

    /**
     * Determine if the product is a release product
     */
    private static boolean isReleaseStage()
    {
        // Beta, interim and enhanced-diagnostics builds are not release builds. They get the QA
        // endpoint, no category filtering and unhashed host names.
        return !ProductVersion.getIsBeta() && !ProductVersion.getIsInterim() && !ProductVersion.getIsEnhancedDiagnostics();
    }

    /**
     * Return the telemetry endpoint for this application
     */
    String getTelemetryEndpoint()
    {
        //If the endpoint is provided via a config, then use that instead of making a decision based on the release stage
        Optional<String> configEndpoint = m_app.getProperty("saas.analytics.endpoint", String.class);
        // A setting that is present but empty is ignored, and the endpoint then follows the
        // release stage.
        if (configEndpoint.isPresent() && !Strings.isNullOrEmpty(configEndpoint.get()))
        {
            return configEndpoint.get();
        }
        return isReleaseStage() ? TELEMETRY_PRODUCTION_ENDPOINT : TELEMETRY_QA_ENDPOINT;
    }

    /**
     * Determine if the system should allow telemetry given the telemetry event. The event is allowed if opt-in is true
     * and either no category filtering applies or the event's category is in APPROVED_ON_PREM_EVENT_CATEGORIES.
     */
    boolean isApproved(ProductUsageEvent event)
    {
        // The condition short-circuits, so the category is read only when filtering applies.
        return shouldAllowTelemetry() && (!shouldFilterEventCategories() || APPROVED_ON_PREM_EVENT_CATEGORIES.contains(event.getCategory().getName()));
    }

    /**
     * Determine whether to filter event categories. Filtering applies to on-prem release builds only, unless the
     * override guid is configured.
     */
    private boolean shouldFilterEventCategories()
    {
        // Filtering applies only to on-prem release builds whose configured override does not
        // equal the guid exactly. A missing property never matches, so filtering stays on.
        return isReleaseStage() && !isOnSaaS() && !m_app.getProperty("telemetry.filter_override_guid", String.class).orElse("")
            .equals(ON_PREM_FILTER_OVERRIDE_GUID);
    }

    /**
     * Return the product version
     */
    String getProductVersion()
    {
        return ProductVersion.getBuildString();
    }

    /**
     * Determine if we're onprem and releaseStage
     */
    boolean isOnPremRelease()
    {
        // Public systems count as SaaS, so they are never on-prem release.
        return !isOnSaaS() && isReleaseStage();
    }

    /**
     * Return the name of the tableau server service that is running this app
     */
    String getServiceName()
    {
        Optional<String> serviceName = m_app.getProperty("process_type", String.class);
        // A missing process_type, an unknown type and a type without a mapping all give null.
        if (!serviceName.isPresent())
        {
            LOG.warn("{} process_type is not present in the configuration", LOG_PREFIX);
            return null;
        }
        IWorkerProcessInfo.Type processType = IWorkerProcessInfo.Type.fromString(serviceName.get());
        if (processType == null)
        {
            LOG.warn("{} No process info for {}", LOG_PREFIX, serviceName.get());
            return null;
        }
        switch (processType) {
          case VIZQLSERVER:
            return "vizqlserver";
          case VIZPORTAL:
            return "vizportal";
          case BACKGROUNDER:
            return "backgrounder";
          case DATASERVER:
            return "dataserver";
          case DATAENGINE:
            return "dataengine";
          case FLOWPROCESSOR:
            return "flowprocessor";
          case REPOSITORY:
            // The repository is reported as "pgsql", not by its type name.
            return "pgsql";
          case GATEWAY:
            return "gateway";
          case HYPER:
            return "hyper";
          case SEARCHSERVER:
            return "searchserver";
          case CACHESERVER:
            return "cacheserver";
          case FILESTORE:
            return "filestore";
          case CLUSTERCONTROLLER:
            return "clustercontroller";
          case ZOOKEEPER:
            return "zookeeper";
          case METRICS:
            return "metrics";
          default:
            // Falls through to return null.
            LOG.warn("{} No service mapping for {}", LOG_PREFIX, processType.serviceName());
        }
        return null;
    }

    /**
     * Return the public host associated to this gateway. On prem returns a hashed version of the value
     */
    String getGatewayPublicHost()
    {
        Optional<String> gateway = m_app.getProperty("gateway.public.host", String.class);
        if (!gateway.isPresent())
        {
            LOG.warn("{} gateway.public.host is not present in the configuration", LOG_PREFIX);
            return null;
        }
        // Hashing applies only to on-prem release builds; elsewhere the host is returned as
        // configured. The hashed result is null if hashing fails.
        if (isOnPremRelease())
        {
            return computeHashedValue(gateway.get());
        }
        return gateway.get();
    }

    /**
     * Return the hostname for this machine. On prem returns a hashed version of the value
     */
    String getHostName()
    {
        String hostname = null;
        try
        {
            InetAddress ip = InetAddress.getLocalHost();
            hostname = ip.getHostName();
        }
        catch (UnknownHostException e)
        {
            LOG.warn("{} Error fetching hostname", LOG_PREFIX, e);
            // A failed lookup gives null, and no hashing is attempted.
            return null;
        }
        if (isOnPremRelease())
        {
            // A new key is drawn on each call, so repeated calls give different hashed names for
            // the same host.
            hostname = computeHashedValue(hostname);
        }
        return hostname;
    }

    /**
     * Return the ClusterID if it was defined in the config, otherwise return null
     */
    String getClusterId()
    {
        String clusterId = m_app.getProperty("shareproductusagedata.cluster.id", String.class).orElse(null);
        // An empty cluster id becomes null. Pod name and pod UUID are different: an empty string
        // there is returned as is.
        if (!Strings.isNullOrEmpty(clusterId))
        {
            return clusterId;
        }
        return null;
    }

    /**
     * Return the Pod Name if it was defined in the config, otherwise return null
     */
    String getPodName()
    {
        return m_app.getProperty("pod.name", String.class).orElse(null);
    }

    /**
     * Return the Pod UUID if it was defined in the config, otherwise return null
     */
    String getPodUUID()
    {
        return m_app.getProperty("saas.pod_uuid", String.class).orElse(null);
    }

    /**
     * Returns the falcon instance name, or null if not available.
     */
    String getFalconInstance()
    {
        // Reads SFDC_SCOPE2 through a new ConfigurationManager on every call.
        return toFalconInstance(new ConfigurationManager().get(JMXPublisherVariable.SFDC_SCOPE2));
    }

    /**
     * Given the content of the SFDC_SCOPE2 configuration variable, returns the falcon instance name or null if not
     * available.  Falcon instance names consist of two letters-then-digits components joined by a dash, optionally
     * preceded by a lowercase letters-only component.
     */
    static String toFalconInstance(final String scope2)
    {
        // Only a full match is returned. Anything else, including null or empty, gives null.
        return !Strings.isNullOrEmpty(scope2) && FALCON_INSTANCE_PATTERN.matcher(scope2).matches() ? scope2 : null;
    }

    void setProductFamily(IComputedPropertiesSettings computedPropertiesSettings)
    {
        // Public is checked first, so a public system is PUBLIC even when saas.enabled is also
        // set.
        if (isPublic())
        {
            computedPropertiesSettings.setProductFamily(ProductFamily.PUBLIC);
        }
        else if (m_app.getProperty("saas.enabled", Boolean.class).orElse(false))
        {
            computedPropertiesSettings.setProductFamily(ProductFamily.ONLINE);
        }
        //If the product is a release, it is reported as server, otherwise we
        //do not fill the field at all
        else if (isReleaseStage())
        {
            // Non-release on-prem builds leave the product family unset.
            computedPropertiesSettings.setProductFamily(ProductFamily.SERVER);
        }
    }

    /**
     * Determine if the system should allow telemetry
     */
    boolean shouldAllowTelemetry()
    {
        return m_app.getProperty("shareproductusagedata.enabled", Boolean.class).orElse(false);
    }

    /**
     * Determine if the system is public
     */
    boolean isPublic()
    {
        return m_app.getProperty("public.enabled", Boolean.class).orElse(false);
    }

    /**
     * Determine if the system is running on saas (public included)
     */
    boolean isOnSaaS()
    {
        // True for public systems even when saas.enabled is false.
        return m_app.getProperty("saas.enabled", Boolean.class).orElse(false) || isPublic();
    }
}
