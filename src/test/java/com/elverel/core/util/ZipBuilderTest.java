/*
 * Writes a zip with ZipBuilder from a file on disk and from a stream, then reopens it with ZipFile
 * to check the entry names and the content. It also checks the errors for an unreadable source and
 * for adding after close.
 */
package com.elverel.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipBuilderTest {

    @Test
    void buildsZipWithFolders(@TempDir Path dir) throws Exception {
        Path source = Files.writeString(dir.resolve("f.txt"), "hello");
        Path zip = dir.resolve("my zip.zip");
        // With true as the second constructor argument, the listing is expected to hold an entry
        // for each parent folder ("dir/" and "dir/sub/") as well as the files.
        try (ZipBuilder builder = new ZipBuilder(zip, true)) {
            builder.addFile(source, Path.of("dir/sub/f.txt"));
            builder.addFile(new ByteArrayInputStream("streamed".getBytes()), Path.of("s.txt"));
        }
        try (ZipFile file = new ZipFile(zip.toFile())) {
            List<String> names = file.stream().map(ZipEntry::getName).sorted().collect(Collectors.toList());
            assertEquals(List.of("dir/", "dir/sub/", "dir/sub/f.txt", "s.txt"), names);
            assertEquals("hello", new String(file.getInputStream(file.getEntry("dir/sub/f.txt")).readAllBytes()));
        }
    }

    @Test
    void missingSourceOrClosedZipFails(@TempDir Path dir) throws Exception {
        ZipBuilder builder = new ZipBuilder(dir.resolve("z.zip"));
        IllegalArgumentException missing = assertThrows(IllegalArgumentException.class,
                () -> builder.addFile(Path.of("/no/such/file")));
        assertEquals("File must be readable at /no/such/file", missing.getMessage());
        // After close, adding from a stream fails with IllegalStateException instead of writing.
        builder.close();
        IllegalStateException closed = assertThrows(IllegalStateException.class,
                () -> builder.addFile(new ByteArrayInputStream(new byte[0]), Path.of("x")));
        assertEquals("Zipped file is not open, so cannot be accessed", closed.getMessage());
    }
}
