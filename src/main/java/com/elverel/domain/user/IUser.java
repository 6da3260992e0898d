package com.elverel.domain.user;

/**
 * A user of a site.
 */
public interface IUser {
    /**
     * Links this site user to its server-wide system user.
     */
    ISystemUser getSystemUser();
}
