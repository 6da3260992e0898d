package com.elverel.domain.user;

/**
 * The user a request is authenticated as.
 */
public interface IAuthenticatedUser {
    boolean isSystemAdmin();

    IUser getUser();
}
