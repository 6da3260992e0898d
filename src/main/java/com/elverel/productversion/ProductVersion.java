package com.elverel.productversion;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public final class ProductVersion {

  private final String m_buildDate;
  private final String m_codename;
  private final String m_versionString;
  private final String m_rstr;
  private final String m_buildString;
  private final String m_short;
  private final String m_external;
  private final String m_documentVersion;
  private final boolean m_isBeta;
  private final boolean m_isInterim;
  private final boolean m_isEnhancedDiagnostics;

  // Initialization-on-demand holder for the lazily created singleton.
  private static class ProductVersionInstanceHolder {
    /**
     * Any exception from the constructor makes the first getInstance() fail with
     * ExceptionInInitializerError, and every later call with NoClassDefFoundError, because the
     * holder class is never initialized.
     */
    static final ProductVersion instance = new ProductVersion();
  }

  /**
   * Load product version properties in buildversion.properties.
   * @return The product version properties.
   */
  private static Properties loadProperties() {
    Properties properties = new Properties();

    try (InputStream resourceStream =
        ProductVersion.class.getResourceAsStream("/buildversion.properties")) {

      // If the resource is absent, getResourceAsStream returns null and load throws
      // NullPointerException rather than IOException.
      properties.load(resourceStream);
    } catch (IOException exc) {
      throw new RuntimeException(exc);
    }

    return properties;
  }

  private ProductVersion() {
    // we expect the resource buildversion.properties to be in the classpath. throw an exception
    // if it is not found.
    final Properties p = loadProperties();

    m_codename = p.getProperty("codename");
    m_versionString = p.getProperty("version-string");
    m_rstr = p.getProperty("rstr");
    m_buildString = p.getProperty("build-string");
    m_external = p.getProperty("external");
    m_short = p.getProperty("short");
    m_buildDate = p.getProperty("build-date");
    m_documentVersion = p.getProperty("document-version");
    // These three keys are required; a missing one makes getProperty return null and this throws.
    // Any value other than "true", in any case, gives false.
    m_isBeta = p.getProperty("isbeta").equalsIgnoreCase("true");
    m_isInterim = p.getProperty("isinterim").equalsIgnoreCase("true");
    m_isEnhancedDiagnostics =  p.getProperty("isenhanced-diagnostics").equalsIgnoreCase("true");
  }

  public static ProductVersion getInstance() {
    return ProductVersionInstanceHolder.instance;
  }

  /**
   * Get the build date.
   * @return The build date.
   */
  public static String getBuildDate() {
    return getInstance().m_buildDate;
  }

  /**
   * Get the build string.
   * @return The build string.
   */
  public static String getBuildString() {
    return getInstance().m_buildString;
  }

  // Backing variable for lazy initialization of development version string
  private static volatile String s_devVersionString;

  /**
   * Get the development version string.
   *
   * If the dev_version_string environment variable is set, it takes precedence over the dynamic
   * version string. Otherwise, the build string with ".0.0.0" replaced by a timestamp is returned.
   *
   * @return The development version string.
   */
  public static String getDevVersion() {

    /** Standard double-checked locking idiom for lazy initialization */
    String result = s_devVersionString;
    if (result == null) {
      synchronized (ProductVersion.class) {
        // Read again under the lock so that only one thread computes and publishes the value.
        result = s_devVersionString;
        if (result == null) {
          result = System.getenv("dev_version_string");

          if (result == null) {
            // The pattern yields three fields, so the three trailing zero fields become two-digit
            // year, month-day and hour-minute. A build string without ".0.0.0" is returned
            // unchanged.
            result = getInstance().m_buildString.replace(".0.0.0",
                "." + new SimpleDateFormat("yy.MMdd.HHmm").format(new Date()));
          }
          // Cached for the life of the class, so the timestamp is fixed at the first call.
          s_devVersionString = result;
        }
      }
    }
    return result;
  }

  /**
   * Get the build version used for the application. This is the official version with the third
   * and fourth fields padded with 0 for lexicographic sorting.
   *
   * @return The application build version.
   */
  public static String getAppBuildVersion() {
    var fields = getBuildString().split("\\.");
    fields[2] = String.format("%04d", Integer.parseUnsignedInt(fields[2]));
    fields[3] = String.format("%04d", Integer.parseUnsignedInt(fields[3]));
    return String.join(".", fields);
  }

  public static String getShort() {
    return getInstance().m_short;
  }

  public static String getExternal() {
    return getInstance().m_external;
  }

  public static boolean getIsBeta() {
    return getInstance().m_isBeta;
  }

  public static boolean getIsInterim() {
    return getInstance().m_isInterim;
  }

  public static boolean getIsEnhancedDiagnostics() {
    return getInstance().m_isEnhancedDiagnostics;
  }

  public static String getRstr() {
    return getInstance().m_rstr;
  }

  public static String getVersionString() {
    var self = getInstance();

    // A short version of exactly "0.0" is reported as the codename instead.
    if ("0.0".equals(self.m_short)) {
      return self.m_codename;
    }

    return self.m_short;
  }

  public static String getCodename() {
    return getInstance().m_codename;
  }

  public static String getDocumentVersion() {
    return getInstance().m_documentVersion;
  }
}
