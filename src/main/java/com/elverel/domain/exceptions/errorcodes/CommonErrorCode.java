package com.elverel.domain.exceptions.errorcodes;

/**
 * Error codes shared by the services.
 */
public enum CommonErrorCode {
    /**
     * The code PermissionDeniedException carries when the calling user lacks permission.
     */
    CALLING_USER_INSUFFICIENT_PERMISSIONS
}
