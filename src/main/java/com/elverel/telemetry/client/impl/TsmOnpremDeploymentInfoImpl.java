package com.elverel.telemetry.client.impl;

import com.google.common.base.Strings;

/**
 * TSM-Onprem specific deployment information.
 */
public final class TsmOnpremDeploymentInfoImpl extends DeploymentInfoImpl {
    private final String m_clusterId;

    /**
     * Constructs deployment information for a TSM Onprem deployment.
     *
     * @param serviceName required name of the service e.g. TLS
     * @param clusterId cluster id for the cluster this service is running in.
     */
    public TsmOnpremDeploymentInfoImpl(String serviceName, String clusterId) {
        super(serviceName);
        // A null or empty cluster id is stored as "unknown", so it is never null.
        m_clusterId = Strings.isNullOrEmpty(clusterId) ? "unknown" : clusterId;
    }

    /**
     * Constructs deployment information for a TSM Onprem deployment without the cluster id.
     *
     * @param serviceName required name of the service e.g. TLS.
     */
    public TsmOnpremDeploymentInfoImpl(String serviceName) {
        // The cluster id is passed as null and so becomes "unknown".
        this(serviceName, null);
    }

    /**
     * @return the cluster id for this deployment, will not be null.
     */
    String getClusterId() {
        return m_clusterId;
    }


    @Override
    void setEnvironmentEventProperties(EventModel event) {
        super.setEnvironmentEventProperties(event);
        // Written after the base properties, so slot 18 holds the cluster id even if the base set
        // it.
        event.setStandardProperty(18, m_clusterId);
    }

    @Override
    public String toString() {
        return String.format("{Deployment=\"TSM-Onprem\", service_name=\"%s\", cluster_id=\"%s\"}",
                getServiceName(), m_clusterId);
    }
}
