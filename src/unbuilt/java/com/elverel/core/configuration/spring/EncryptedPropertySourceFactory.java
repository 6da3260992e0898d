/*
 * Builds a Spring property source from a properties resource, replacing every value the crypto
 * provider recognizes as encrypted with its decrypted form. Decrypted values are gathered in a
 * separate Properties object and then written over the loaded ones, so plain values pass through
 * unchanged.
 */
package com.elverel.core.configuration.spring;

import com.tableau.crypto.CryptoFactory;
import com.tableau.crypto.util.IConfigurationCryptoProvider;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertySourceFactory;

/**
 * Creates encryption aware property sources.
 *
 */
public class EncryptedPropertySourceFactory implements PropertySourceFactory {
    private final Logger m_logger = LoggerFactory.getLogger((this.getClass()));

    /**
     * Default factory implementation.
     *
     * @param name Name of the PropertySource.
     * @param encodedResource Resource to base the PropertySource on.
     * @return PropertySource
     * @throws IOException I/O Exception
     */
    @SuppressFBWarnings(value = "NP_PARAMETER_MUST_BE_NONNULL_BUT_MARKED_AS_NULLABLE",
                        justification = "false positive, in our code name is never null")
    public PropertySource<?> createPropertySource(String name, EncodedResource encodedResource) throws IOException {
        Properties properties = loadProperties(encodedResource);

        m_logger.debug("Decrypting properties");
        // Decryption must follow loading because the provider is initialized from the loaded
        // properties; putAll overwrites each encrypted entry with its plaintext.
        properties.putAll(decryptProperties(properties));

        m_logger.debug("Creating primary Property Source");
        return new PropertiesPropertySource(name, properties);
    }

    Properties loadProperties(EncodedResource resource) {
        try (InputStream propsStream = resource.getInputStream()) {
            m_logger.info("Loading properties: " + resource.toString());
            Properties properties = new Properties();
            properties.load(propsStream);
            return properties;
        } catch (IOException ex) {
            m_logger.error("Could not load properties file: " + resource.toString(), ex);
            // Load and close failures are logged and rethrown unchecked, so the declared
            // IOException of createPropertySource never comes from here.
            throw new RuntimeException(ex);
        }
    }

    Properties decryptProperties(Properties properties) {
        Properties decryptedProperties = new Properties();
        IConfigurationCryptoProvider cryptoProvider = CryptoFactory.initializeCrypto(properties);

        // Decrypt the encrypted properties
        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key);
            if (value != null && cryptoProvider.isEncryptedValue(value)) {
                m_logger.debug("Decrypting: " + key);
                String decryptedValue = (String) cryptoProvider.decryptValueIfNecessary(key, value);
                decryptedProperties.setProperty(key, decryptedValue);
            }
        }
        return decryptedProperties;
    }
}
