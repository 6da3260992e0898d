package com.elverel.domain.exceptions;

import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;

/**
 * Thrown when the calling user may not perform an operation.
 */
public class PermissionDeniedException extends RuntimeException {
    private final CommonErrorCode m_errorCode;

    /**
     * Unchecked, so it needs no throws clause. The error code lets handlers tell causes apart.
     */
    public PermissionDeniedException(CommonErrorCode errorCode, String message) {
        super(message);
        m_errorCode = errorCode;
    }

    public CommonErrorCode getErrorCode() {
        return m_errorCode;
    }
}
