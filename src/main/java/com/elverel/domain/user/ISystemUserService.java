package com.elverel.domain.user;

/**
 * Access to system users.
 */
public interface ISystemUserService {
    /** @return the user's language and locale preference, or null when the user has none */
    IUserPref getUserPref(int systemUserId);
}
