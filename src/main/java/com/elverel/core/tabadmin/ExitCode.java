package com.elverel.core.tabadmin;

/**
 * ExitCode contains the reasons why a tabadmin call might return back.
 */
public enum ExitCode {

    /**
     * SUCCESS means the command did what it was supposed to do.
     */
    SUCCESS,

    /**
     * SERVER_BUSY means that the server was too busy to run the command.
     */
    SERVER_BUSY,

    /**
     * OPERATION_IN_PROGRESS is returned when another operation is in progress.
     */
    OPERATION_IN_PROGRESS,

    /**
     * FAILURE is some other error.
     */
    FAILURE;
}
