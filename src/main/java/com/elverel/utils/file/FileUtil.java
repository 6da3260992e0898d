package com.elverel.utils.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tableau specific utilities for working with files
 * 
 */
public class FileUtil {
    private static final Logger S_LOGGER = LoggerFactory.getLogger(FileUtil.class);

    /**
     * Path part that getRelativeFile treats as a step to the parent directory; fileIdToPath
     * rejects it as a segment.
     */
    public final static String UP = "..";

    /**
     * gets a file relative to the start folder specified. uses {@link #UP} to specify parent directory relationships.
     * this won't verify that the file exists, but it will verify that it can concretely construct the file object and
     * give a sensible error otherwise.
     * 
     * @param start
     *            location of the file to start with
     * @param pathParts
     *            then path parts to append to the start folder to get the new file
     * @return concrete File
     * @throws IllegalStateException
     *             if an unnavigatable path is specified in the path parts
     */
    public static File getRelativeFile(final File start, String... pathParts) {
        // Made absolute first so parent steps can climb above a relative start. An empty pathParts
        // returns just this absolute file.
        File current = start.getAbsoluteFile();
        for (int i = 0; i < pathParts.length; i++) {
            String part = pathParts[i];
            if (UP.equals(part)) {
                // Only this branch can yield null: the parent of a root. E.g. start /a/b with
                // parts "..", "..", ".." reaches null on the third step.
                current = current.getParentFile();
            } else {
                current = new File(current, part);
            }
            if (null == current) {
                // The message repeats the parts used so far, e.g. /a/b/../../.. for the case
                // above.
                StringBuilder nullPath = new StringBuilder(start.getAbsolutePath());
                for (int j = 0; j <= i; j++) {
                    nullPath.append(File.separator).append(pathParts[j]);
                }
                throw new IllegalStateException(String.format(
                                "getRelativeFile failed when trying to specify the file %s", nullPath));
            }
        }
        return current;
    }

    /**
     * Creates a Unicode UTF-8 encoded Reader. It automatically detects a UTF-8 byte order mark and skips it.
     * 
     * @param inputStream
     *            content to read from
     * @return UTF-8 encoded Reader
     * @throws java.io.IOException
     */
    public static Reader newUTF8InputStreamReader(final InputStream inputStream) throws IOException {
        // The BOM stream drops a leading UTF-8 byte order mark only. Closing the returned reader
        // also closes the caller's stream.
        BufferedInputStream buffered = new BufferedInputStream(BOMInputStream.builder().setInputStream(inputStream).get());
        InputStreamReader reader;
        try {
            reader = new InputStreamReader(buffered, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so raise a runtime error
            throw new RuntimeException(String.format("the charset %s appears to be unsupported", "UTF-8"), e);
        }
        return reader;
    }

    /**
     * Creates a Unicode UTF-8 encoded Reader from a file. It automatically detects a UTF-8 byte order mark and skips
     * it.
     * 
     * @param inputFile
     *            content to read from
     * @return UTF-8 encoded Reader
     * @throws java.io.IOException
     */
    public static Reader newUTF8FileReader(final File inputFile) throws IOException {
        // A missing or unreadable file raises FileNotFoundException here. The returned reader owns
        // the file stream and closes it.
        return FileUtil.newUTF8InputStreamReader(new FileInputStream(inputFile));
    }

    /**
     * Creates a buffered Unicode UTF-8 encoded Writer for a file. No byte order mark is written.
     * 
     * @param oututFile
     *            content to write to
     * @return UTF-8 encoded Writer
     * @throws java.io.FileNotFoundException
     */
    public static Writer newUTF8FileWriter(final File oututFile) throws FileNotFoundException {
        // Creates the file or truncates an existing one. Output is buffered, so nothing is sure to
        // reach disk until the writer is flushed or closed.
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(oututFile));
        OutputStreamWriter writer;
        try {
            writer = new OutputStreamWriter(outputStream, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so raise a runtime error
            throw new RuntimeException(String.format("the charset %s appears to be unsupported", "UTF-8"), e);
        }
        return writer;
    }

    /**
     * rename a file to a new name, keeping the parent directory the same. throws an exception on failure.
     * 
     * @param file
     *            to be renamed.
     * @param newName
     *            the new name to give the file.
     * @return the File that has been renamed.
     */
    public static File rename(File file, String newName) {
        // The parent is taken from the absolute path so that a bare relative name such as x.txt
        // still has a directory.
        File newFile = new File(file.getAbsoluteFile().getParentFile(), newName);
        // The passed File keeps its old path; callers should use the returned File afterwards.
        boolean success = file.renameTo(newFile);
        if (!success) {
            throw new RuntimeException(String.format("couldn't rename %s to %s", file.getAbsolutePath(),
                            newFile.getAbsolutePath()));
        }
        return newFile;
    }

    /**
     * Equivalent to {@code File.listFiles} except that the method returns an empty array instead of null.
     * 
     * @param directory to list files on
     */
    public static File[] listFiles(File directory) {
        // File.listFiles gives null when the path is not a directory or cannot be read.
        File[] files = directory.listFiles();
        return files != null ? files : new File[]{};
    }

    /**
     * Equivalent to {@code File.list} except that the method returns an empty array instead of null.
     * 
     * @param directory to list files on
     */
    public static String[] list(File directory) {
        String[] files = directory.list();
        return files != null ? files : new String[]{};
    }
    
    /**
     * recursively delete the file, logging a warning if it fails
     * 
     * @param file
     *            to delete
     */
    public static void deleteAndLogFailure(File file) {

        // Null and missing paths are ignored. Failures during deletion are only logged, never
        // thrown.
        if (file == null) {
            return;
        }

        try {
            if (file.exists()) {
                // Deletes directories together with their contents.
                FileUtils.forceDelete(file);
            }
        } catch (Exception ex) {
            S_LOGGER.warn(String.format("failed to delete %s %s", file.isDirectory() ? "directory" : "file", file.getAbsolutePath()), ex);
        }
    }

    /**
     * Maps a file id to a path relative to a cache root; '/'-separated segments become folders.
     *
     * @param fileId
     *            the id, e.g. "ab/cd/file.twbx"
     * @return the relative path
     * @throws IllegalArgumentException
     *             for an empty id, a leading '/', a '\\' or a "." or ".." segment
     */
    public static String fileIdToPath(String fileId) {
        // Rejects ids that are empty, start at the root, or use Windows separators.
        if (fileId == null || fileId.isEmpty() || fileId.startsWith("/") || fileId.contains("\\")) {
            throw new IllegalArgumentException("Invalid file id: " + fileId);
        }
        // split drops trailing empty strings, so ids like a//b and a/ pass. Only "." and ".."
        // segments fail.
        for (String segment : fileId.split("/")) {
            if (".".equals(segment) || UP.equals(segment)) {
                throw new IllegalArgumentException("Invalid file id: " + fileId);
            }
        }
        // E.g. ab/cd/file.twbx becomes ab\cd\file.twbx on Windows and stays unchanged elsewhere.
        return fileId.replace('/', File.separatorChar);
    }

    /**
     * recursively delete the path, logging a warning if it fails
     * 
     * @param path
     *            to delete
     */
    public static void deleteAndLogFailure(Path path) {

        if (path != null) {
            // toFile throws UnsupportedOperationException for paths outside the default file
            // system, and that exception is not caught.
            deleteAndLogFailure(path.toFile());
        }
    }
}
