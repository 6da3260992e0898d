package com.elverel.core.user;

import com.elverel.core.configuration.ConfigurationSupportService;
import com.elverel.core.util.AuthUtils;
import com.elverel.core.util.CSRFUtils;
import com.elverel.core.util.RemoteIP;
import com.elverel.domain.exception.MissingDataException;
import com.elverel.domain.exceptions.LoginFailedException;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.auth.IAuthenticationService;
import com.elverel.domain.user.auth.SessionParameters;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A class that can resolve session cookies and evaluate them for authenticity
 */
@Component
public class SessionCookieResolver {

    private static final String SITE_PARAMETER_KEY = ":site";

    private IAuthenticationService m_authenticationService;
    private RemoteIP m_remoteIP;
    private ConfigurationSupportService m_configurationSupportService;

    private final Log m_logger = LogFactory.getLog(getClass());

    @Autowired
    public SessionCookieResolver(IAuthenticationService authenticationService, RemoteIP remoteIP,
            ConfigurationSupportService configurationSupportService) {
        m_authenticationService = authenticationService;
        m_remoteIP = remoteIP;
        m_configurationSupportService = configurationSupportService;
    }

    /**
     * Get the workgroup session id from the workgroup session id cookie
     * @param request
     * @return
     */
    public String getWorkgroupSessionId(HttpServletRequest request) {
        return AuthUtils.getWGSessionIdFromCookie(request);
    }

    /**
     * Gets the authenticated user from the current login context or null if not
     * found
     *
     * @return Authenticated user from login context or null if not found
     */
    public IAuthenticatedUser getAuthenticatedUserFromRequest(HttpServletRequest request,
            boolean extendSession) {
        String securityToken = AuthUtils.getWGSessionIdFromCookie(request);
        return getAuthenticatedUserFromSessionId(request, securityToken, extendSession);
    }

    public IAuthenticatedUser getAuthenticatedUserFromBearerAccessToken(HttpServletRequest request) {
        String authToken = AuthUtils.getBearerAccessTokenFromHeader(request);
        // Token-based lookups always pass touch as false, unlike the cookie path, which lets the
        // caller choose.
        return getAuthenticatedUserFromSessionId(request, authToken, false);
    }

    public IAuthenticatedUser getAuthenticatedUserFromAccessTokenCookie(HttpServletRequest request) {
        String authToken = AuthUtils.getAccessTokenFromCookie(request);
        return getAuthenticatedUserFromSessionId(request, authToken, false);
    }

    public IAuthenticatedUser getAuthenticatedUserFromRestApiRequest(HttpServletRequest request) {
        String authToken = AuthUtils.getRestApiAuthTokenFromHeader(request);
        return getAuthenticatedUserFromSessionId(request, authToken, false);
    }

    /**
     * Add the session cookie to the response
     * @param request
     * @param response
     * @param securityToken
     */
    public void setAuthenticatedUserInResponse(HttpServletRequest request, HttpServletResponse response,
        String securityToken) {
        // An expiry of -1 makes the cookie last only for the browser session; it is never stored
        // persistently.
        setAuthenticatedUserInResponse(request, response, securityToken, -1);
    }

    /**
     * Add the session cookie to the response with an expiry time
     * @param request
     * @param response
     * @param securityToken
     * @param expiry time in seconds
     */
    public void setAuthenticatedUserInResponse(HttpServletRequest request, HttpServletResponse response,
            String securityToken, int expiry) {
        boolean isSSLRequest = m_remoteIP.determineSSL(request);
        String domain = m_configurationSupportService.getSessionCookieDomainValue();

        Cookie cookie = new Cookie("workgroup_session_id", securityToken);
        cookie.setPath("/"); // The cookie is visible in all paths
        cookie.setHttpOnly(true);
        // The browser returns the cookie only over HTTPS when this request itself arrived over
        // SSL.
        cookie.setSecure(isSSLRequest);
        cookie.setMaxAge(expiry);
        // With no configured domain the cookie stays bound to the host that set it.
        if (!StringUtils.isEmpty(domain)) {
            cookie.setDomain(domain);
        }
        // The CSRF cookie that follows uses the same secure flag and domain as the session cookie.
        response.addCookie(cookie);

        // Add the CSRF (Cross Site Request Forgery) token cookie.
        response.addCookie(CSRFUtils.generateCookie(isSSLRequest, domain));
    }

    /**
     * Get the guest user from the request
     * @param request The incoming request.
     * @return Authenticated user for the guest user or null if not found
     */
    public IAuthenticatedUser getAuthenticatedGuestUser(HttpServletRequest request) {
        String remoteIP = m_remoteIP.getRemoteIp(request);

        String siteUrlNamespace = request.getParameter(SITE_PARAMETER_KEY);
        // A missing site parameter is passed on as an empty string instead of aborting the guest
        // login.
        if(siteUrlNamespace == null) {
            m_logger.info("No site parameter specified in request, setting it to empty.");
            siteUrlNamespace = "";
        }

        SessionParameters sessionParameters = SessionParameters.builder().withRemoteHostIP(remoteIP).build();
        try {
            // These login failures are logged and turned into a null result; any other exception
            // propagates to the caller.
            return m_authenticationService.loginAsGuest(siteUrlNamespace, sessionParameters);
        } catch (IllegalArgumentException | LoginFailedException | MissingDataException exp) {
            m_logger.error("Failed to login as guest.", exp);
        }
        return null;
    }

    /**
     * Gets the user from the request based on the security token presented
     * @param request The incoming request.
     * @param sessionId The session identifier
     * @return User based on given session id or null if not found
     */
    private IAuthenticatedUser getAuthenticatedUserFromSessionId(HttpServletRequest request, String sessionId, boolean touch) {

        if (sessionId != null) {
            // Set before validation so log lines written while resolving the token carry the
            // session id.
            MDC.put("wgsessionid", sessionId);

            if (m_logger.isDebugEnabled()) {
                m_logger.debug("Session Id was found in the request. Proceeding to validate.");
            }

            try {
                // An expired or invalid token surfaces as MissingDataException and falls through
                // to the null result below.
                IAuthenticatedUser user = m_authenticationService.resolveAuthToken(sessionId, touch);
                // For ip sticky sessions check the session and remote ip
                if (sessionValidForIp(request, user)) {
                    if (m_logger.isDebugEnabled()) {
                        m_logger.debug("Session Id was validated and user " +
                                user.getUser().getSystemUser().getQualifiedName() +
                                " was found for it.");
                    }
                    return user;
                }
            } catch (MissingDataException e) {
                // This is not an exception condition, we were unable to get the identity of the user from the cookie
                // so we carry on but mark the requests as from an unknown user
                if (m_logger.isDebugEnabled()) {
                    m_logger.debug("Session Id was expired or invalid.");
                }
            }
        }
        m_logger.debug("No session Id was found in the request.");
        // Reset on every failed path so later logging on this thread does not carry a stale or
        // rejected id.
        MDC.put("wgsessionid", "-");
        return null;
    }

    /**
     * If configured, checks the remote ip address of the incoming <code>request</code>
     * against the ip address of the last request processed by
     * the system <code>user</code> passed in.  If they do not match the request is invalid
     * @param request The incoming {@link HttpServletRequest}
     * @param user The user that corresponds to this session and the previous request
     * @return True if this is a valid request for this session.
     */
    private boolean sessionValidForIp(HttpServletRequest request, IAuthenticatedUser user) {
        // With IP stickiness off, every resolved session is accepted regardless of client address.
        if (m_configurationSupportService.isIpStickyEnabled()) {
            String remoteIp = m_remoteIP.getRemoteIp(request);
            String sessionRemoteIp = user.getSession().getRemoteIp();

            // Allow workers to proxy through this server using the remote host ip header
            try {
                // Checked before the address comparison, so worker requests pass even when their
                // IP differs from the session's.
                if (m_remoteIP.requestIsFromWorker(request)) {
                    return true;
                }
            } catch (Exception e) {
                // Any failure of the worker check is rethrown unchecked and aborts the lookup
                // rather than rejecting the session.
                throw new RuntimeException(e);
            }
            // If we have a session then check it to see if it matches the current IP
            if ((sessionRemoteIp != null) && !sessionRemoteIp.equals(remoteIp)) {
                m_logger.warn(String.format("Attempting to hijack session from remoteIp %s, session Ip is %s", remoteIp, sessionRemoteIp));
                return false;
            }
            // Nothing special about this IP so just return the user
            return true;
        }
        return true;
    }
}
