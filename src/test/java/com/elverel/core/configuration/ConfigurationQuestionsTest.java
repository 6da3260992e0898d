/*
 * Checks the read-only answers of ConfigurationSupportService, TimeZoneSupportService and
 * WorkerSupportService. It does this once through the program's beans and once through instances
 * wired by hand over an AppImpl loaded from core-test.properties. The helpers let a test change a
 * copy of the settings before wiring, which is how the fallback and refusal cases are produced.
 */
package com.elverel.core.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.ServerContext;
import com.elverel.core.AppImpl;
import com.elverel.core.util.RemoteIP;
import com.elverel.domain.user.auth.RemoteIPChain;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * Read-only answers over IApp: ConfigurationSupportService, TimeZoneSupportService and WorkerSupportService,
 * with the settings of core-test.properties.
 */
class ConfigurationQuestionsTest {

    private static Properties testSettings() throws Exception {
        Properties settings = new Properties();
        // The leading slash makes the resource path absolute on the classpath, so this loads the
        // same file the program context uses.
        try (InputStream in = ConfigurationQuestionsTest.class.getResourceAsStream("/core-test.properties")) {
            settings.load(in);
        }
        return settings;
    }

    private static IApp app(Properties settings) {
        AppImpl app = new AppImpl();
        app.setProperties(settings);
        return app;
    }

    private static TimeZoneSupportService timeZones(IApp app) {
        TimeZoneSupportService timeZones = new TimeZoneSupportService();
        // The fields are assigned directly from this package.
        timeZones.m_app = app;
        return timeZones;
    }

    private static ConfigurationSupportService configuration(IApp app) {
        ConfigurationSupportService configuration = new ConfigurationSupportService();
        configuration.m_app = app;
        configuration.m_remoteIP = new RemoteIP(app);
        configuration.m_timeZoneSupportService = timeZones(app);
        // init runs only after all three collaborators have been assigned.
        configuration.init();
        return configuration;
    }

    @Test
    void theProgramsBeansAnswer() {
        ConfigurationSupportService configuration = ServerContext.bean(ConfigurationSupportService.class);
        assertEquals("node-a", configuration.getWorkerName());
        assertTrue(configuration.isLocalAuth());
        assertFalse(configuration.isActiveDirectoryAuth());
        assertTrue(ServerContext.bean(WorkerSupportService.class).isPrimary());
        assertEquals(TimeZone.getDefault(), ServerContext.bean(TimeZoneSupportService.class).getGUITimeZone());
    }

    @Test
    void answersFromTheSettings() throws Exception {
        IApp app = app(testSettings());
        ConfigurationSupportService configuration = configuration(app);
        assertEquals("node-a", configuration.getWorkerName());
        // These expected values come from core-test.properties. The time zone read here is the one
        // set in that file.
        assertEquals(ChangeOwnerSetting.AdminsOnly, configuration.getChangeOwnerSetting());
        assertEquals("Europe/Paris", configuration.getGUITimeZone().getID());
        assertFalse(configuration.isDataserverEnabled());

        WorkerSupportService workers = new WorkerSupportService(app);
        // getHostsWithLicensing is expected to return only hostA, and the same settings make this
        // host the primary.
        assertEquals(Collections.singletonList("hostA"), workers.getHostsWithLicensing());
        assertTrue(workers.isPrimary());
        assertEquals("hostA", workers.getThisHost());
    }

    @Test
    void fallbacks() throws Exception {
        Properties settings = testSettings();
        // With worker.customname empty, the worker name is expected to fall back to worker0.host.
        settings.setProperty("worker.customname", "");
        settings.setProperty("worker0.host", "hostA");
        // With wgserver.timezone empty, the GUI time zone is expected to fall back to the JVM
        // default.
        settings.setProperty("wgserver.timezone", "");
        assertEquals("hostA", configuration(app(settings)).getWorkerName());

        TimeZone jvmZone = TimeZone.getDefault();
        // The default time zone is JVM-wide, so it is changed only for this assertion and restored
        // in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            assertEquals("America/New_York", timeZones(app(settings)).getGUITimeZone().getID());
        } finally {
            TimeZone.setDefault(jvmZone);
        }
    }

    @Test
    void misuseIsRefused() throws Exception {
        Properties settings = testSettings();
        // A chain holding only the loopback address is enough to trigger the refusal under these
        // settings.
        RemoteIPChain chain = new RemoteIPChain(Collections.singletonList(InetAddress.getLoopbackAddress()));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> configuration(app(settings)).checkIPAddressInWhitelist(chain));
        assertTrue(e.getMessage().startsWith("Unexpected invocation of checkIPAddressInWhitelist, "));

        // Removing worker.hosts makes the WorkerSupportService constructor itself throw, so it
        // reads that key when it is built.
        settings.remove("worker.hosts");
        RuntimeException missing = assertThrows(RuntimeException.class, () -> new WorkerSupportService(app(settings)));
        assertEquals("Reading non-existent string key: worker.hosts", missing.getMessage());
    }
}
