// Stand-in for the cloud-monitoring configuration library (com.elverel.sfdc.monitoring.cloud.common),
// which cannot be had: it reads each variable from the process environment.
package com.elverel.sfdc.monitoring.cloud.common;

/**
 * Reads the cloud-monitoring configuration variables.
 */
public class ConfigurationManager
{
    public ConfigurationManager()
    {
    }

    /**
     * @return the process environment variable named like the variable, or null when it is unset
     */
    public String get(JMXPublisherVariable variable)
    {
        return System.getenv(variable.name());
    }
}
