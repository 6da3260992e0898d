/*
 * Builds redirect paths that carry a siteUrlName query parameter, taking the name either directly
 * or from a route ID matched against a pattern.
 */
package com.elverel.core.controller;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RedirectUrlUtils {

  public static String appendSiteUrlNameFromRouteID(String requestPath, String routeId, Pattern urlSitePattern) {
    String sitename = extractSiteName(routeId, urlSitePattern);
    return appendSiteUrlName(requestPath, sitename);
  }

  public static String appendSiteUrlName(String requestPath, String siteUrlName) {
    // Picks the separator from any existing query, so /a becomes /a?siteUrlName=x and /a?b=1
    // becomes /a?b=1&siteUrlName=x.
    if (requestPath.indexOf("?") == -1) {
      requestPath += "?siteUrlName=";
    } else {
      requestPath += "&siteUrlName=";
    }

    requestPath += siteUrlName;
    return requestPath;
  }

  public static String extractSiteName(String url, Pattern urlSitePattern) {
    String sitename = "";
    Matcher matcher = urlSitePattern.matcher(url);
    // The whole URL must match; otherwise the name stays empty. The last group is used, or the
    // whole match when the pattern has no groups.
    if (matcher.matches()) {
      sitename = matcher.group(matcher.groupCount());
    }

    return sitename;
  }
}
