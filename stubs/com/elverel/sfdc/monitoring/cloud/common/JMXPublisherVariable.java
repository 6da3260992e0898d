// Stand-in for the cloud-monitoring configuration library (com.elverel.sfdc.monitoring.cloud.common),
// which cannot be had: the variables that ConfigurationManager reads.
package com.elverel.sfdc.monitoring.cloud.common;

/**
 * Configuration variables of the cloud-monitoring publisher.
 */
public enum JMXPublisherVariable
{
    SFDC_SCOPE2
}
