/*
 * Exercises FileUtil in a JUnit temporary directory: UTF-8 reading past a byte-order mark, UTF-8
 * writing, resolving relative files, renaming, listing, recursive deletion and turning
 * slash-separated file ids into platform paths. A second test pins the failures expected for paths
 * above the root, missing files and malformed ids.
 */
package com.elverel.utils.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {

    @Test
    void utf8ReadWriteAndFileOperations(@TempDir Path dir) throws Exception {
        // EF BB BF is the UTF-8 byte-order mark, so the reader is expected to skip it and yield
        // only 'a'.
        File bom = Files.write(dir.resolve("bom.txt"), new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a'}).toFile();
        try (Reader reader = FileUtil.newUTF8FileReader(bom)) {
            assertEquals('a', reader.read());
            assertEquals(-1, reader.read());
        }
        File written = dir.resolve("w.txt").toFile();
        try (Writer writer = FileUtil.newUTF8FileWriter(written)) {
            writer.write("é");
        }
        // é must be stored as the UTF-8 bytes C3 A9, whatever the platform's default encoding.
        assertArrayEquals(new byte[] {(byte) 0xC3, (byte) 0xA9}, Files.readAllBytes(written.toPath()));

        File sub = dir.resolve("sub").toFile();
        // sub has not been created, yet ".." from it is expected to resolve to dir/x.
        assertEquals(new File(dir.toFile(), "x"), FileUtil.getRelativeFile(sub, "..", "x"));
        File renamed = FileUtil.rename(written, "r.txt");
        assertEquals(dir.resolve("r.txt").toFile(), renamed);
        assertEquals(Set.of("bom.txt", "r.txt"), Set.of(FileUtil.list(dir.toFile())));
        // sub still does not exist, and both listings must come back as empty arrays, not null.
        assertEquals(0, FileUtil.listFiles(sub).length);
        assertEquals(0, FileUtil.list(sub).length);

        Files.createDirectories(dir.resolve("tree/a"));
        Files.writeString(dir.resolve("tree/a/f"), "x");
        // tree holds a subdirectory with a file in it, so the deletion has to be recursive.
        FileUtil.deleteAndLogFailure(dir.resolve("tree"));
        assertFalse(Files.exists(dir.resolve("tree")));

        // Forward slashes in the id become File.separator.
        assertEquals("ab" + File.separator + "cd" + File.separator + "f.twbx", FileUtil.fileIdToPath("ab/cd/f.twbx"));
    }

    @Test
    void badPathsFail(@TempDir Path dir) {
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> FileUtil.getRelativeFile(new File("/"), ".."));
        // Going above the filesystem root has no target, so it must fail with this exact message.
        assertEquals("getRelativeFile failed when trying to specify the file //..", e.getMessage());
        assertThrows(RuntimeException.class, () -> FileUtil.rename(dir.resolve("none").toFile(), "x"));
        // Ids that are empty, absolute, use backslashes, or contain "." or ".." segments are each
        // rejected. Each id is passed as the assertion message, so a failure names the id.
        for (String id : new String[] {"", "/abs", "a\\b", "a/../b", "./a", ".."}) {
            assertThrows(IllegalArgumentException.class, () -> FileUtil.fileIdToPath(id), id);
        }
    }
}
