package com.elverel.telemetry.client.impl;

import com.google.common.base.Strings;

/**
 * TSM-Online-specific deployment information.
 *
 *
 */
public final class TsmOnlineDeploymentInfoImpl extends DeploymentInfoImpl {
    private final String m_podName;
    private final String m_podUUID;


    /**
     * Constructs deployment information for a TSM on-line deployment.
     *
     * @param serviceName required name of the service e.g. TLS
     * @param podName optional name of the pod, but best practice is to provide it.
     * @param podUUID optional UUID of the pod, but best practice is to provide it.
     */
    public TsmOnlineDeploymentInfoImpl(String serviceName,
            String podName, String podUUID) {
        super(serviceName);
        // A null or empty pod name or UUID becomes "unknown", so the getters and emitted
        // properties never carry null.
        m_podName = Strings.isNullOrEmpty(podName) ? "unknown" : podName;
        m_podUUID = Strings.isNullOrEmpty(podUUID) ? "unknown" : podUUID;
    }
    /**
     * Constructs deployment information for a TSM on-line deployment without the podName.
     *
     * @param serviceName required name of the service e.g. TLS.
     * @param podUUID optional UUID of the pod, but best practice is to provide it.
     */
    public TsmOnlineDeploymentInfoImpl(String serviceName, String podUUID) {
        // The pod name is passed as null and so is recorded as "unknown".
        this(serviceName, null, podUUID);
    }
    /**
     * Constructs deployment information for a TSM on-line deployment without the podName and podUUID info.
     *
     * @param serviceName required name of the service e.g. TLS.
     */
    public TsmOnlineDeploymentInfoImpl(String serviceName ) {
        this(serviceName, null, null );
    }

    /**
     * @return the pod name for this deployment, will not be null.
     */
    String getPodName() {
        return m_podName;
    }
    
    /**
     * @return the pod UUID for this deployment, will not be null.
     */    String getPodUUID() {
        return m_podUUID;
    }


    @Override
    void setEnvironmentEventProperties(EventModel event) {
        super.setEnvironmentEventProperties(event);
        // Base properties are written first. If the base also writes slot 0 or 17, the values here
        // win.
        event.setStandardProperty(0, m_podName);
        event.setStandardProperty(17, m_podUUID);
    }

    @Override
    public String toString() {
        // Pod name and UUID appear as stored, so missing ones show as "unknown".
        return String.format("{Deployment=\"TSM-Online\", service_name=\"%s\", pod_name=\"%s\", pod_uuid=\"%s\"}",
                getServiceName(), m_podName, m_podUUID);
    }
}
