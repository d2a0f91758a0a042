/*
 * Checks that SerializationUtil's settings and profile files come back unchanged after a save and
 * load, that loading a missing profile fails with SerializationException, and that a save which
 * fails partway reports it and leaves the earlier file loadable. Each test points the user.dir
 * system property at a fresh temp folder and restores it afterwards, so settingsExist starts out
 * false and other tests see the original directory.
 */
package com.cybenex.gpcp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybenex.gpcp.model.DimType;
import com.cybenex.gpcp.model.HourType;
import com.cybenex.gpcp.model.MonthType;
import com.cybenex.gpcp.model.ProgrammerProfile;
import com.cybenex.gpcp.model.ProgrammerSettings;
import com.cybenex.gpcp.model.Schedule;
import com.cybenex.gpcp.model.ScheduleType;
import com.cybenex.gpcp.model.TimezoneType;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SerializationUtilTest {

    @TempDir
    Path dir;
    /**
     * Holds the user.dir in force before the test, which restoreDir puts back.
     */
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
        // In a fresh temp folder no settings have been saved yet.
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
        // Exact double equality: the coordinates must come back unchanged, not merely close.
        assertEquals(41.88, loaded.getLatitude());
        assertEquals(-87.63, loaded.getLongitude());
        assertFalse(loaded.isShowGettingStarted());
    }

    @Test
    void profileSaveAndLoadRoundTrip() throws Exception {
        ProgrammerProfile profile = new ProgrammerProfile();
        profile.setIdentity("GPS");
        profile.setTimeZone(TimezoneType.TZ_8);
        profile.setSelfTest(true);
        profile.setEnableSevenDay(true);
        // Index 5 of the schedules array; the override below runs from November 20 to February 28,
        // across the year's end.
        Schedule friday = profile.getSchedules()[5];
        friday.setScheduleType(ScheduleType.CUSTOM);
        friday.setLightOnAtDusk(true);
        friday.setDuskDimType(DimType.DIM_6);
        friday.getCustomEvents()[0].setHour(HourType.HR11PM);
        friday.getCustomEvents()[0].setMin(15);
        friday.getCustomEvents()[0].setMode(DimType.DIM_OFF);
        profile.getSystemOverride().setStartMonth(MonthType.NOVEMBER);
        profile.getSystemOverride().setStartDay(20);
        profile.getSystemOverride().setEndMonth(MonthType.FEBRUARY);
        profile.getSystemOverride().setEndDay(28);

        String file = dir.resolve("friday.rps").toString();
        SerializationUtil.saveProfile(file, profile);
        ProgrammerProfile loaded = SerializationUtil.loadProfile(file);
        assertEquals(profile, loaded);
        // Equal profiles must also hash alike, or they would misbehave as keys in hash-based
        // collections.
        assertEquals(profile.hashCode(), loaded.hashCode());

        // A profile file that does not exist surfaces as SerializationException.
        assertThrows(SerializationException.class, () -> SerializationUtil.loadProfile(dir.resolve("none.rps").toString()));
    }

    @Test
    void aSaveThatFailsSaysSoAndKeepsTheFileThatWasThere() throws Exception {
        ProgrammerSettings settings = new ProgrammerSettings();
        settings.setLastComPort("/dev/ttyUSB0");
        SerializationUtil.saveSettings(settings);
        // A getter that throws makes serialization fail partway; the save must report
        // SerializationException, and the settings saved just before must still load with their
        // port.
        ProgrammerSettings unwritable = new ProgrammerSettings() {
            @Override
            public String getLastComPort() {
                throw new IllegalStateException("cannot be written");
            }
        };
        assertThrows(SerializationException.class, () -> SerializationUtil.saveSettings(unwritable));
        assertEquals("/dev/ttyUSB0", SerializationUtil.loadSettings().getLastComPort());

        String file = dir.resolve("saved.rps").toString();
        SerializationUtil.saveProfile(file, new ProgrammerProfile());
        // The same holds for a profile file: after the failed save it still loads as the new
        // profile saved first.
        ProgrammerProfile unwritableProfile = new ProgrammerProfile() {
            @Override
            public String getIdentity() {
                throw new IllegalStateException("cannot be written");
            }
        };
        assertThrows(SerializationException.class, () -> SerializationUtil.saveProfile(file, unwritableProfile));
        assertEquals(new ProgrammerProfile(), SerializationUtil.loadProfile(file));
    }
}
