/*
 * Builds browser links to site items such as collections, data sources, lenses, flows, metrics,
 * users, projects, published connections, workbooks and views. Most builders put the route into a
 * URL fragment after "/#", using getSiteUrlPrefix to add "/site/<namespace>" when a namespace is
 * given. View builders instead put "/t/<namespace>" and the item segments into the URL path,
 * through getUriBuilderWithSitePrefix. addQueryParamsToBaseUrl can then insert ":"-prefixed query
 * parameters inside a fragment link. Every method is static and no state is shared, so calls can
 * come in any order.
 */
package com.elverel.core.util;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.util.UriComponentsBuilder;

public class UrlHelper {
    public UrlHelper() {
        super();
    }

    public static String getCollectionUrl(String baseURL, String siteNamespace, String collectionLUID) {
        String sitePrefix = getSiteUrlPrefix(siteNamespace);
        String collectionUrl = UriComponentsBuilder.fromUriString(baseURL)
                .path("/")
                .fragment(
                        "{sitePrefix}/collections/{collectionLUID}")
                .buildAndExpand(
                        ImmutableMap.of("sitePrefix", sitePrefix, "collectionLUID", collectionLUID))
                .toUriString();
        return collectionUrl;        
    }
    
    public static String getDatasourceUrl(String vizportalUrlPrefix, 
    		String siteNamespace, Integer dataConnectionId) {
        String sitePrefix = getSiteUrlPrefix(siteNamespace);
        String datasourceUrl = vizportalUrlPrefix +
          UriComponentsBuilder.newInstance().path("/")
                  .fragment("{sitePrefix}/datasources/{dataConnectionId}/dataConnection")
                  .buildAndExpand(
                          ImmutableMap.of("sitePrefix", sitePrefix, "dataConnectionId", dataConnectionId))
                  .toUriString();

        return datasourceUrl;
    }

    public static String getLensUrl(String vizportalUrlPrefix,
            String siteNamespace, Integer lensId) {
        String sitePrefix = getSiteUrlPrefix(siteNamespace);
        String lensUrl = vizportalUrlPrefix 
        		+ UriComponentsBuilder.newInstance()
                		.path("/")
                        .fragment("{sitePrefix}/lenses/{lensId}")
                        .buildAndExpand(
                                ImmutableMap.of("sitePrefix", sitePrefix,
                                        "lensId", lensId)).toUriString();

        return lensUrl;
    }

    /**
     * This has the same shape as getLensUrl, with a "flows" route segment.
     */
    public static String getFlowUrl(String vizportalUrlPrefix,
            String siteNamespace, Integer flowId) {
        String sitePrefix = getSiteUrlPrefix(siteNamespace);
        String flowUrl = vizportalUrlPrefix 
        		+ UriComponentsBuilder.newInstance()
                		.path("/")
                        .fragment("{sitePrefix}/flows/{flowId}")
                        .buildAndExpand(
                                ImmutableMap.of("sitePrefix", sitePrefix,
                                        "flowId", flowId)).toUriString();

        return flowUrl;
    }

    /**
     * This has the same shape as getLensUrl, with a "metrics" route segment.
     */
    public static String getMetricUrl(String vizportalUrlPrefix,
            String siteNamespace, Integer metricId) {
        String sitePrefix = getSiteUrlPrefix(siteNamespace);
        String metricUrl = vizportalUrlPrefix
                + UriComponentsBuilder.newInstance()
                        .path("/")
                        .fragment("{sitePrefix}/metrics/{metricId}")
                        .buildAndExpand(
                                ImmutableMap.of("sitePrefix", sitePrefix,
                                        "metricId", metricId)).toUriString();

        return metricUrl;
    }

    /**
     * Backslashes in the qualified name become slashes, so "DOMAIN\bob" yields the fragment
     * "/user/DOMAIN/bob". A null name throws NullPointerException before the map is built.
     */
    public static String getUserUrl(String vizportalUrlPrefix,
            String siteNamespace, String userFullyQualifiedName) {
        String sitePrefix = getSiteUrlPrefix(siteNamespace);
        String userUrl = vizportalUrlPrefix
                + UriComponentsBuilder
                        .newInstance()
                        .path("/")
                        .fragment("{sitePrefix}/user/{fullyQualifiedName}")
                        .buildAndExpand(
                                ImmutableMap.of("sitePrefix", sitePrefix,
                                        "fullyQualifiedName",
                                        userFullyQualifiedName.replace('\\',
                                                '/'))).toUriString();

        return userUrl;
    }

    /**
     * This is the user link from getUserUrl with "/settings" appended inside the fragment.
     */
    public static String getUserSettingUrl(String vizportalUrlPrefix,
            String siteNamespace, String userFullyQualifiedName) {
        String sitePrefix = getSiteUrlPrefix(siteNamespace);
        String userSettingUrl = vizportalUrlPrefix
                + UriComponentsBuilder
                        .newInstance()
                        .path("/")
                        .fragment("{sitePrefix}/user/{fullyQualifiedName}/settings")
                        .buildAndExpand(
                                ImmutableMap.of("sitePrefix", sitePrefix,
                                        "fullyQualifiedName",
                                        userFullyQualifiedName.replace('\\',
                                                '/'))).toUriString();

        return userSettingUrl;
    }

    /**
     * This is the user link from getUserUrl with "/subscriptions" appended inside the fragment.
     */
    public static String getUserSubscriptionUrl(String vizportalUrlPrefix,
            String siteNamespace, String userFullyQualifiedName) {
        String sitePrefix = getSiteUrlPrefix(siteNamespace);
        String userSubscriptionUrl = vizportalUrlPrefix
                + UriComponentsBuilder
                        .newInstance()
                        .path("/")
                        .fragment(
                                "{sitePrefix}/user/{fullyQualifiedName}/subscriptions")
                        .buildAndExpand(
                                ImmutableMap.of("sitePrefix", sitePrefix,
                                        "fullyQualifiedName",
                                        userFullyQualifiedName.replace('\\',
                                                '/'))).toUriString();

        return userSubscriptionUrl;
    }

    /**
     * This has the same shape as getLensUrl, with a "projects" route segment.
     */
    public static String getProjectUrl(String vizportalUrlPrefix,
            String siteNamespace, Integer projectId) {
        String sitePrefix = getSiteUrlPrefix(siteNamespace);
        String projectUrl = vizportalUrlPrefix 
        		+ UriComponentsBuilder
        				.newInstance()
        				.path("/")
        				.fragment("{sitePrefix}/projects/{projectId}")
        				.buildAndExpand(
        		                ImmutableMap.of("sitePrefix", sitePrefix,
        		                		"projectId", projectId)).toUriString();
        return projectUrl;
    }

    public static String getPublishedConnectionUrl(String baseUrl, String siteNamespace, int publishedConnectionId) {
        String sitePrefix = getSiteUrlPrefix(siteNamespace);
        return UriComponentsBuilder.fromUriString(baseUrl)
                .path("/")
                .fragment("{sitePrefix}/publishedConnections/{id}")
                .buildAndExpand(
                        ImmutableMap.of("sitePrefix", sitePrefix, "id", publishedConnectionId))
                .toUriString();
    }
    
    /**
     * The "?published-connection=" text sits inside the path template, so it travels as part of
     * the path string and not as a separate query component. A null baseUrl throws at isEmpty.
     */
    public static String getPublishedConnectionEditorUrl(String baseUrl, String publishedConnectionLuid) {
        String urlPrefix = baseUrl.isEmpty() ? "" : baseUrl;
        return urlPrefix +
                UriComponentsBuilder.newInstance()
                        .path("/published-connection-editor/?published-connection={luid}")
                        .buildAndExpand(ImmutableMap.of("luid", publishedConnectionLuid))
                        .toUriString();
    }
    
    /*
     * Builds a URL for uniquely identifying a sheet by its repository url.
     */
    public static String getViewUrl(String vizportalUrlPrefix, String siteNamespace, String sheetId, String repositoryUrl) {
    	if (!StringUtils.isBlank(sheetId) && !StringUtils.isBlank(repositoryUrl)) {
	    	UriComponentsBuilder builder = getUriBuilderWithSitePrefix(vizportalUrlPrefix, siteNamespace);
	    	builder.pathSegment("views", repositoryUrl.replaceAll("\\s", ""), sheetId.replaceAll("\\s", ""));
	    	return builder.toUriString();
    	}
    	return "";
    }

    /*
     * Builds a URL for uniquely identifying a customized view by a combination of the workbook url and customized view name.
     */
    public static String getCustomizedViewUrl(String vizportalUrlPrefix, String siteNamespace, 
    		String sheetId, String repositoryUrl, String cvOwnerUserName, String cvUrlId) {
    	// This method has no blank check, so a null sheet id, repository URL or view URL id throws
    	// NullPointerException from replaceAll. The owner name keeps its whitespace, while the
    	// other values are stripped. A typical result is ".../views/Sales/Q1/bob/MyView".
    	UriComponentsBuilder builder = getUriBuilderWithSitePrefix(vizportalUrlPrefix, siteNamespace);
    	builder.pathSegment("views", repositoryUrl.replaceAll("\\s", ""), sheetId.replaceAll("\\s", ""))
    		.pathSegment(cvOwnerUserName)
    		.pathSegment(cvUrlId.replaceAll("\\s", ""));
    	return builder.toUriString();
    }

    /*
     * Builds a URL for uniquely identifying a customized view by a combination of the workbook url and customized view luid.
     */
    public static String getCustomizedViewUrlWithLuid(String vizportalUrlPrefix, String siteNamespace,
    	                                              String sheetId, String repositoryUrl, String cvLuid, String cvUrlId) {
    	// This matches getCustomizedViewUrl, except that the view LUID takes the owner's place and
    	// is added without stripping whitespace.
    	UriComponentsBuilder builder = getUriBuilderWithSitePrefix(vizportalUrlPrefix, siteNamespace);
        builder.pathSegment("views", repositoryUrl.replaceAll("\\s", ""), sheetId.replaceAll("\\s", ""))
    		.pathSegment(cvLuid)
    		.pathSegment(cvUrlId.replaceAll("\\s", ""));
        return builder.toUriString();
    }

    
    /*
     * Builds a URL with site prefix component: "/t/<siteNamespace>" is appended
     * to the given prefix (or to "/" when the prefix is blank) if a site namespace is given.
     */
    private static UriComponentsBuilder getUriBuilderWithSitePrefix(String vizportalUrlPrefix, String siteNamespace) {
    	// StringUtils.isBlank treats null and whitespace-only text as absent. A namespace of "  "
    	// therefore adds no "/t/" segments here, whereas getSiteUrlPrefix, which checks only null
    	// or empty, would add "/site/  ".
    	UriComponentsBuilder builder = null; 
    	if (StringUtils.isBlank(vizportalUrlPrefix)) {
			// With no prefix the URL is relative, for example "/t/acme/views/Sales/Q1".
			builder = UriComponentsBuilder.newInstance().path("/");
    	}
    	else {
    		builder = UriComponentsBuilder.fromUriString(vizportalUrlPrefix);
    	}
    	
    	if (!StringUtils.isBlank(siteNamespace)) {
    		builder.pathSegment("t", siteNamespace);
    	}

    	return builder;
		}
    
    /**
     * Each constant holds the final route segment that getWorkbookUrl puts after the workbook id.
     */
    public enum WorkbookTab {
        Views("views"),
        DataSources("datasources"),
        ExtractRefreshes("extractRefreshes"),
        ConnectedMetrics("connectedMetrics"),
        Subscriptions("subscriptions");
        
        private final String m_urlFragment;
        WorkbookTab(String urlFragment) {
            m_urlFragment = urlFragment;            
        }
        
        /**
         * Gets a tab's Url fragment.
         */
        String getUrlFragment() {
            return m_urlFragment;
        }
    }    
    
    public static String getWorkbookUrl(String vizportalUrlPrefix, String siteNamespace, int workbookId, WorkbookTab workbookTab) {
        String sitePrefix = getSiteUrlPrefix(siteNamespace);
        String workbookUrl = vizportalUrlPrefix +
          UriComponentsBuilder.newInstance().path("/")
                  .fragment("{sitePrefix}/workbooks/{workbookId}/{workbookTab}")
                  .buildAndExpand(
                          ImmutableMap.of("sitePrefix", sitePrefix, "workbookId", workbookId, "workbookTab", workbookTab.getUrlFragment()))
                  .toUriString();

        return workbookUrl;
    }
    
    public static String getWorkbookUrl(String vizportalUrlPrefix, String siteNamespace, int workbookId) {
        // A zero or negative id returns "" and builds no link. Otherwise the link opens the
        // DataSources tab.
        if (workbookId <= 0) {
            return "";
        }
        return UrlHelper.getWorkbookUrl(vizportalUrlPrefix, siteNamespace, workbookId, WorkbookTab.DataSources);
    }

    public static String getWorkbookViewsUrl(String vizportalUrlPrefix, String siteNamespace, int workbookId) {
        // A zero or negative id returns ""; otherwise the link opens the Views tab.
        if (workbookId <= 0) {
            return "";
        }
        return UrlHelper.getWorkbookUrl(vizportalUrlPrefix, siteNamespace, workbookId, WorkbookTab.Views);
    }
    
    /**
     * Add a list of additional query parameters to a URL and return the resulting
     * full URL.  The base URL is assumed to have a fragment (i.e., initial portion
     * starting with '#' character), and the additional query parameters get inserted
     * into the fragment before the end of the fragment.  Additionally, the parameters
     * are prefixed with ':' character.
     * @param baseUrl the base URL to add following query parameters to
     * @param additionalQueryParams the additional query parameters to insert
     * @return the full URL resulting from applying the additional query parameters to the base URL,
     *  or the original baseUrl itself if there are no additional query parameters.
     */
    public static String addQueryParamsToBaseUrl(String baseUrl, Map<String, String> additionalQueryParams) {
        // A null URL, a null map or an empty map returns baseUrl unchanged.
        if (baseUrl == null || additionalQueryParams == null || additionalQueryParams.isEmpty()) {
              return baseUrl;
        }
        String urlPathAndQuery = baseUrl;
        String urlFragment = "";
        String newFragmentWithQueryString = "";
        String[] urlParts = baseUrl.split("#");
        urlPathAndQuery = urlParts[0];
        if (urlParts.length > 1)
              urlFragment = urlParts[1];
        UriComponentsBuilder fragmentBuilder = UriComponentsBuilder.fromUriString(urlFragment);
        for(String key : additionalQueryParams.keySet()) {
              fragmentBuilder.queryParam(":" + key, additionalQueryParams.get(key));
        }
        newFragmentWithQueryString = fragmentBuilder.toUriString();
        if (urlFragment.length() > 0)
              newFragmentWithQueryString = "#" + newFragmentWithQueryString;

        return urlPathAndQuery + newFragmentWithQueryString;
    }

    

    public static String getSiteUrl(String vizportalUrlPrefix,
            String siteNamespace) {
        String sitePrefix = getSiteUrlPrefix(siteNamespace);
        return vizportalUrlPrefix + "/#" + sitePrefix;
    }

    /**
     * Null or empty returns "", which leaves the fragment routes with no site part. Otherwise the
     * namespace is appended as given, with no trimming.
     */
    static String getSiteUrlPrefix(String siteNamespace) {
        return Strings.isNullOrEmpty(siteNamespace) ? "" : "/site/"
                + siteNamespace;
    }   

}
