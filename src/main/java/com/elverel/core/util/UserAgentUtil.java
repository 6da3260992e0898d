/*
 * Sorts a user-agent string into a browser kind by ordered substring tests, falling back to
 * UNKNOWN for null or unmatched input.
 */
package com.elverel.core.util;

public final class UserAgentUtil {

	private UserAgentUtil() {
	}

	public enum Browser {
		IE, CHROME, SAFARI, FIREFOX, UNKNOWN
	}

	public static Browser determineBrowser(String userAgent) {
		if (userAgent == null) {
			return Browser.UNKNOWN;
		} else if (userAgent.contains("MSIE")) {
			return Browser.IE;
		} else if (userAgent.contains("Chrome")) {
			return Browser.CHROME;
		} else if (userAgent.contains("Safari")) {
			return Browser.SAFARI;
		} else if (userAgent.contains("Firefox")) {
			return Browser.FIREFOX;
		}

		return Browser.UNKNOWN;
	}

}
