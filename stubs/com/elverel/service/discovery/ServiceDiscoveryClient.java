package com.elverel.service.discovery;

import com.tableau.core.config.IAppConfig;
import com.tableau.service.discovery.ServiceInstanceInfo;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the service-discovery client, whose server cannot be had: it answers from the settings, where
 * {@code <serviceName>.hosts} lists the instances as {@code host:port[,host:port...]}.
 */
@Component
public class ServiceDiscoveryClient {

    private static final Logger s_logger = LoggerFactory.getLogger(ServiceDiscoveryClient.class);

    private final IAppConfig m_app;

    public ServiceDiscoveryClient(IAppConfig app) {
        m_app = app;
    }

    /** @return one instance per listed entry; none when the service is not listed. */
    public List<ServiceInstanceInfo> findInstances(String serviceName) {
        List<ServiceInstanceInfo> instances = new ArrayList<>();
        String hosts = m_app.getProperty(serviceName + ".hosts", String.class).orElse("");
        for (String entry : hosts.split(",")) {
            entry = entry.trim();
            if (entry.isEmpty()) {
                continue;
            }
            int colon = entry.lastIndexOf(':');
            try {
                instances.add(new ServiceInstanceInfo(entry.substring(0, colon),
                                                      Integer.parseInt(entry.substring(colon + 1))));
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                s_logger.warn("Skipping '{}' of {}.hosts: expected 'host:port'", entry, serviceName);
            }
        }
        return instances;
    }
}
