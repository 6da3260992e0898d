/*
 * Tests the workgroup data source in two ways: once through the program's own Spring context, and
 * once through DbConfig instances built by hand from a Properties object. The failover test writes
 * a connections.properties file in a temporary directory and points a system property at it. It
 * then initialises the routing data source and expects its lookup key to follow the host named in
 * the file as that file is rewritten. The last test checks that each missing setting produces an
 * error naming its key.
 */
package com.elverel.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elverel.ServerContext;
import com.elverel.core.AppImpl;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The workgroup data source: the program's pool, and the failover routing that follows connections.properties.
 * DbConfig is called directly here: a second Spring context over it would take over the transaction aspect.
 */
class DbConfigTest {

    /**
     * Sends SELECT 1 over a fresh connection. try-with-resources closes the ResultSet and the
     * connection, which hands a pooled connection back to its pool.
     */
    private static int selectOne(DataSource ds) throws Exception {
        try (Connection c = ds.getConnection(); ResultSet rs = c.createStatement().executeQuery("SELECT 1")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /** A DbConfig over the given settings, read both by the Environment and by IApp. */
    private static DbConfig dbConfig(Properties settings) {
        DbConfig config = new DbConfig();
        StandardEnvironment environment = new StandardEnvironment();
        // addFirst puts these settings ahead of the system-property and environment-variable
        // sources that StandardEnvironment already holds, so the test values win.
        environment.getPropertySources().addFirst(new PropertiesPropertySource("test", settings));
        config.m_environment = environment;
        AppImpl app = new AppImpl();
        app.setProperties(settings);
        // m_environment is assigned directly from this package, whereas m_app is set by field name
        // through ReflectionTestUtils.
        ReflectionTestUtils.setField(config, "m_app", app);
        return config;
    }

    /**
     * These settings contain neither jdbc.url nor features.FastFailover, and
     * missingSettingsAreNamed depends on both being absent.
     */
    private static Properties jdbcSettings() {
        Properties p = new Properties();
        p.setProperty("jdbc.driverClassName", "org.postgresql.Driver");
        p.setProperty("jdbc.username", "workgroup");
        p.setProperty("jdbc.password", "workgroup");
        p.setProperty("jdbc.wg.connections", "2");
        p.setProperty("jdbc.wg.timeout", "5000");
        return p;
    }

    @Test
    void workgroupDataSourceAnswers() throws Exception {
        assertEquals(1, selectOne(ServerContext.get().getBean("workgroupDataSource", DataSource.class)));
    }

    @Test
    void fastFailoverRoutesToTheHostThatConnectionsPropertiesNames(@TempDir Path dir) throws Exception {
        Path connections = dir.resolve("connections.properties");
        // ISO-8859-1 is the encoding that Properties.load(InputStream) reads, so escapes written
        // here are read back exactly as written.
        Files.write(connections, "pgsql.host=127.0.0.1\n".getBytes(StandardCharsets.ISO_8859_1));
        Properties settings = jdbcSettings();
        settings.setProperty("features.FastFailover", "true");
        settings.setProperty("pgsql.ssl.enabled", "false");
        // Two nodes named pgsql0 and pgsql1, whose host values are the lookup keys the assertions
        // below expect.
        settings.setProperty("pgsql0.host", "127.0.0.1");
        settings.setProperty("pgsql0.port", "5432");
        settings.setProperty("pgsql1.host", "localhost");
        settings.setProperty("pgsql1.port", "5432");

        // The cast expects workgroupDataSource to return a WorkgroupRoutingDataSource when
        // FastFailover is true.
        WorkgroupRoutingDataSource rds = (WorkgroupRoutingDataSource) dbConfig(settings).workgroupDataSource();
        // The file location is set before the data source is initialised and is cleared in
        // finally, so it does not leak into other tests running in the same JVM.
        System.setProperty("connections.properties", connections.toUri().toString());
        try {
            // afterPropertiesSet resolves the configured target data sources, as
            // AbstractRoutingDataSource does, and only then does init run.
            rds.afterPropertiesSet();
            rds.init();
            assertEquals("127.0.0.1", rds.determineCurrentLookupKey());
            assertEquals(1, selectOne(rds));

            Files.write(connections, "pgsql.host=localhost\n".getBytes(StandardCharsets.ISO_8859_1));
            // The new file is picked up asynchronously, so the test polls rather than asserting
            // straight away.
            awaitLookupKey(rds, "localhost");
            assertEquals(1, selectOne(rds));

            // a file saved with a malformed unicode escape is not taken, and the watcher keeps watching
            Files.write(connections, "pgsql.host=\\u12\n".getBytes(StandardCharsets.ISO_8859_1));
            // There is no change to wait for here, so the test allows a fixed second and then
            // expects the previous key to remain.
            Thread.sleep(1000);
            assertEquals("localhost", rds.determineCurrentLookupKey());
            // Writing a valid host again shows that the watcher is still running after the
            // malformed file.
            Files.write(connections, "pgsql.host=127.0.0.1\n".getBytes(StandardCharsets.ISO_8859_1));
            awaitLookupKey(rds, "127.0.0.1");
        } finally {
            System.clearProperty("connections.properties");
            // The routing source is closed first, and then each resolved BasicDataSource pool
            // behind it.
            rds.close();
            for (DataSource target : rds.getResolvedDataSources().values()) {
                ((BasicDataSource) target).close();
            }
        }
    }

    private static void awaitLookupKey(WorkgroupRoutingDataSource rds, String key) throws InterruptedException {
        // A 10-second deadline with 100 ms sleeps. If the key never arrives, the final
        // assertEquals reports the key actually found.
        long deadline = System.currentTimeMillis() + 10000;
        while (!key.equals(rds.determineCurrentLookupKey()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(key, rds.determineCurrentLookupKey());
    }

    @Test
    void missingSettingsAreNamed() {
        Properties settings = jdbcSettings();
        // With no flag set, the error names the missing boolean key.
        RuntimeException noFlag = assertThrows(RuntimeException.class, () -> dbConfig(settings).workgroupDataSource());
        assertEquals("Reading non-existent boolean key: features.FastFailover", noFlag.getMessage());

        settings.setProperty("features.FastFailover", "false");
        // Once the flag is set to false, the non-failover path is taken, and it requires jdbc.url.
        IllegalStateException noUrl = assertThrows(IllegalStateException.class, () -> dbConfig(settings).workgroupDataSource());
        assertEquals("Required key 'jdbc.url' not found", noUrl.getMessage());
    }
}
