package com.elverel.core.util;

import com.google.common.base.Preconditions;
import com.elverel.core.configuration.IApp;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class WebDataConnectorHelper {
    private static Logger s_logger = Logger.getLogger(WebDataConnectorHelper.class.getName());

    private final HttpService m_httpService;
    private final RemoteIP m_remoteIP;
    private final IApp m_app;

    static final String WEB_DATA_CONNECTOR_PATH = "/webdataconnectors/";
    static final int HTTP_TIMEOUT_MILLIS = 500;

    @Autowired
    public WebDataConnectorHelper(
            HttpService httpService,
            RemoteIP remoteIP,
            IApp app) {
        m_httpService = httpService;
        m_remoteIP = remoteIP;
        m_app = app;
    }

    private String buildUrl(String startUrl, String path, String scriptName) {
        return UriComponentsBuilder.fromHttpUrl(startUrl)
                .path(path)
                .pathSegment(scriptName)
                .toUriString();
    }

    public boolean isWebDataConnectorLocal(String path, String scriptName) {
        if (StringUtils.isBlank(scriptName) || StringUtils.isBlank(path)) {
            return false;
        }

        // Gateways are tried in order, and the first HTTP 200 wins. Any other status or an
        // IOException moves on to the next gateway, with each request limited to
        // HTTP_TIMEOUT_MILLIS.
        for (String internalGatewayUrl : m_remoteIP.getAllInternalGatewayURLs()) {
            String url = buildUrl(internalGatewayUrl, path, scriptName);
            s_logger.info("Checking for webdataconnector at url " + url);

            try {
                HttpService.HttpResponse response = m_httpService.get(url, null, null, null, HTTP_TIMEOUT_MILLIS);
                if (response.m_status == HttpURLConnection.HTTP_OK) {
                    return true;
                } else {
                    s_logger.info(String.format("Script %s was not found on url %s.  Response code received: %d",
                            scriptName,
                            url,
                            response.m_status));
                }
            } catch (IOException e) {
                s_logger.warn("Caught an IO exception while trying to check if web data connector is local: " + e.getMessage());
            }
        }

        return false;
    }

    /**
     * Returns a URL corresponding to the path to the script that uses parameterized values for
     * protocol (e.g., http, https), host name, and port.
     */
    public String getUrlFormat(String path, String scriptName) {
        //The following values are used as placeholders for substitution.  When modifying these, all
        // three values must remain distinct or else the 'replaceFirst() scrubbing code below might
        // not work properly.
        String defaultChannel = "http";
        String defaultServer = "localhost";
        String defaultPort = "80";

        String startUrl = defaultChannel + "://" + defaultServer + ":" + defaultPort;
        String url = buildUrl(startUrl, path, scriptName);

        // This is purposely done using replaceFirst instead of replaceAll just in case the script
        // name itself has the same value as the server or port; the percent-encoded characters of
        // the path are escaped for String.format
        return url.replace("%", "%%")
                .replaceFirst(defaultChannel, "%s")
                .replaceFirst(defaultServer, "%s")
                .replaceFirst(defaultPort, "%s");
    }

    /**
     * Takes the format string and fills in values so that the return value can be immediately used.
     *
     * @param formatString the format string to fill in
     * @param channel the preferred channel to use (http or https), or null to derive it from the port;
     *                ignored when server is null
     * @param server a specified server to use, or null to use the configured public gateway
     * @param port a specified port to use, ignored when server is null
     * @return a complete URL
     */
    public String getUrl(String formatString, String channel, String server, String port) {
        Preconditions.checkNotNull(formatString);

        // When no server is given, the configured public gateway overrides any caller port and
        // channel. Port "443" selects https.
        if (server == null) {
            server = m_app.getString("gateway.public.host");
            port = m_app.getString("gateway.public.port");
            channel = port.trim().equals("443") ? "https" : "http";
        }

        // An explicit channel always wins. Otherwise port "443" means https, and anything else,
        // including no port, means http.
        if ((channel == null) && (port != null)) {
            channel = (port.trim().equals("443") ? "https" : "http");
        } else if (channel == null) {
            channel = "http";
        }

        return String.format(formatString, channel, server, port);
    }
}
