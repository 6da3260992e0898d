/*
 * Keeps a merged set of configuration properties in step with one or more files on disk. init
 * resolves each named system property to an absolute file path, loads every file, merges them into
 * m_properties and starts a daemon thread that watches the files' folders. When a watched file is
 * created or modified, that thread reloads the file alone, merges all files again, then tells the
 * reload listener. close stops the watching.
 */
package com.elverel.core.configuration;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.core.io.UrlResource;

/**
 * App configuration read from the files named by system properties (each holding a file URL, as in AppImpl),
 * reloaded when a file changes. The reload listener is called after each reload.
 */
public class FileWatcherAppImpl extends AppConfigBase {

    /**
     * Pause after the first event so that a file still being written is read once it is complete,
     * and so that a burst of events from several writes leads to one reload per file.
     */
    private static final long SETTLE_MILLIS = 200;

    private final Logger m_logger = Logger.getLogger(FileWatcherAppImpl.class);

    /**
     * Names of system properties, not paths; their order is the merge order, so a key found in
     * several files takes the value from the last of them.
     */
    private final List<String> m_fileNames;
    /**
     * Each file's own properties, keyed by the absolute path that watch events are resolved to;
     * LinkedHashMap keeps the order of m_fileNames for merging.
     */
    private final Map<Path, Properties> m_fileProperties = new LinkedHashMap<>();
    /**
     * Volatile because it may be set from another thread while the watcher thread reads it.
     */
    private volatile IConfigReloadListener m_reloadListener;
    private WatchService m_watchService;
    private Thread m_watcherThread;

    /**
     * @param fileNames names of the system properties that hold the URLs of the files to read
     */
    public FileWatcherAppImpl(List<String> fileNames) {
        // Copied so that later changes to the caller's list do not change which files are read.
        m_fileNames = new ArrayList<>(fileNames);
    }

    public void setReloadListener(IConfigReloadListener reloadListener) {
        m_reloadListener = reloadListener;
    }

    /**
     * Loads the files and starts watching their folders.
     *
     * @throws FileNotFoundException when a system property is unset
     */
    public void init() throws IOException {
        List<Path> paths = new ArrayList<>();
        for (String fileName : m_fileNames) {
            String url = System.getProperty(fileName);
            if (url == null) {
                throw new FileNotFoundException("System property " + fileName + " does not name a file URL");
            }
            // Absolute, so it equals the path that watch() builds by resolving each event against
            // its registered folder.
            paths.add(new UrlResource(url).getFile().toPath().toAbsolutePath());
        }

        m_properties = new Properties();
        for (Path path : paths) {
            // A missing or unreadable file makes init fail with an IOException before any watching
            // starts.
            m_fileProperties.put(path, loadFile(path));
        }
        mergeProperties();

        m_watchService = FileSystems.getDefault().newWatchService();
        Set<Path> folders = new HashSet<>();
        for (Path path : paths) {
            // One registration per folder, even when several files share it.
            if (folders.add(path.getParent())) {
                // Creation is watched as well as modification, so a file replaced by one moved
                // into the folder still triggers a reload.
                path.getParent().register(m_watchService, StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_MODIFY);
            }
        }

        m_watcherThread = new Thread(this::watch, "FileWatcherAppImpl");
        // Daemon, so this thread alone does not keep the JVM running.
        m_watcherThread.setDaemon(true);
        m_watcherThread.start();
        m_logger.info("Watching configuration files " + paths);
    }

    /**
     * Stops watching the files.
     */
    public void close() throws IOException {
        // Closing the service makes a blocked take() throw ClosedWatchServiceException; the
        // interrupt also ends the thread while it sleeps.
        if (m_watchService != null) {
            m_watchService.close();
        }
        if (m_watcherThread != null) {
            m_watcherThread.interrupt();
        }
    }

    private void watch() {
        try {
            while (true) {
                WatchKey key = m_watchService.take();
                // Let the writer finish, then collect every change made meanwhile
                Thread.sleep(SETTLE_MILLIS);
                Set<Path> changed = new HashSet<>();
                do {
                    Path folder = (Path) key.watchable();
                    for (WatchEvent<?> event : key.pollEvents()) {
                        // Only path contexts are kept; an OVERFLOW event carries no file path.
                        if (event.context() instanceof Path) {
                            changed.add(folder.resolve((Path) event.context()));
                        }
                    }
                    // Without reset the key would not be queued again, and later changes in that
                    // folder would go unseen.
                    key.reset();
                    // Drains keys that are already signalled, without blocking, so they are
                    // handled in this same round.
                    key = m_watchService.poll();
                } while (key != null);

                // Goes over the known files rather than the changed set, so changes to other files
                // in the same folders are ignored.
                for (Path path : m_fileProperties.keySet()) {
                    if (changed.contains(path)) {
                        reload(path);
                    }
                }
            }
        } catch (InterruptedException | ClosedWatchServiceException e) {
            // Reached after close(), through either the interrupt or the closed service.
            m_logger.debug("Stopped watching configuration files");
        }
    }

    private void reload(Path path) {
        try {
            // Replaces only this file's entry, then rebuilds the merge from every file.
            m_fileProperties.put(path, loadFile(path));
            mergeProperties();
            m_logger.info("Reloaded configuration file " + path);
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: a malformed unicode escape in the file
            m_logger.error("Could not reload configuration file " + path, e);
            // The file's previous properties stay in effect and the listener is not called.
            return;
        }

        // Read once into a local so that the null check and the call see the same listener.
        IConfigReloadListener listener = m_reloadListener;
        if (listener != null) {
            try {
                listener.configFileReloaded(path);
            } catch (RuntimeException e) {
                // Logged so that a failing listener does not end the watcher thread.
                m_logger.error("Reload listener failed for " + path, e);
            }
        }
    }

    private static Properties loadFile(Path path) throws IOException {
        Properties properties = new Properties();
        // Properties.load from a stream reads ISO 8859-1 and decodes unicode escapes; the stream
        // is closed even when loading fails.
        try (InputStream stream = Files.newInputStream(path)) {
            properties.load(stream);
        }
        return properties;
    }

    /*
     * Updates m_properties in place (it is synchronized), so that readers never miss a key that stays.
     */
    private void mergeProperties() {
        Properties merged = new Properties();
        // Later files override earlier ones: with A holding x=1,y=2 and B holding y=3, the merge
        // gives x=1,y=3; if y then leaves B, it goes back to 2.
        for (Properties properties : m_fileProperties.values()) {
            merged.putAll(properties);
        }
        m_properties.putAll(merged);
        // Removes the keys that no file holds any more.
        m_properties.keySet().retainAll(merged.keySet());
    }
}
