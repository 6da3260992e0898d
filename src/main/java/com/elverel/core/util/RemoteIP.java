package com.elverel.core.util;

import com.elverel.core.configuration.IApp;
import com.elverel.domain.user.auth.RemoteIPChain;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Answers questions about the addresses of the server and of its clients.
 */
@Component
public class RemoteIP {
  private static Logger s_logger = Logger.getLogger(RemoteIP.class);

  private final IApp m_app;

  @Autowired
  public RemoteIP(IApp app) {
    m_app = app;
  }

  /**
   * @return scheme://host[:port] of the server as the client sees it, taken from X-Forwarded-Proto and
   *         X-Forwarded-Host when present; the port is left out when it is the scheme's default
   */
  public String getServerUrl(HttpServletRequest request) {
    String scheme = firstHeaderValue(request, "X-Forwarded-Proto");
    if (scheme == null) {
      scheme = request.getScheme();
    }
    // Lower-cased so that "HTTPS" still matches the default port check below.
    scheme = scheme.toLowerCase();

    String host;
    int port;
    String forwardedHost = firstHeaderValue(request, "X-Forwarded-Host");
    if (forwardedHost != null) {
      // host, host:port, [v6] or [v6]:port
      int colon = forwardedHost.lastIndexOf(':');
      // Only a colon after the last ']' starts a port, so "[::1]:8443" gives host "[::1]" and port
      // 8443, while "[::1]" keeps its colons and has no port.
      String portPart = colon > forwardedHost.lastIndexOf(']') ? forwardedHost.substring(colon + 1) : "";
      // A non-numeric tail such as "host:abc" leaves the whole value as the host, with no port.
      if (!portPart.isEmpty() && StringUtils.isNumeric(portPart)) {
        host = forwardedHost.substring(0, colon);
        port = Integer.parseInt(portPart);
      } else {
        host = forwardedHost;
        port = -1;
      }
    } else {
      host = request.getServerName();
      port = request.getServerPort();
    }

    // Port -1 means the forwarded host named no port, so none is appended.
    boolean defaultPort = port < 0 || ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
    return scheme + "://" + host + (defaultPort ? "" : ":" + port);
  }

  /**
   * @return http://host:gateway.port for each host of worker.hosts, read at call time
   */
  public List<String> getAllInternalGatewayURLs() {
    // Both keys are read on each call, so configuration changes apply without building a new
    // instance.
    String port = m_app.getString("gateway.port").trim();
    List<String> urls = new ArrayList<>();
    for (String host : ListUtil.splitStringAtCommas(m_app.getString("worker.hosts"))) {
      urls.add("http://" + host + ":" + port);
    }
    return urls;
  }

  /**
   * @return true when every address of the chain is in the comma separated list of allowed addresses;
   *         false for an empty chain
   */
  public boolean isRemoteIPChainInWhitelist(RemoteIPChain remoteIPChain, String allowedAddresses) {
    if (remoteIPChain == null || remoteIPChain.getAddresses().isEmpty()) {
      return false;
    }
    // The allowed list is resolved on every call. A host name contributes every address it
    // resolves to, and a null list allows nothing.
    List<InetAddress> allowed = stringToInetAddressList(allowedAddresses);
    // Every hop must be allowed; the first one that is not ends the check.
    for (InetAddress address : remoteIPChain.getAddresses()) {
      if (!allowed.contains(address)) {
        s_logger.info("Address " + address + " is not in the allowed addresses");
        return false;
      }
    }
    return true;
  }

  /**
   * Resolves a comma separated list of host names and addresses. Entries that cannot be resolved are skipped.
   */
  public static List<InetAddress> stringToInetAddressList(String addresses) {
    List<InetAddress> result = new ArrayList<>();
    if (addresses == null) {
      return result;
    }
    for (String entry : ListUtil.splitStringAtCommas(addresses)) {
      try {
        // Literal IP addresses are parsed without a lookup; host names need DNS at call time.
        result.addAll(Arrays.asList(InetAddress.getAllByName(entry)));
      } catch (UnknownHostException e) {
        s_logger.warn("Skipping unresolvable address " + entry);
      }
    }
    return result;
  }

  /**
   * Returns the first comma separated entry of the header, trimmed, or null when the header is
   * missing or blank. For "https, http" the result is "https".
   */
  private static String firstHeaderValue(HttpServletRequest request, String name) {
    String value = request.getHeader(name);
    if (StringUtils.isBlank(value)) {
      return null;
    }
    int comma = value.indexOf(',');
    return (comma >= 0 ? value.substring(0, comma) : value).trim();
  }
}
