package com.elverel.server.status.reporting;

/**
 * An unchecked error carrying its status info as message.
 */
public class TableauRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TableauRuntimeException(ServerStatusInfo info, Throwable cause) {
        // info must not be null, since its toString() is called here.
        super(info.toString(), cause);
    }
}
