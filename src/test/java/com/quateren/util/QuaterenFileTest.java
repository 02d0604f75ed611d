/*
 * Checks that QuaterenFile splits a path into a directory that keeps its trailing slash and a file
 * name; a bare name gives an empty directory.
 */
package com.quateren.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class QuaterenFileTest {

    @Test
    void splitsAPathIntoDirectoryAndName() {
        assertEquals("/tmp/", QuaterenFile.getFileDir("/tmp/a.txt"));
        assertEquals("a.txt", QuaterenFile.getFileName("/tmp/a.txt"));
        assertEquals("", QuaterenFile.getFileDir("a.txt"));
        assertEquals("a.txt", QuaterenFile.getFileName("a.txt"));
    }
}
