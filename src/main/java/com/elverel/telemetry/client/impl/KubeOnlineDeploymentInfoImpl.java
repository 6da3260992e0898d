/*
 * Describes a Kubernetes online deployment: a service name kept by the base type plus a pod name,
 * which it adds to each event as standard property 19 after the base type's own properties.
 */
package com.elverel.telemetry.client.impl;

import com.google.common.base.Strings;

/**
 * Kubernetes online deployment event info
 */
public final class KubeOnlineDeploymentInfoImpl extends DeploymentInfoImpl {
    private final String m_podName;

    public KubeOnlineDeploymentInfoImpl(String serviceName, String podName) {
        super(serviceName);
        // Null or empty pod names become "unknown", so the pod name is never null; the
        // one-argument constructor always takes this path.
        m_podName = Strings.isNullOrEmpty(podName) ? "unknown" : podName;
    }

    public KubeOnlineDeploymentInfoImpl(String serviceName) {
        this(serviceName, null);
    }

    String getPodName() {
        return m_podName;
    }

    @Override
    void setEnvironmentEventProperties(final EventModel event) {
        super.setEnvironmentEventProperties(event);

        event.setStandardProperty(19, m_podName);
    }

    @Override
    public String toString() {
        return String.format("{Deployment=\"Kube-Online\", service_name=\"%s\", pod_name=\"%s\"}", getServiceName(),
                m_podName);
    }
}
