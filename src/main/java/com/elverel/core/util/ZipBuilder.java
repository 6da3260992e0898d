package com.elverel.core.util;

import com.google.common.base.Charsets;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.util.UriUtils;

/**
 * Utility class that builds a zip file on disk. This class implements an
 * AutoCloseable because the zip file stays open as long as the class is
 * present.
 *
 * This implementation relies on <code>java.nio.file</code> capabilities
 * to work with zip files.
 *
 * @see java.nio.file
 */
public class ZipBuilder implements AutoCloseable {

    private static final Log LOGGER = LogFactory.getLog(ZipBuilder.class);

    /**
     * Config options for ZipFileStream. By default, the zip FileSystem is not
     * created. Since we always want to create the zip, we put this option here.
     */
    private static final Map<String, Object> ZIP_FS_OPTIONS;
    static {
        // "create" makes the zip provider create the archive when the file does not exist yet.
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("create", "true");
        ZIP_FS_OPTIONS = Collections.unmodifiableMap(options);
    }

    private final Path m_zipFilePath;
    private final FileSystem m_zipFileSystem;

    /**
     * Constructor. Creates a new zip file at the specified filepath.
     *
     * @param zipFilePath
     *            the target filepath on disk, including filename
     * @throws IOException
     */
    public ZipBuilder(final Path zipFilePath) throws IOException {
        this.m_zipFilePath = zipFilePath;
        m_zipFileSystem = openZipFS(m_zipFilePath, ZIP_FS_OPTIONS);
    }

    /**
     * Constructor. Creates a new zip file at the specified filepath.
     *
     * @param zipFilePath
     *            the target filepath on disk, including filename
     * @param useTempFile
     *            should a temp file be created while writing to the zip file?
     * @throws IOException
     */
    public ZipBuilder(final Path zipFilePath, final boolean useTempFile)
            throws IOException {
        // This is a mutable copy, so the shared unmodifiable defaults stay untouched.
        final Map<String, Object> env = Maps.newHashMap(ZIP_FS_OPTIONS);
        env.put("useTempFile", useTempFile);

        this.m_zipFilePath = zipFilePath;
        m_zipFileSystem = openZipFS(m_zipFilePath, env);
    }

    private static FileSystem openZipFS(final Path path,
            final Map<String, Object> env) throws IOException {

        // The path is absolute and URI-encoded, so "/tmp/my out.zip" becomes
        // "jar:file:/tmp/my%20out.zip". If the same zip is already open as a file system in this
        // JVM, newFileSystem throws FileSystemAlreadyExistsException.
        String urlEncodedPath = path.toUri().getPath();

        // encode pathname to handle white spaces (because URI doesn't like
        // them)
        urlEncodedPath = UriUtils.encodePath(urlEncodedPath,
                Charsets.UTF_8.displayName());

        final StringBuilder sb = new StringBuilder();
        sb.append("jar:file:").append(urlEncodedPath);

        final String uriString = sb.toString();
        LOGGER.debug(String.format("Opening file with uri %s", uriString));
        final URI zipUri = URI.create(uriString);
        return FileSystems.newFileSystem(zipUri, env, null);
    }

    public boolean isOpen() {
        return m_zipFileSystem.isOpen();
    }

    /**
     * The on-disk path is reused as the entry path, so a relative "a/b.txt" is stored as
     * "a/b.txt".
     */
    public void addFile(final Path file) throws IOException {
        addFile(file, file);
    }

    /**
     * The source must be a readable regular file. An existing entry at the target is replaced.
     */
    public void addFile(final Path sourceFile, final Path targetFile)
            throws IOException {
        validateIsOpen();
        validateFileIsReadable(sourceFile);

        final Path pathInZip = getPathInZipAndCreateParents(targetFile);
        Files.copy(sourceFile, pathInZip, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The stream is read to the end but not closed; the caller still owns it.
     */
    public void addFile(final InputStream inputStream, final Path targetFile)
            throws IOException {
        validateIsOpen();

        final Path pathInZip = getPathInZipAndCreateParents(targetFile);
        Files.copy(inputStream, pathInZip, StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void close() throws IOException {
        // The zip provider writes the archive to disk on close. After this, every add throws
        // IllegalStateException.
        m_zipFileSystem.close();
    }

    public Path getPath() {
        return m_zipFilePath;
    }

    private void validateIsOpen() {
        if (!isOpen()) {
            throw new IllegalStateException(
                    "Zipped file is not open, so cannot be accessed");
        }
    }

    private static void validateFileIsReadable(final Path fileToRead) {
        if (!fileToRead.toFile().isFile() || !Files.isReadable(fileToRead)) {
            throw new IllegalArgumentException("File must be readable at "
                    + fileToRead);
        }
    }

    private Path getPathInZipAndCreateParents(final Path path)
            throws IOException {

        // Parent entries are created first because the copy fails when the parent directory does
        // not exist in the zip.
        final Path pathInZip = m_zipFileSystem.getPath(path.toString());
        final Path parent = pathInZip.getParent();
        if (parent != null && !Files.exists(parent)) {
            Files.createDirectories(parent);
        }

        return pathInZip;
    }
}
