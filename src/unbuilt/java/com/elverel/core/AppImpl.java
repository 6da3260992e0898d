package com.elverel.core;

import com.tableau.core.config.DefaultConfigurationImpl;
import com.tableau.core.config.IAppConfig;

import java.util.Properties;

/**
 * Mock implemenation on IAppConfig. Does the absolute bare minimal set up to get an application running.
 *
 */
public class AppImpl extends DefaultConfigurationImpl implements IAppConfig{

    /**
     * Returns the inherited field itself, so callers that change it change this configuration's
     * properties.
     */
    public Properties getProperties() {
        return m_properties;
    }
}
