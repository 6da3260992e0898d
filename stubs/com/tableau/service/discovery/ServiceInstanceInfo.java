package com.tableau.service.discovery;

/**
 * Stand-in for the service-discovery client's instance record: a host with one primary port.
 */
public final class ServiceInstanceInfo {

    private final String m_host;
    private final int m_port;

    public ServiceInstanceInfo(String host, int port) {
        m_host = host;
        m_port = port;
    }

    public String getHost() {
        return m_host;
    }

    public Integer getPort(StandardPort port) {
        return port == StandardPort.PRIMARY ? m_port : null;
    }

    public Integer getPort(String portName) {
        return "staticPrimary".equals(portName) ? m_port : null;
    }
}
