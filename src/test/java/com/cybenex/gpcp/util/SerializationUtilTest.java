package com.cybenex.gpcp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybenex.gpcp.model.ProgrammerSettings;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SerializationUtilTest {

    @TempDir
    Path dir;
    String userDir;

    @BeforeEach
    void useTempDir() {
        userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.toString());
    }

    @AfterEach
    void restoreDir() {
        System.setProperty("user.dir", userDir);
    }

    @Test
    void settingsSaveAndLoadRoundTrip() throws Exception {
        assertFalse(SerializationUtil.settingsExist());
        ProgrammerSettings settings = new ProgrammerSettings();
        settings.setLastComPort("/dev/ttyUSB0");
        settings.setTimeZoneId("America/Chicago");
        settings.setLatitude(41.88);
        settings.setLongitude(-87.63);
        settings.setShowGettingStarted(false);
        SerializationUtil.saveSettings(settings);

        assertTrue(SerializationUtil.settingsExist());
        ProgrammerSettings loaded = SerializationUtil.loadSettings();
        assertEquals("/dev/ttyUSB0", loaded.getLastComPort());
        assertEquals("America/Chicago", loaded.getTimeZoneId());
        assertEquals(41.88, loaded.getLatitude());
        assertEquals(-87.63, loaded.getLongitude());
        assertFalse(loaded.isShowGettingStarted());
    }
}
