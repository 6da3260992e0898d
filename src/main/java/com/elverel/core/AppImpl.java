/*
 * Loads the application's properties at startup from up to two files, whose URLs are given by the
 * config.properties and connections.properties system properties.
 */
package com.elverel.core;

import com.elverel.core.configuration.AppConfigBase;
import com.elverel.core.configuration.IApp;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.UrlResource;

public class AppImpl extends AppConfigBase implements IApp {

    private final Log m_logger = LogFactory.getLog(getClass());

    @PostConstruct
    public void init() throws Exception {
        // Each system property names the URL of a properties file to merge into m_properties
        String[] props = new String[]{"config.properties", "connections.properties"};

        // A fresh Properties is assigned, so a repeated init discards every value loaded before.
        m_properties = new Properties();

        // Files load in array order into one Properties, so a key in connections.properties
        // overrides the same key from config.properties.
        for (String prop : props) {
            String propsUrl = System.getProperty(prop);

            // An unset system property skips that file rather than failing startup.
            if (propsUrl == null) {
                m_logger.info("Properties URL null for system property:" + prop);
                continue;
            }

            m_logger.info("Loading config properties from URL " + propsUrl);
            try (InputStream propsStream = new UrlResource(propsUrl).getInputStream()) {
                m_properties.load(propsStream);
            } catch (FileNotFoundException e) {
                m_logger.error("Could not load properties file: " + propsUrl);
            }
        }
    }
}
