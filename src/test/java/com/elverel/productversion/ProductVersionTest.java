/*
 * Checks the version values ProductVersion reads from the shipped buildversion.properties, then
 * loads a second copy of the class from an isolated class loader whose first entry is a temp
 * directory holding different properties. That copy reads the file written here, and its methods
 * are called by reflection because its Class differs from the compiled one.
 */
package com.elverel.productversion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProductVersionTest {

    @Test
    void readsTheShippedBuildVersion() {
        assertEquals("20251.25.0000.0000", ProductVersion.getAppBuildVersion());
        assertEquals("2025.1", ProductVersion.getVersionString());
    }

    @Test
    void unreleasedBuildUsesCodenameAndDatedDevVersion(@TempDir Path dir) throws Exception {
        Path properties = Files.writeString(dir.resolve("buildversion.properties"),
                "codename=next\nshort=0.0\nbuild-string=20261.0.0.0\nisbeta=true\nisinterim=false\nisenhanced-diagnostics=false\n");
        // The location of the compiled classes, so the fresh loader can find ProductVersion
        // itself.
        URL classes = ProductVersion.class.getProtectionDomain().getCodeSource().getLocation();
        // a fresh copy of the class that reads the file above as its resource
        try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toUri().toURL(), classes}, null)) {
            // A null parent means nothing is delegated to the application loader, so the class is
            // defined again and its static state is read afresh.
            Class<?> fresh = loader.loadClass(ProductVersion.class.getName());
            assertEquals("next", fresh.getMethod("getVersionString").invoke(null));
            String dev = (String) fresh.getMethod("getDevVersion").invoke(null);
            String expected = System.getenv("dev_version_string");
            // If dev_version_string is set, it must be returned as is; otherwise the value is the
            // build's 20261 followed by groups of 2, 4 and 4 digits.
            assertTrue(expected == null ? dev.matches("20261\\.\\d{2}\\.\\d{4}\\.\\d{4}") : dev.equals(expected), dev);
        }
    }
}
