package com.elverel.telemetry.client;

/**
 * Reports telemetry events, see {@link TelemetryClient#getReporter()}.
 */
public interface IEventReporter {

  /**
   * Reports an event. The event should not be used afterwards.
   *
   * @param event the event to report
   */
  void report(TelemetryEvent event);
}
