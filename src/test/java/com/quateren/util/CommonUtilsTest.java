/*
 * Tests helper methods for yes/no words, for arrays that must be complete, for emptiness checks,
 * and for loading Properties files.
 */
package com.quateren.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommonUtilsTest {

    @Test
    void affirmativeAndNegativeWords() {
        assertTrue(CommonUtils.isAffirmative("yes"));
        // Matching ignores case, and "1" counts as affirmative.
        assertTrue(CommonUtils.isAffirmative("On"));
        assertTrue(CommonUtils.isAffirmative("1"));
        // Only whole words match; an abbreviation such as "y" is rejected.
        assertFalse(CommonUtils.isAffirmative("y"));
        assertFalse(CommonUtils.isAffirmative(null));
        assertTrue(CommonUtils.isNegative("OFF"));
        assertFalse(CommonUtils.isNegative("maybe"));
    }

    @Test
    void arraysMustBeFilledWithoutNullOrZero() {
        assertTrue(CommonUtils.isNonNull(new String[] {"a", "b"}));
        assertFalse(CommonUtils.isNonNull(new String[] {"a", null}));
        // An empty array is not counted as filled, and neither is null.
        assertFalse(CommonUtils.isNonNull(new String[0]));
        assertFalse(CommonUtils.isNonNull(null));
        assertTrue(CommonUtils.isNonZero(new int[] {80, 443}));
        assertFalse(CommonUtils.isNonZero(new int[] {80, 0}));
        assertFalse(CommonUtils.isNonZero(null));
        assertTrue(CommonUtils.isEmpty(Collections.emptyMap()));
        // An array holding one null element still has a length of one, so it is not empty.
        assertFalse(CommonUtils.isEmpty(new Object[] {null}));
    }

    @Test
    void propertiesFromFileElseEmpty(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("dao.properties");
        Files.writeString(file, "x.dao.classname=Foo\n");
        assertEquals("Foo", CommonUtils.getProperties(file.toString()).getProperty("x.dao.classname"));
        // A missing file yields empty Properties rather than an exception.
        assertTrue(CommonUtils.getProperties(dir.resolve("absent.properties").toString()).isEmpty());
    }
}
