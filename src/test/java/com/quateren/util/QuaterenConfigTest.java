/*
 * Writes ini files under a temporary quateren.home and reads them through QuaterenConfig and
 * ConfigReadUtil, while capturing library log messages through a callback. The checks cover string
 * and integer reads, a file that is not read, required values, backup-prefixed keys and numbered
 * sets. The previous callback and the home property are restored at the end.
 */
package com.quateren.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuaterenConfigTest {

    @Test
    void readsIniFilesUnderHomeAndLogsThroughCallback(@TempDir Path home) throws Exception {
        Path conf = Files.createDirectories(home.resolve("conf"));
        Files.writeString(conf.resolve("aas.ini"), "# transport\n[quateren/aas]\nPrimaryHostName = localhost\n"
                + "PrimaryPort=abc\nPrimaryBkup2Port=9701\nHost1=h1\n");
        // A ".ini.bak" file is not read, so its PrimaryTimeout stays absent.
        Files.writeString(conf.resolve("aas.ini.bak"), "[quateren/aas]\nPrimaryTimeout=1\n");
        List<String> log = new ArrayList<>();
        // The callback receives a level and a message; the old one is kept so it can be restored.
        LibInform previous = LibInformant.setLoggingCallback((level, msg) -> log.add(level + " " + msg));
        System.setProperty("quateren.home", home.toString());
        try {
            QuaterenConfig cfg = new QuaterenConfig();
            assertEquals("localhost", cfg.GetConfigString("quateren/aas/PrimaryHostName"));
            // "abc" is not a number, so the integer read gives -1 and logs a level-3 message.
            assertEquals(-1, cfg.GetConfigInt("quateren/aas/PrimaryPort"));
            assertFalse(cfg.ConfigParamExists("quateren/aas/PrimaryTimeout"));

            ConfigReadUtil read = new ConfigReadUtil(cfg, "quateren/aas/", "Primary");
            // Each read returns a pair: whether a valid value was found, then the value.
            assertArrayEquals(new Object[] {true, "localhost"},
                    read.getConfigValString("HostName", "x", ConfigReadUtil.LogOpt.SHOW_IF_SET, true));
            // A value that is set but not a number gives false and null; the default 9600 is not
            // used.
            assertArrayEquals(new Object[] {false, null},
                    read.getConfigValInt("Port", 9600, ConfigReadUtil.LogOpt.SHOW_IF_SET, false));
            // An absent key gives false with the default 30.
            assertArrayEquals(new Object[] {false, 30},
                    read.getConfigValInt("Timeout", 30, ConfigReadUtil.LogOpt.SHOW_IF_SET, false));
            // Backup 2 reads the key "PrimaryBkup2Port".
            assertArrayEquals(new Object[] {true, 9701}, read.getBkupConfigValInt(2, "Port"));
            // With no prefix, "Host1" and "Host2" are read; Host2 is missing and required, so the
            // flag is false and its slot is "".
            assertArrayEquals(new Object[] {false, "h1", ""},
                    new ConfigReadUtil(cfg, "quateren/aas/", null).getConfigValSet("Host", 2,
                            ConfigReadUtil.LogOpt.SHOW_NOTHING, true));
            assertTrue(log.contains("2 PrimaryHostName is localhost"));
            assertTrue(log.contains("3 Integer config value is not a number"));
            assertTrue(log.contains("3 quateren/aas/Host2 is required"));
        } finally {
            System.clearProperty("quateren.home");
            LibInformant.setLoggingCallback(previous);
        }
    }
}
