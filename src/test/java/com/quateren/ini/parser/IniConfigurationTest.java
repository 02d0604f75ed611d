/*
 * Checks IniConfiguration's loading of ini files from the conf directory under the quateren.home
 * system property, and IniParser's handling of bad or section-less text. An application-specific
 * section is returned when its generic name is asked for, and keys it lacks are filled from
 * built-in defaults.
 */
package com.quateren.ini.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IniConfigurationTest {

    @TempDir
    Path home;

    @AfterEach
    void clearHome() {
        // Cleared after every test, so the home of one test's temporary directory does not leak
        // into other tests.
        System.clearProperty("quateren.home");
    }

    @Test
    void loadsConfDirWithAppSectionFirstAndDefaultsFilledIn() throws Exception {
        Path conf = Files.createDirectories(home.resolve("conf"));
        Files.writeString(conf.resolve("db.ini"),
                "# database settings\n"
                + "[quateren/db/dbconfig]\n"
                + "DbType=mysql\n"
                + "MaxConnections=8\n"
                + "\n"
                + "[quateren/myapp/db/dbconfig]\n"
                + "DbType = oracle\n"
                + "[quateren/db/primarydb]\n"
                + "URL.1=jdbc:mariadb://127.0.0.1:3306/test?user=root&useSsl=false\n");
        // A key before any section makes this file invalid, yet loading still succeeds and the
        // other files are read.
        Files.writeString(conf.resolve("broken.ini"), "Key=value before any section\n");
        // Only .ini files are read, so this section must be absent later.
        Files.writeString(conf.resolve("notes.txt"), "[quateren/config]\nName=ignored\n");
        System.setProperty("quateren.home", home.toString());

        IniConfiguration ini = new IniConfiguration("myapp");
        ini.loadIniFiles();

        IniSection db = ini.getSection("quateren/db/dbconfig");
        // Asking for the generic name returns the "myapp" variant, since the configuration was
        // created for that application.
        assertEquals("quateren/myapp/db/dbconfig", db.getSectionName());
        // Spaces around "=" are trimmed from the value.
        assertEquals("oracle", db.getStringValue("DbType"));
        // missing keys come from the generic defaults, not from the file's generic section
        assertEquals("32", db.getStringValue("MaxConnections"));
        // The value contains "=" and "&" and is kept whole, so a line is split only at its first
        // "=".
        assertEquals("jdbc:mariadb://127.0.0.1:3306/test?user=root&useSsl=false",
                ini.getSection("quateren/db/primarydb").getStringValue("URL.1"));
        assertNull(ini.getSection("quateren/config"));
    }

    @Test
    void parserRejectsLinesOutsideSectionsAndAnswersNullWithoutSections() throws Exception {
        IniParser parser = new IniParser();
        assertThrows(InvalidIniFormatException.class, () -> parser.parse(new StringReader("a=b\n[s]\n")));
        assertThrows(InvalidIniFormatException.class, () -> parser.parse(new StringReader("[s]\nno equals sign\n")));
        // Text with no section at all, here only a comment, parses to null rather than an empty
        // result.
        assertNull(parser.parse(new StringReader("; only a comment\n")));
    }
}
