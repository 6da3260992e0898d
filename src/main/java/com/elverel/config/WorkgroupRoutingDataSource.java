/*
 * Routes each JDBC connection request to the target pool keyed by the host name currently set as
 * pgsql.host in connections.properties. init starts a watcher on that file and seeds the key from
 * it. On each reload, the inner listener re-reads the key, swaps it in and notifies the optional
 * reroute listener. determineCurrentLookupKey returns the key on every connection request, so an
 * edit to the file redirects new connections without a restart.
 */
package com.elverel.config;

import com.elverel.core.configuration.FileWatcherAppImpl;
import com.elverel.core.configuration.IConfigReloadListener;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

public class WorkgroupRoutingDataSource extends AbstractRoutingDataSource {

    private Logger                    m_logger            = Logger.getLogger(WorkgroupRoutingDataSource.class);

    private static final String       CONNECTIONS_PROPERTIES = "connections.properties";
    private FileWatcherAppImpl        m_fileWatcherAppImpl;
    /**
     * An AtomicReference, because the watcher's reload callback writes the key while request
     * threads read it.
     */
    private AtomicReference<String>   m_primaryHostName;

    private IDataSourceRerouteListener m_listener = null;

    // Lifecycle
    @PostConstruct
    public void init() throws IOException {

        // Created before the watcher thread starts, which may call the reload listener at once
        m_primaryHostName = new AtomicReference<>();

        // Create watcher for connections.properties
        m_fileWatcherAppImpl = new FileWatcherAppImpl(Arrays.asList(CONNECTIONS_PROPERTIES));
        m_fileWatcherAppImpl.setReloadListener(new ConnectionsReloadListener());
        m_fileWatcherAppImpl.init();

        // Seeds the key from the file's contents as loaded by init.
        m_primaryHostName.set(m_fileWatcherAppImpl.getString(DbConfig.PGSQL_HOST));
    }

    void setListener(IDataSourceRerouteListener listener) {
        m_listener = listener;
    }

    @PreDestroy
    public void close() throws IOException {
        // Null when init never ran or threw before the watcher was created.
        if (m_fileWatcherAppImpl != null) {
            m_fileWatcherAppImpl.close();
        }
    }

    @Override
    protected Object determineCurrentLookupKey() {
        // Spring calls this on each connection request and uses the result as the key into the
        // target map.
        return m_primaryHostName.get();
    }

    /*
     * Monitor connections.properties for changes
     */
    private class ConnectionsReloadListener implements IConfigReloadListener {

        @Override
        public void configFileReloaded(Path configFile) {
            // Only connections requested after this switch follow it; ones already taken from the
            // previous pool stay on that pool.
            m_primaryHostName.set(m_fileWatcherAppImpl.getString(DbConfig.PGSQL_HOST));
            m_logger.info(String.format("Switched datasource lookup key to %s", m_primaryHostName));
            if (m_listener != null) {
                m_listener.reroutedTo(m_primaryHostName.get());
            }
        }
    }
}
