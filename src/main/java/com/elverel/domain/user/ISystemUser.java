package com.elverel.domain.user;

/**
 * A server-wide user.
 */
public interface ISystemUser {
    /**
     * The int that getUserPref takes and that SystemUserId.unsafeFromInt wraps.
     */
    int getId();
}
