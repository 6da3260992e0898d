/*
 * Pins how toResourcesEntryName maps paths under one Resources/ prefix and how
 * resourceContentSizeInBytes counts bytes, null and empty input included.
 */
package com.elverel.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ArchiveResourceLocationsTest {

    @Test
    void mapsPathsUnderResources() {
        // A ".." segment is dropped rather than resolved, and backslashes also split segments.
        assertEquals("Resources/a/b.png", ArchiveResourceLocations.toResourcesEntryName("a\\..\\b.png"));
        assertEquals("Resources/x/y", ArchiveResourceLocations.toResourcesEntryName("/Resources/Resources/x/./y"));
        assertEquals("Resources/data/Resources/z", ArchiveResourceLocations.toResourcesEntryName("data/Resources/z"));
        // é is two bytes in UTF-8, so bytes are counted, not characters.
        assertEquals(2, ArchiveResourceLocations.resourceContentSizeInBytes("é"));
    }

    @Test
    void emptyInputs() {
        assertEquals("", ArchiveResourceLocations.toResourcesEntryName(null));
        // A path that reduces to no segments gives "", not a bare Resources/.
        assertEquals("", ArchiveResourceLocations.toResourcesEntryName("/Resources/./"));
        assertEquals(0, ArchiveResourceLocations.resourceContentSizeInBytes(null));
    }
}
