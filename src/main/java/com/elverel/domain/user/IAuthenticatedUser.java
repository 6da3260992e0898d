package com.elverel.domain.user;

/**
 * The user a request is authenticated as.
 */
public interface IAuthenticatedUser {
    /** The luids of the user's site and of the user, reported to telemetry. */
    String getSiteLuid();

    String getUserLuid();

    boolean isSystemAdmin();

    /**
     * The site user for this request; its system user is server-wide.
     */
    IUser getUser();

    /** The id of the user's session, stamped on telemetry events on Cloud. */
    String getSessionId();
}
