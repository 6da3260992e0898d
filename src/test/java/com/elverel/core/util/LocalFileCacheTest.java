package com.elverel.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test builds its cache over a fresh temporary folder, so nothing cached by one test reaches
 * another.
 */
class LocalFileCacheTest {

    /** Fetches "content of <id>" and records each fetch. */
    static class RecordingCache extends LocalFileCache {
        final List<String> m_fetched = new ArrayList<>();

        RecordingCache(Path root) {
            // The counts 1, 1 are accepted; a 0 in the first place is rejected, as
            // badArgumentsFail checks.
            super(root.toString(), 1, 1);
        }

        @Override
        protected void requestFileFromStorage(String fileId, File file) throws Exception {
            m_fetched.add(fileId);
            Files.writeString(file.toPath(), "content of " + fileId);
        }
    }

    @Test
    void fetchesOnceThenServesFromDisk(@TempDir Path root) throws Exception {
        RecordingCache cache = new RecordingCache(root.resolve("cache"));
        File file = cache.getFile("ab/c.twbx");
        assertEquals(root.resolve("cache/ab/c.twbx").toFile(), file);
        assertEquals("content of ab/c.twbx", Files.readString(file.toPath()));
        assertEquals(file, cache.getFile("ab/c.twbx"));
        // Once getFile returns, its ".progress" sibling is gone.
        assertFalse(new File(file.getPath() + ".progress").exists());

        Path made = Files.writeString(root.resolve("made.txt"), "made here");
        File put = cache.putIntoLocalCache("made", made.toFile());
        assertEquals("made here", Files.readString(cache.getFile("made").toPath()));
        assertEquals(put, cache.getFile("made"));
        // Only the first id reaches storage: the repeated getFile and the put id are both served
        // from disk.
        assertEquals(List.of("ab/c.twbx"), cache.m_fetched);
    }

    @Test
    void putMovesABareFileNameAndCopiesFromTheCacheFolder(@TempDir Path root) throws Exception {
        RecordingCache cache = new RecordingCache(root);
        File bare = new File("LocalFileCacheTest-" + System.nanoTime() + ".txt");
        try {
            Files.writeString(bare.toPath(), "bare");
            assertEquals("bare", Files.readString(cache.putIntoLocalCache("bare", bare).toPath()));
            // A bare file name, with no folder, is moved into the cache, so the source disappears.
            assertFalse(bare.exists());
        } finally {
            // Bare names resolve against the working directory, so remove the file there even if
            // an assertion fails.
            Files.deleteIfExists(bare.toPath());
        }

        Path sibling = Files.writeString(root.resolve("sibling.txt"), "sibling");
        // A file that already sits in the cache folder is copied, leaving the source in place.
        assertEquals("sibling", Files.readString(cache.putIntoLocalCache("copy", sibling.toFile()).toPath()));
        assertTrue(Files.exists(sibling));
    }

    @Test
    void badArgumentsFail(@TempDir Path root) throws Exception {
        assertThrows(IllegalArgumentException.class, () -> new LocalFileCache(root.toString(), 0, 1) {
            @Override
            protected void requestFileFromStorage(String fileId, File file) {
            }
        });
        RecordingCache cache = new RecordingCache(root);
        // A null id gives null and fetches nothing.
        assertNull(cache.getFile(null));
        // An id escaping the cache root is refused before any fetch.
        assertThrows(IllegalArgumentException.class, () -> cache.getFile("../outside"));
        assertEquals(List.of(), cache.m_fetched);
    }
}
