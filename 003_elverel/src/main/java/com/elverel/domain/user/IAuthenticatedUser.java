package com.elverel.domain.user;

/**
 * The user a request is authenticated as.
 */
public interface IAuthenticatedUser {
    boolean isSystemAdmin();

    IUser getUser();

    /** The id of the user's session, stamped on telemetry events on Cloud. */
    String getSessionId();
}
