package com.elverel.telemetry.client.impl;

/**
 * Deployment information stamped on events; subclasses add the properties of their kind of deployment.
 */
public abstract class DeploymentInfoImpl {
    private final String m_serviceName;

    /**
     * Package-private, so only subclasses in this package can extend it.
     */
    DeploymentInfoImpl(String serviceName) {
        m_serviceName = serviceName;
    }

    /**
     * @return the name of the service, may be null
     */
    public String getServiceName() {
        return m_serviceName;
    }

    /**
     * Sets the deployment properties on an event: the service name as standard property 6.
     */
    void setEnvironmentEventProperties(EventModel event) {
        // Index 6 is the protocol slot for the service name; a null name is passed on as it is.
        event.setStandardProperty(6, m_serviceName);
    }
}
