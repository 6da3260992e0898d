/*
 * Tests Log4jConfigurerListener, which reads a servlet context-param naming a system property
 * whose value is the URL of a log4j configuration. initialize runs contextInitialized while
 * System.out is redirected, so each problem the listener prints can be checked. A good URL sets
 * this test logger's level; contextDestroyed leaves the root logger with no appenders. Both the
 * property and the logger level are reset after each test.
 */
package com.elverel.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.servlet.ServletContextEvent;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockServletContext;

class Log4jConfigurerListenerTest {

    /**
     * The context-param the listener reads to find the system property's name.
     */
    private static final String PARAM = "log4j.configuration.system_property_name";
    /**
     * The test configuration file sets this logger's level, which is how success is detected.
     */
    private final Logger m_logger = Logger.getLogger("com.elverel.test.listener");

    @AfterEach
    void restore() {
        System.clearProperty("app.log4j");
        // A null level makes the logger inherit again, undoing what the config file set.
        m_logger.setLevel(null);
    }

    /** Runs contextInitialized and returns what it printed. */
    private static String initialize(String paramValue) {
        MockServletContext context = new MockServletContext();
        // With null the param is left out entirely, to test the missing-param message.
        if (paramValue != null) {
            context.addInitParameter(PARAM, paramValue);
        }
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush, so everything printed has reached the buffer when it is read.
        System.setOut(new PrintStream(printed, true));
        try {
            new Log4jConfigurerListener().contextInitialized(new ServletContextEvent(context));
        } finally {
            // Restored in finally so a failing listener cannot leave System.out redirected.
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    void configuresFromTheNamedProperty() {
        // The property holds the URL string of a classpath resource.
        System.setProperty("app.log4j", getClass().getResource("/core/listener-log4j.properties").toString());
        initialize("app.log4j");
        assertEquals(Level.DEBUG, m_logger.getLevel());

        try {
            // A fresh servlet context is enough; only the effect on log4j is checked.
            new Log4jConfigurerListener().contextDestroyed(new ServletContextEvent(new MockServletContext()));
            assertFalse(Logger.getRootLogger().getAllAppenders().hasMoreElements());
        } finally {
            // Reconfigured from the default file so later tests still log, even if the assertion
            // above fails.
            PropertyConfigurator.configure(getClass().getResource("/log4j.properties"));
        }
    }

    @Test
    void missingOrBadSettingsConfigureNothing() {
        assertTrue(initialize(null).contains(
                "Log4jConfigurerListener: listener used without defining the " + PARAM + " context-param"));
        // The param names a property that is not set.
        assertTrue(initialize("app.log4j").contains("started without defining the app.log4j system property"));
        System.setProperty("app.log4j", "no-scheme/log4j.properties");
        // A value with no URL scheme is reported as invalid.
        assertTrue(initialize("app.log4j").contains("invalid url: no-scheme/log4j.properties"));
        // None of the bad settings changed the logger.
        assertNull(m_logger.getLevel());
    }
}
