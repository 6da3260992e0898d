/*
 * Checked exception raised when the telemetry helper is requested before it was ever created with
 * a configuration.
 */
package com.elverel.telemetry.helper;

public class TelemetryReporterNotCreatedException extends Exception
{
    public TelemetryReporterNotCreatedException(String exceptionMessage)
    {
        super(exceptionMessage);
    }
}
