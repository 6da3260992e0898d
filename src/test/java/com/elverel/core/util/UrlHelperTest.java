/*
 * Checks that UrlHelper builds links from a base URL, an optional site, ids and names, and appends
 * query parameters. A zero id or a blank view name gives an empty link, and no parameters leave
 * the base unchanged.
 */
package com.elverel.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class UrlHelperTest {

    @Test
    void buildsLinks() {
        assertEquals("http://h/#/site/s1/workbooks/7/datasources", UrlHelper.getWorkbookUrl("http://h", "s1", 7));
        assertEquals("http://h/#/workbooks/7/views", UrlHelper.getWorkbookViewsUrl("http://h", null, 7));
        // The view link drops the spaces from the sheet and workbook names and puts the site after
        // "/t/".
        assertEquals("http://h/t/s1/views/MyWb/Sheet1", UrlHelper.getViewUrl("http://h", "s1", "Sheet 1", "My Wb"));
        assertEquals("/views/MyWb/Sheet1", UrlHelper.getViewUrl("", null, "Sheet1", "MyWb"));
        // The backslash in the user name becomes a path separator in the link.
        assertEquals("http://h/#/site/s1/user/dom/ann", UrlHelper.getUserUrl("http://h", "s1", "dom\\ann"));
        assertEquals("http://h/#/site/s1/views/a?:embed=y",
                UrlHelper.addQueryParamsToBaseUrl("http://h/#/site/s1/views/a", Map.of("embed", "y")));
        assertEquals("http://h/x?:embed=y", UrlHelper.addQueryParamsToBaseUrl("http://h/x", Map.of("embed", "y")));
    }

    @Test
    void missingPartsGiveEmptyLinks() {
        assertEquals("", UrlHelper.getWorkbookUrl("http://h", "s1", 0));
        assertEquals("", UrlHelper.getViewUrl("http://h", "s1", " ", "MyWb"));
        assertEquals("http://h/x", UrlHelper.addQueryParamsToBaseUrl("http://h/x", Map.of()));
    }
}
