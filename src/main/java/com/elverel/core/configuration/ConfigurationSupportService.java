/*
 * Spring component that turns raw configuration, read through the injected IApp, into typed
 * answers about authentication, sessions, public sites, feature flags and storage limits. init
 * runs once after injection and fixes the worker name and process id that session GUID suffixes
 * use. Most other methods re-read one or two keys on each call with no caching, so a missing key
 * read through getBool or getString throws. Feature flags come from a map rebuilt on every call
 * from all "features." keys, where an absent flag reads as false. Enum-valued settings are parsed
 * from text, some strictly and some with a fallback.
 */
package com.elverel.core.configuration;

import com.elverel.core.configuration.dao.CertificateToUsernameMappingStrategy;
import com.elverel.core.util.DomainFamily;
import com.elverel.core.util.RemoteIP;
import com.elverel.domain.user.auth.RemoteIPChain;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationSupportService {

    /**
     * Config spellings "lower", "upper" and "preserve" map back to these constants through a
     * static index.
     */
    public static enum SAPHANASAMLSSOUsernameCase {
        LOWER("lower"),
        UPPER("upper"),
        PRESERVE("preserve");

        /**
         * The static block below fills this map after all constants exist. The constructor cannot
         * use the map, because it is still null while the constants are being built.
         */
        private static Map<String, SAPHANASAMLSSOUsernameCase> s_friendlyNameIndex = new HashMap<String, SAPHANASAMLSSOUsernameCase>();
        static {
            for (SAPHANASAMLSSOUsernameCase c : SAPHANASAMLSSOUsernameCase.values()) {
                s_friendlyNameIndex.put(c.getFriendlyName(), c);
            }
        }

        private final String m_friendlyName;

        SAPHANASAMLSSOUsernameCase(final String friendlyName) {
            m_friendlyName = friendlyName;
        }

        public String getFriendlyName() {
            return m_friendlyName;
        }

        /**
         * Lookup is exact and case-sensitive: "lower" works, but "LOWER" or null finds no entry
         * and throws IllegalArgumentException.
         */
        public static SAPHANASAMLSSOUsernameCase fromFriendlyValue(String value) {
            if (s_friendlyNameIndex.containsKey(value)) {
                return s_friendlyNameIndex.get(value);
            }

            throw new IllegalArgumentException("Invalid SAP HANA SSO Username case: " + value);
        }
    }

    /**
     * Produced from config text by getSAPHANASSOUsernameFormat, which accepts only three exact
     * spellings.
     */
    public static enum SAPHANASAMLSSOUsernameFormat {
        USERNAME,
        DOMAIN_AND_USERNAME,
        EMAIL
    }

    final Logger m_logger = Logger.getLogger(this.getClass());

    /**
     * Prefix that getFeatureFlags strips from property names. The content discovery checks instead
     * prepend it by hand to build full keys.
     */
    public static final String FEATURES_PREFIX = "features.";

    /**
     * Flag names without the prefix. The two content discovery names are joined to "features." and
     * read with getBool, not looked up in the flag map.
     */
    private static final String CONTENT_DISCOVERY_PHASE_1_FLAG = "ContentDiscoveryPhase1";
    private static final String CONTENT_DISCOVERY_PHASE_2_FLAG = "ContentDiscoveryPhase2";

    private static final String PUBLIC_BROWSER_LOGIN_FLAG = "PublicInBrowserLogin";

    public static final String WORKBOOK_VERSIONING_FLAG = "WorkbookVersioning";
    public static final String ONPREM_SITESAML_FLAG = "OnPremSiteSAML";  
    public static final String WORKBOOK_VERSIONING_VIEW_DOWNLOAD_DELETE_FLAG = "WorkbookVersionHistoryViewDownloadDelete";
    public static final String WORKBOOK_VERSIONING_CONTENT_VERSION_LIMIT_FLAG = "WorkbookVersionHistoryContentVersionLimit";
    public static final String DATASOURCE_VERSIONING_FLAG = "DatasourceVersioning";
    public static final String DATASOURCE_PERMISSIONS_SUMMARY_FLAG = "DatasourcePermissionsSummary";
    public static final String OAUTH_WDC_SERVER_REFRESH_FLAG = "OAuthWDCServerRefresh";
    /**
     * Unlike the other flag constants, this is a full property key read straight through getBool.
     * It does not start with "features.", so it never appears in getFeatureFlags output.
     */
    private static final String SWITCH_UNRELATED_SITES_FLAG = "vizportal.features.SwitchUnrelatedSites";

    /**
     * Both are set once by init and only read afterwards.
     */
    private String m_workerName;
    private String m_procid;
    
    @Autowired(required = false)
    IApp m_app;

    @Autowired
    RemoteIP m_remoteIP;

    @Autowired
    TimeZoneSupportService m_timeZoneSupportService;

    private static final String SSL_CLIENT_CERTIFICATE_LOGIN_MAPPING_STRATEGY = "ssl.client_certificate_login.mapping_strategy";

    /**
     * Runs once after injection. A non-empty worker.customname wins. Otherwise worker_id picks the
     * host key, so worker_id 2 reads worker2.host.
     */
    @PostConstruct
    protected void init() {
        m_workerName = m_app.getString("worker.customname");
        if (m_workerName == null || m_workerName.isEmpty()) {
            int workerId = m_app.getInt("worker_id");
            m_workerName = m_app.getString("worker"+workerId+".host");
        }
        // procid comes from the JVM system properties and defaults to "0" when it is absent.
        m_procid = System.getProperty("procid", "0");
    }

    public String getWorkerName() {
        return m_workerName;
    }

    public String getProcId() {
        return m_procid;
    }

    /**
     * Example: worker_id "1" and procid "3" give "-1:3", so getSessionGuid("abc") returns
     * "abc-1:3". worker_id is read here as text, not through getInt.
     */
    public String getSessionGuidSuffix() {
        return String.format("-%s:%s", m_app.getString("worker_id"), getProcId());
    }

    /**
     * Appends the worker and process suffix to the given session ID.
     * @return session guid.
     */
    public String getSessionGuid(final String sessionID) {
        return sessionID + getSessionGuidSuffix();
    }

    public boolean isTrustedTicketUnrestricted() {
        return m_app.getBool("wgserver.unrestricted_ticket");
    }

    public boolean getCookieSecureValue() {
        // The cookie is secure only when ssl.redirect and ssl.enabled are both true. If either is
        // false, the result is false and the second key may go unread.
        if (!m_app.getBool("ssl.redirect") || !m_app.getBool("ssl.enabled")) {
            return false;
        }
        return true;
    }

    public String getSessionCookieDomainValue() {
        return m_app.getString("vizportal.session_cookie_domain");
    }

    /**
     * Returns the default domain name for the Tableau Server. Both LOCAL (a.k.a Server) and
     * EXTERNAL (a.k.a AzureAD) domain families have single domains with hard coded names (wgserver.domain.default is
     * not used for them).
     *
     * @return  the server default domain, in the above cases the name is hard coded.
     */
    public String getDefaultDomainName() {
        // Both LOCAL (a.k.a Server a.k.a Tableau) and EXTERNAL (a.k.a AzureAD) domain families have
        // single domains per family and cannot be configured, so hard code their display names.
        if (DomainFamily.LOCAL.equals(getDomainFamily())) {
            return DomainFamily.LOCAL.getDisplayName();
        } else if (DomainFamily.EXTERNAL.equals(getDomainFamily())) {
            return DomainFamily.EXTERNAL.getDisplayName();
        }
        // Only domain families other than LOCAL and EXTERNAL reach the configurable default name.
        return m_app.getString("wgserver.domain.default");
    }

    /**
     * isLocalAuth, isActiveDirectoryAuth and isExternalAuth compare the same parsed family, so at
     * most one of them is true for a given setting.
     */
    public boolean isLocalAuth() {
        return DomainFamily.LOCAL.equals(getDomainFamily());
    }

    public boolean isActiveDirectoryAuth() {
        return DomainFamily.ACTIVEDIRECTORY.equals(getDomainFamily());
    }

    public boolean isExternalAuth() {
        return DomainFamily.EXTERNAL.equals(getDomainFamily());
    }

    /**
     * Re-reads and re-parses wgserver.authenticate on every call. getDefaultDomainName may
     * therefore parse it twice.
     */
    public DomainFamily getDomainFamily() {
        return DomainFamily.fromString(m_app.getString("wgserver.authenticate"));
    }
    
    public boolean isClientCertificateLogonEnabled() {
        return m_app.getBool("ssl.client_certificate_login.required");
    }

    public boolean isClientCertificateFallbackToPasswordEnabled() {
        return m_app.getBool("ssl.client_certificate_login.fallback_to_password");
    }

    public CertificateToUsernameMappingStrategy getCertificateToUsernameMappingStrategy(){
        String value = m_app.getString(SSL_CLIENT_CERTIFICATE_LOGIN_MAPPING_STRATEGY);
        // Matching is case-insensitive, so "UPN" gives Upn. Any other value, including null, falls
        // through to the exception that names the key.
        if ("Ldap".equalsIgnoreCase(value)){
            return CertificateToUsernameMappingStrategy.Ldap;
        }
        if ("Upn".equalsIgnoreCase(value)){
            return CertificateToUsernameMappingStrategy.Upn;
        }
        if ("Cn".equalsIgnoreCase(value)){
            return CertificateToUsernameMappingStrategy.Cn;
        }
        throw new RuntimeException(String.format("Unknown value %s for %s.", value, SSL_CLIENT_CERTIFICATE_LOGIN_MAPPING_STRATEGY));
    }

    public boolean isDataSyncEnabled() {
        return m_app.getBool("features.DataSync");
    }

    public boolean isDefaultViewThumbnailEnabled() {
        return m_app.getBool("wgserver.default_view_thumb.enabled");
    }

    public boolean isSSPILogonEnabled() {
        return m_app.getBool("wgserver.sspi.ntlm");
    }

    public boolean isKerberosLogonEnabled() {
        return m_app.getBool("wgserver.kerberos.enabled");
    }

    public boolean isSAMLEnabled() {
        // Case-insensitive, so "SAML" also counts. isOpenIDConnectEnabled, by contrast, matches
        // "openid" exactly.
        return "saml".equalsIgnoreCase(m_app.getString("wgserver.authentication.login"));
    }

    public boolean isSiteSAMLEnabled() {
        // Site SAML needs the LOCAL domain family as well as the flag. Under any other family it
        // stays off whatever the flag says.
        if (DomainFamily.LOCAL.equals(getDomainFamily()) && m_app.getBool("wgserver.site_saml.enabled")) {
            return true;
        }
        return false;
    }

    public boolean isOnPremSiteSAMLEnabled() {
        // Goes through the feature map with a false default, so a missing features.OnPremSiteSAML
        // key does not throw, unlike a direct getBool read.
        return getFeatureFlags().getOrDefault(ConfigurationSupportService.ONPREM_SITESAML_FLAG, false);
    }

    public boolean isSAMLImpersonationEnabled() {
        return m_app.getBool("wgserver.sap_hana_sso.enabled");
    }

    public boolean useEmailForLogin() {
        return m_app.getBool("wgserver.login.email");
    }

    public boolean isOpenIDConnectEnabled() {
        // Needs login mode "openid" (exact, case-sensitive) and features.OpenID. features.OpenID
        // is read only when the mode matches, and getBool throws if the key is missing at that
        // point.
        if ("openid".equals(m_app.getString("wgserver.authentication.login"))) {
            if (m_app.getBool("features.OpenID")) {
                return true;
            }
        }
        return false;
    }

    public boolean isUsernamePasswordLoginRestrictedToServerAdmin() {
        return m_app.getBool("wgserver.authentication.restricted");
    }

    /**
     * Check if site supports OAuth login
     */
    public boolean isOAuthLoginEnabled() {
        return m_app.getBool("vizportal.oauth_login.enabled");
    }

    /**
     * Check if site supports in-browser login for public sites
     */
    public boolean isPublicInBrowserAuthEnabled() {
        // The feature flag is checked first and short-circuits, so public.in_browser_auth.enabled
        // is read only when the flag is on.
        if (getFeatureFlags().getOrDefault(PUBLIC_BROWSER_LOGIN_FLAG, false) &&
            m_app.getBool("public.in_browser_auth.enabled")) {
            return true;
        }
        return false;
    }

    public boolean isPublic() {
        return m_app.getBool("public.enabled");
    }

    /**
     * True if users get to decide how to view content.
     */
    public boolean isViewOptionsEnabled() {
        // Mirrors isPublic exactly; no separate key exists for view options.
        return isPublic();
    }

    /**
     * Returns whether the author's profile in Public pages can be visited.
     */
    public boolean isAuthorProfileEnabled() {
        return m_app.getBool("public.author_profile.enabled");
    }

    public boolean isStatefulSharingEnabled() {
        // Requires public mode. statefulurl.enabled is read only once isPublic is true.
        if (isPublic() && m_app.getBool("statefulurl.enabled")) {
            return true;
        }
        return false;
    }

    /**
     * "False" if all workers have dataserver turned off
     */
    public boolean isDataserverEnabled() {
        // Probes worker0, worker1 and so on until a workerN.dataserver.procs key is missing.
        // Example: worker0 "0" and worker1 "2" gives true at i=1; worker0 "0" with no worker1
        // gives false. Properties is read directly, so a missing key ends the loop instead of
        // throwing.
        int i = 0;
        while (true) {
            String procs = m_app.getProperties().getProperty(String.format("worker%d.dataserver.procs", i));
            if (procs == null) {
                return false;
            } else if (Integer.parseInt(procs) > 0) {
                return true;
            }
            i++;
        }
    }

    public boolean isDisplayViewCountEnabled() {
        // View counts require public mode; public.viewcount.enabled is read only after isPublic
        // succeeds.
        if (isPublic() && m_app.getBool("public.viewcount.enabled")) {
            return true;
        }
        return false;
    }

    public boolean isEmailUniquenessEnforced() {
        return m_app.getBool("wgserver.email.unique");
    }

    public long getSiteIEPGQueryTimeoutInMills() {
        // Converts minutes to milliseconds: 5 becomes 5*60*1000 = 300000. The Long result makes
        // the multiplication run in long arithmetic.
        return m_app.getLong("wgserver.siteimportexport.postgres.timeout.minutes") * 60 * 1000;
    }

    public int getDefaultStorageLimitForPublic() {
        int storageLimit = m_app.getInt("public.quota.storage.mb");
        // A negative setting selects the built-in default, so -1 gives 50. Zero and positive
        // values are kept as they are.
        return storageLimit >= 0 ? storageLimit : 50;
    }

    public int getDefaultRowLimitForPublic() {
        int rowLimit = m_app.getInt("public.quota.row_limit");
        // Same rule as the storage limit: -1 gives 1000000 rows, while 0 is kept as 0.
        return rowLimit >= 0 ? rowLimit : 1000000;
    }

    public TimeZone getGUITimeZone() {
        return m_timeZoneSupportService.getGUITimeZone();
    }

    /**
     * Synchronized on this service, so calls made through this bean reach the time zone setter one
     * at a time.
     */
    public synchronized void setGUITimeZoneToUTC() {
        m_timeZoneSupportService.setGUITimeZoneToUTC();
    }

    /**
     * Get the switches from the config.
     *
     * Remove the 'features.' prefix from all.
     *
     * @return a map of flag name to its on/off value.
     */
    public Map<String, Boolean> getFeatureFlags() {
        // Builds a fresh map on every call by scanning all property names, so each method backed
        // by it pays for a full scan. Example: features.DataSync=true becomes the entry DataSync
        // mapped to getBool of that key.
        HashMap<String, Boolean> featureFlags = new HashMap<>();
        for(final String propertyName : m_app.getProperties().stringPropertyNames()) {
            if(propertyName.startsWith(FEATURES_PREFIX)){
                featureFlags.put(propertyName.substring(FEATURES_PREFIX.length()), m_app.getBool(propertyName));
            }
        }
        return featureFlags;
    }

    /**
     * Check if site supports Custom Google OAuth
     */
    public boolean isCustomGoogleOAuthEnabled() {
        String id = m_app.getString("oauth.google.client_id");
        String secret = m_app.getString("oauth.google.client_secret");
        String uri = m_app.getString("oauth.google.redirect_uri");

        // All three keys must exist, or getString throws, and all three must be non-empty; one
        // empty value disables custom OAuth.
        if (StringUtils.isNotEmpty(id) && StringUtils.isNotEmpty(secret) && StringUtils.isNotEmpty(uri)) {
            return true;
        }
        return false;
    }

    /**
     * Check if site supports Salesforce OAuth
     */
    public boolean isCustomSalesforceOAuthEnabled() {

        String id = m_app.getString("oauth.salesforce.client_id");
        String secret = m_app.getString("oauth.salesforce.client_secret");
        String uri = m_app.getString("oauth.salesforce.redirect_uri");

        // Same all-three-non-empty rule as the Google check, applied to the salesforce keys.
        if (StringUtils.isNotEmpty(id) && StringUtils.isNotEmpty(secret) && StringUtils.isNotEmpty(uri)) {
            return true;
        }
        return false;
    }

    /**
     * Checks if the user ip address chain is contained in the whitelisted addresses. If it is, returns true, otherwise returns false.
     */
    public boolean checkIPAddressInWhitelist(RemoteIPChain remoteIPChain) {
        if (!m_app.getBool("wgserver.admin_whitelist.enabled")) {
            // Precondition: callers must check wgserver.admin_whitelist.enabled first. Calling
            // while it is off throws instead of returning false.
            throw new IllegalArgumentException("Unexpected invocation of checkIPAddressInWhitelist, enable wgserver.admin_whitelist.enabled before calling checkIPAddressInWhitelist");
        }

        String allowedIpAddresses = m_app.getString("wgserver.admin_whitelist.allowed_addresses");
        // Matching the chain against the allowed address string is left to RemoteIP.
        return m_remoteIP.isRemoteIPChainInWhitelist(remoteIPChain, allowedIpAddresses);
    }

    /**
     * Check if site allow users to change ownership
     */
    public ChangeOwnerSetting getChangeOwnerSetting() {
        String changeOwnerSetting = m_app.getString("wgserver.change_owner.enabled");
        // Case-insensitive. "adminonly" gives AdminsOnly and "true" gives AdminsAndOwners;
        // anything else, including "false" or null, falls through to NotEnabled.
        if("adminonly".equalsIgnoreCase(changeOwnerSetting)) {
            return ChangeOwnerSetting.AdminsOnly;
        }
        else if ("true".equalsIgnoreCase(changeOwnerSetting)) {
            return ChangeOwnerSetting.AdminsAndOwners;
        }
        return ChangeOwnerSetting.NotEnabled;
    }

    /**
     * Check if users can change their passwords
     */
    public boolean isUserCanChangePasswordEnabled() {
        return m_app.getBool("wgserver.allow_users_to_change_password");
    }

    public boolean isSaas() {
        return m_app.getBool("saas.enabled");
    }

    public boolean isFileStoreEnabled() {
        // The file store counts as enabled only under HA2, and ha2.filestore.enabled is read only
        // when ha2.enabled is true.
        if (this.isHa2Enabled()
                && m_app.getBool("ha2.filestore.enabled")) {
            return true;
        }
        return false;
    }

    /**
     * Return if HA2 is enabled.
     */
    public boolean isHa2Enabled() {
        return m_app.getBool("ha2.enabled");
    }

    public boolean isIpStickyEnabled() {
        return m_app.getBool("session.ipsticky");
    }

    public boolean isSAMLLogoutEnabled() {
        return m_app.getBool("wgserver.saml.logout.enabled");
    }

    public String getSAMLLogoutRedirectURL() {
        return m_app.getString("wgserver.saml.logout.redirect_url");
    }
    
    public boolean isSiteLookupExternal() {
        String value = m_app.getString("wgserver.sitelookup");
        // Only "external", in any letter case, selects external lookup; any other value, including
        // null, gives false.
        return "external".equalsIgnoreCase(value);
    }

    public boolean isWorkbookVersioningEnabled() {
        // The four versioning checks read the feature map, so an absent flag means false rather
        // than an exception.
        return getFeatureFlags().getOrDefault(WORKBOOK_VERSIONING_FLAG, false);
    }

    public boolean isWorkbookVersioningViewDownloadDeleteEnabled() {
        return getFeatureFlags().getOrDefault(WORKBOOK_VERSIONING_VIEW_DOWNLOAD_DELETE_FLAG, false);
    }

    public boolean isDatasourceVersioningEnabled() {
        return getFeatureFlags().getOrDefault(DATASOURCE_VERSIONING_FLAG, false);
    }

    public boolean isWorkbookVersionHistoryContentVersionLimitEnabled() {
        return getFeatureFlags().getOrDefault(WORKBOOK_VERSIONING_CONTENT_VERSION_LIMIT_FLAG, false);
    }

    public boolean isWebDataConnectorEnabled() {
        return m_app.getBool("webdataconnector.enabled");
    }

    public boolean isWebDataConnectorRefreshEnabled() {
        return m_app.getBool("webdataconnector.refresh.enabled");
    }

    public boolean isDatasourcePermissionsSummaryEnabled() {
        return getFeatureFlags().getOrDefault(DATASOURCE_PERMISSIONS_SUMMARY_FLAG, false);
    }

    public boolean isSwitchUnrelatedSitesEnabled() {
        return m_app.getBool(SWITCH_UNRELATED_SITES_FLAG);
    }

    public boolean isContentDiscoveryPhase1Enabled() {
        return m_app.getBool("features." + ConfigurationSupportService.CONTENT_DISCOVERY_PHASE_1_FLAG);
    }

    public boolean isContentDiscoveryPhase2Enabled() {
        // Phase 2 depends on phase 1. With phase 1 off the result is false and the phase 2 key is
        // never read. Each key read must exist.
        if (isContentDiscoveryPhase1Enabled() && m_app.getBool("features." + ConfigurationSupportService.CONTENT_DISCOVERY_PHASE_2_FLAG)) {
            return true;
        }
        return false;
    }

    public SAPHANASAMLSSOUsernameFormat getSAPHANASSOUsernameFormat() {
        String format = m_app.getString("wgserver.sap_hana_sso.username.format");
        // Matching is exact and case-sensitive, so "Email" or "EMAIL" throws
        // IllegalArgumentException.
        switch(format) {
            case "username":
                return SAPHANASAMLSSOUsernameFormat.USERNAME;
            case "domain_and_username":
                return SAPHANASAMLSSOUsernameFormat.DOMAIN_AND_USERNAME;
            case "email":
                return SAPHANASAMLSSOUsernameFormat.EMAIL;
            default:
                throw new IllegalArgumentException("Invalid SAP HANA SSO Username format: " + format);
        }
    }

    public SAPHANASAMLSSOUsernameCase getSAPHANASSOUsernameCase() {
        String casing = m_app.getString("wgserver.sap_hana_sso.username.case");
        // Delegates to the friendly-name index, so it shares that index's exact-match rule.
        return SAPHANASAMLSSOUsernameCase.fromFriendlyValue(casing);
    }

    public String getSAPHANASSOCertificateFilename() {
        return m_app.getString("wgserver.sap_hana_sso.saml.cert.file.name");
    }

    public String getSAPHANASSOKeyFilename() {
        return m_app.getString("wgserver.sap_hana_sso.saml.key.file.name");
    }

    /**
     * Get OpenID connection timeout in milliseconds.
     *
     * @return A non-negative integer specifies the timeout value in milliseconds. 0 is default which means no timeout.
     */
    public int openIDConnectionTimeout() {
        // Convert in to ms
        return m_app.getInt("vizportal.openid.connection_timout") * 1000;
    }

    /**
     * Get OpenID read connection in milliseconds.
     *
     * @return A non-negative integer specifies the read timeout value in milliseconds.  0 is default which means no timeout.
     */
    public int openIDReadTimeout() {
        // Convert in to ms
        return m_app.getInt("vizportal.openid.read_timeout") * 1000;
    }

    /**
     * Get openID connection flag for bypassing domain look up.
     *
     * @return A boolean value of ignore the domain name.
     */
    public boolean ignoreOpenIDEmailDomain() {
        return m_app.getBool("vizportal.openid.ignore_domain");
    }

    /**
     * Decide whether refresh extracts need server approval to start.
     *
     * @return true if the approval is needed.
     */
    public boolean isOAuthWDCServerRefreshEnabled() {
        // Backed by the feature map, so a missing flag reads as false.
        return getFeatureFlags().getOrDefault(OAUTH_WDC_SERVER_REFRESH_FLAG, false);
    }

    /**
     * Check if wgserver is enabled
     */
    public boolean isWgEnabled() {
        return m_app.getBool("wgserver.enabled");
    }

    public RevisionFilestoreConfig.Type getRevisionFileStoreType() {
        String configuredType = m_app.getString("revisionfilestore.type");
        // The configured text is logged before matching, so the log shows the value even when no
        // type matches.
        m_logger.info(String.format("Configured value for %s is %s.", "revisionfilestore.type", configuredType));
        // Compares case-insensitively against each type's friendly name and returns the first
        // match. An unknown or null value yields null, which the caller has to handle.
        for (RevisionFilestoreConfig.Type type: RevisionFilestoreConfig.Type.values()) {
            if (type.getFriendlyName().equalsIgnoreCase(configuredType)) {
                return type;
            }
        }
        // No type matches the configured value
        return null;
    }
}
