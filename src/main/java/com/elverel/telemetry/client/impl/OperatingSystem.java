/*
 * Detects the host operating system family and a major.minor version string, exposed through two
 * static getters. The memoized supplier builds a single instance on the first getter call,
 * thread-safely, and every later call returns that same instance, so later changes to system
 * properties are not seen.
 */
package com.elverel.telemetry.client.impl;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;

public final class OperatingSystem {
    private static final Logger LOGGER = TelemetryLoggerFactory.getLogger(OperatingSystem.class);

    private final String m_name;
    private final String m_version;

    private static final Supplier<OperatingSystem> OS_SUPPLIER = Suppliers.memoize(new Supplier<OperatingSystem>() {
        @Override
        public OperatingSystem get() {
            return new OperatingSystem(computeOsName(), computeOsVersion());
        }
    });

    private OperatingSystem(final String name, final String version) {
        m_name = name;
        m_version = version;
    }

    public static String getOsName() {
        return OS_SUPPLIER.get().m_name;
    }

    public static String getOsVersion() {
        return OS_SUPPLIER.get().m_version;
    }

    private static String computeOsName() {
        // Checks Windows, then Linux, then macOS; any other platform reports "unknown".
        if (SystemUtils.IS_OS_WINDOWS) {
            return "win";
        } else if (SystemUtils.IS_OS_LINUX) {
            return "linux";
        } else if (SystemUtils.IS_OS_MAC) {
            return "mac";
        } else {
            return "unknown";
        }
    }

    private static String computeOsVersion() {
        // Keeps only the first two dot-separated parts, padding with "0": "10.0.19041" gives
        // "10.0" and "5" gives "5.0".
        final String[] ver = getSystemProperty("os.version").split("\\.");
        return String.format("%s.%s", getVersionNumber(ver, 0), getVersionNumber(ver, 1));
    }

    private static String getVersionNumber(final String[] version, final int index) {
        return (version.length > index) ? version[index] : "0";
    }

    private static String getSystemProperty(final String key) {
        String value = "";
        try {
            value = System.getProperty(key);
        } catch (final SecurityException e) {
            LOGGER.warn("Cannot access system property {}", key, e);
        }
        return value;
    }
}
