/*
 * Checks that RelativeRedirectFilter rewrites a redirect location into an absolute URL. Each call
 * passes a filter chain that calls sendRedirect with the given location and then reads back the
 * URL the response records. The requests use https on srv.example:8443 at path /a/b, and one
 * variant adds X-Forwarded headers.
 */
package com.elverel.core.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elverel.ServerContext;

import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class RelativeRedirectFilterTest {

    @BeforeAll
    static void contextUp() {
        ServerContext.get(); // the filter reads RemoteIP through ApplicationContextHolder
    }

    /**
     * The chain runs inside the filter, so sendRedirect goes through the response the filter
     * passes on.
     */
    private static String redirect(MockHttpServletRequest request, String location) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        new RelativeRedirectFilter().doFilter(request, response,
                (req, res) -> ((HttpServletResponse) res).sendRedirect(location));
        return response.getRedirectedUrl();
    }

    private static MockHttpServletRequest request() {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/a/b");
        request.setScheme("https");
        request.setServerName("srv.example");
        request.setServerPort(8443);
        return request;
    }

    @Test
    void relativeLocationsBecomeAbsolute() throws Exception {
        assertEquals("https://srv.example:8443/login", redirect(request(), "/login"));
        // A relative path resolves against the directory of /a/b, giving /a/login, and the query
        // string is kept.
        assertEquals("https://srv.example:8443/a/login?x=1", redirect(request(), "login?x=1"));
        // From /a/b, ../login climbs to the root.
        assertEquals("https://srv.example:8443/login", redirect(request(), "../login"));
        // An absolute URL passes through unchanged.
        assertEquals("http://other/x", redirect(request(), "http://other/x"));

        MockHttpServletRequest proxied = request();
        proxied.addHeader("X-Forwarded-Proto", "http");
        proxied.addHeader("X-Forwarded-Host", "pub.example:80");
        // The forwarded proto and host replace the request's own. Port 80 is the default for http,
        // so it is dropped from the URL.
        assertEquals("http://pub.example/login", redirect(proxied, "/login"));
    }

    @Test
    void badLocationFails() {
        // The space makes the location an invalid URI, and the filter reports it with its own
        // message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> redirect(request(), "bad uri"));
        assertEquals("Syntax error in location string, bad uri", e.getMessage());
    }
}
