package com.elverel.core.controller;

import com.elverel.core.util.ApplicationContextHolder;
import com.elverel.core.util.RemoteIP;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.log4j.Logger;

/**
 * Servlet filter that rewrites relative redirect locations into absolute ones, using the server
 * URL that RemoteIP resolves for the current request.
 */
public class RelativeRedirectFilter implements Filter {
  private static Logger s_logger = Logger.getLogger(RelativeRedirectFilter.class);

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    // Looked up from the application context on every request rather than held in a field, since
    // init does nothing.
    final RemoteIP remoteIp = ApplicationContextHolder.getBean(RemoteIP.class);
    final HttpServletRequest httpRequest = (HttpServletRequest)request;

    // pass a proxy response to absolutize redirect locations before sending response
    chain.doFilter(request,
      new HttpServletResponseWrapper((HttpServletResponse)response) {
        @Override
        public void sendRedirect(String location) throws IOException {
          // Only sendRedirect is intercepted; a Location header set directly on the response
          // passes through unchanged.
          super.sendRedirect(makeLocationAbsolute(remoteIp, httpRequest, location));
        }
      });
  }

  @Override
  public void destroy() {
  }

  /**
   * make relative redirect locations absolute by prefixing them with the protocol and host
   * of the server
   * @param remoteIp - resolves the server url for the request
   * @param request - the current request
   * @param location - redirect location
   * @return String - redirect location
   */
  public static String makeLocationAbsolute(RemoteIP remoteIp, HttpServletRequest request,
                                            String location) {
    try {
      URI u = new URI(location);
      // Locations that already have a scheme are returned untouched, so an external redirect is
      // never rewritten.
      if (u.isAbsolute()) {
        s_logger.debug(String.format("Redirect location \"%s\" is already absolute", location));
        return location;
      }
      String serverUrl = remoteIp.getServerUrl(request);
      // a location without a leading slash is relative to the current request's directory
      String path = location.startsWith("/") ? location : new URI(request.getRequestURI()).resolve(u).toString();
      s_logger.debug(
        String.format("Adding protocol and host \"%s\" to relative redirect location \"%s\"",
                      serverUrl, path));
      // The server URL is joined to the path with no separator. For example, location "edit" on
      // request "/app/users/list" resolves to "/app/users/edit", and the result is the server URL
      // followed directly by that path.
      return serverUrl+path;
    } catch(URISyntaxException e) {
      String error = String.format("Syntax error in location string, %s", location);
      throw new RuntimeException(error, e);
    }
  }
}
