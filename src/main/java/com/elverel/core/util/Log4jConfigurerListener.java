package com.elverel.core.util;

import com.google.common.base.Strings;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.xml.parsers.FactoryConfigurationError;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * The log4j configurator listener allows configuration of log4j before anything else in the
 * application has been configured.
 * 
 * To use this listener, declare it in the web.xml file of the web application as follows:
 * <listener>
 *   <listener-class>[JAVA_PACKAGE].Log4jConfigurerListener</listener-class>
 * </listener>
 * 
 * There are two ways in which this listener can configure log4j:
 *  1) property files
 *  2) xml files
 * 
 * The configuration file is determined by a URL at which the configuration
 * resource is located. The web application can declare the system property from which this URL
 * will be loaded.  This is done by the following config param in the web.xml file of the web
 * application:
 * 
 * <context-param>
 *   <param-name>log4j.configuration.system_property_name</param-name>
 *   <param-value>MY_WEB_APP_LOG4J_CONFIGURATION_SYSTEM_PROPERTY_NAME</param-value>
 * </context-param>
 * 
 * The value of the param-value element has to be identical with the name of the system property
 * defined when starting the servlet container.
 * 
 * The web application has to declare this desired system property name.  If this is not declared
 * in the web.xml file then logging will not automatically be configured and a message is
 * printed to the standard output of the servlet container. Likewise, if the system property is
 * not defined when the servlet container is started then no automatic log4j configuration will
 * occur and a message is printed to the standard output of the servlet container.
 * 
 * An XML configuration is used when the path of the URL ends with '.xml', a properties
 * configuration otherwise.
 *
 */
public class Log4jConfigurerListener implements ServletContextListener {

  private static final String CONTEXT_PARAM_NAME = "log4j.configuration.system_property_name";

  /**
   * Runs at web-application startup. It only reports problems on standard output and never throws,
   * so deployment continues with log4j left unconfigured.
   */
  public void contextInitialized(final ServletContextEvent event) {

    // get the context to read the log4j configuration system property name context parameter
    final ServletContext servletContext = event.getServletContext();

    // get the log4j configuration system property name
    final String systemPropertyName = servletContext.getInitParameter(CONTEXT_PARAM_NAME);

    // A missing or empty context-param skips configuration. The system property is never consulted
    // in that case.
    if (Strings.isNullOrEmpty(systemPropertyName)) {
      logSimple("listener used without defining the " + CONTEXT_PARAM_NAME + " context-param");
      return;
    }

    // get the url to the log4j configuration
    final String log4jConfigurationLocation = System.getProperty(systemPropertyName);

    if (Strings.isNullOrEmpty(log4jConfigurationLocation)) {
      logSimple("servlet container was started without defining the " + systemPropertyName + " system " +
              "property, which is referenced by the " + CONTEXT_PARAM_NAME + " context-param");
      return;
    }

    // Messages go to standard output because log4j is not configured yet.
    logSimple("log4j will be configured using the following URL: " + log4jConfigurationLocation);

    try {
      final URL log4jConfigurationURL = new URL(log4jConfigurationLocation);

      if (log4jConfigurationURL.getPath().endsWith(".xml")) {
        DOMConfigurator.configure(log4jConfigurationURL);
        logSimple("log4j has been configured using the following XML resource: " +
            log4jConfigurationURL);
      } else {
        PropertyConfigurator.configure(log4jConfigurationURL);
        logSimple("log4j has been configured using the following Properties resource: " +
            log4jConfigurationURL);
      }
    } catch (MalformedURLException mue) {
      logSimple("invalid url: " + log4jConfigurationLocation);
    } catch (FactoryConfigurationError e) {
      logSimple("could not parse xml file " + log4jConfigurationLocation + " due to " + e);
    } catch (Throwable t) {
      logSimple("could not configure log4j due to " + t);
    }
  }

  public void contextDestroyed(final ServletContextEvent sce) {
    // Closes all appenders so buffered output is flushed when the application stops.
    LogManager.shutdown();
  }

  private static void logSimple(final String msg) {
    System.out.println(Log4jConfigurerListener.class.getName() + ": " + msg);
  }

}
