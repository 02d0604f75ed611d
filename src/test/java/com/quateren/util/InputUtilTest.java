/*
 * Checks the InputUtil validators for card numbers, PINs and password rules, e-mail addresses,
 * dates and postcodes; each returns a normalised string or null on rejection. It also checks HTML
 * escaping and jar extraction.
 */
package com.quateren.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InputUtilTest {

    @Test
    void panPinEmailAndDateRules() {
        // Dashes are stripped from the result.
        assertEquals("4111111111111111", InputUtil.validPAN("4111-1111-1111-1111"));
        assertEquals("4222222222222", InputUtil.validPAN("4222222222222"));
        // Changing only the last digit, or dropping a digit, makes the number invalid, while a
        // 13-digit number passes.
        assertNull(InputUtil.validPAN("4111111111111112"));
        assertNull(InputUtil.validPAN("411111111111111"));

        assertEquals("abc123", InputUtil.validPIN("abc123"));
        // Without rules, six letters or digits pass; five, or any hyphen, fail.
        assertNull(InputUtil.validPIN("abc12"));
        assertNull(InputUtil.validPIN("abc-123"));
        CHPasswordParams rules = new CHPasswordParams();
        rules.MinLength = 6;
        rules.MinNumeric = 2;
        rules.MinSpecialCharacters = 1;
        // "pass12!" has seven characters, two digits and one special character; "pass1!x" has only
        // one digit and "pass123" has no special character.
        assertEquals("pass12!", InputUtil.validPIN("pass12!", rules));
        assertNull(InputUtil.validPIN("pass1!x", rules));
        assertNull(InputUtil.validPIN("pass123", rules));

        // Surrounding spaces are trimmed; a second '@', an empty domain label or a missing '@'
        // fails.
        assertEquals("a.b@example.org", InputUtil.validEMail(" a.b@example.org "));
        assertNull(InputUtil.validEMail("a@b@example.org"));
        assertNull(InputUtil.validEMail("a@.org"));
        assertNull(InputUtil.validEMail("ab.example.org"));

        // Dashes become slashes and a two-digit year becomes four digits; 29 February passes in
        // 2024 but not in 2023.
        assertEquals("02/29/2024", InputUtil.validMMDDYYYY("02-29-24"));
        assertNull(InputUtil.validMMDDYYYY("02/29/2023"));
        assertEquals("07/2025", InputUtil.validMMYYYY("07/25"));
        assertNull(InputUtil.validMMYYYY("13/25"));

        // Bounds 5 and 8 include the ends: "SW1A 1AA" is 8 characters, "SW1" is 3 and the last is
        // 11.
        assertEquals("SW1A 1AA", InputUtil.validAlphaZip("SW1A 1AA", 5, 8));
        assertNull(InputUtil.validAlphaZip("SW1", 5, 8));
        assertNull(InputUtil.validAlphaZip("SW1A 1AA 99", 5, 8));
    }

    @Test
    void escapingKeepsEntitiesAlreadyEscaped() {
        // Angle brackets, quotes, parentheses, plus, percent, semicolon and a bare '&' become
        // numeric entities, but the existing "&amp;" is left as it is.
        String once = InputUtil.escapeSpecialChars("<a href='x'>(1+1)%; &amp; & b</a>");
        assertEquals("&#60;a href=&#39;x&#39;&#62;&#40;1&#43;1&#41;&#37;&#59; &amp; &#38; b&#60;/a&#62;", once);
        // Escaping is idempotent: a second pass changes nothing.
        assertEquals(once, InputUtil.escapeSpecialChars(once));
        assertNull(InputUtil.escapeSpecialChars(null));
    }

    @Test
    void extractJarWritesAnEmptyEntryAsAnEmptyFile(@TempDir Path dir) throws Exception {
        File jar = dir.resolve("in.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // The directory entry and the empty entry get no data; only "conf/a.txt" has content.
            out.putNextEntry(new JarEntry("conf/"));
            out.putNextEntry(new JarEntry("conf/empty.txt"));
            out.putNextEntry(new JarEntry("conf/a.txt"));
            out.write("abc".getBytes());
            out.closeEntry();
        }
        Path outDir = Files.createDirectory(dir.resolve("out"));
        assertTrue(InputUtil.extractJarFile(jar.getPath(), outDir.toString()));
        assertTrue(Files.isRegularFile(outDir.resolve("conf/empty.txt")));
        assertEquals(0, Files.size(outDir.resolve("conf/empty.txt")));
        assertEquals("abc", Files.readString(outDir.resolve("conf/a.txt")));
    }
}
