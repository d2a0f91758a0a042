/*
 * Drives the device jobs end to end: each test starts a StandInDevice behind a socat
 * pseudo-terminal pair, points ProgrammerSettings at the program's end of the pair, and runs a
 * service's task on the test thread through run. Results are checked as ReadWriteServiceStatus
 * values, and some tests then open the port with COMService directly to call its frame-level
 * steps, powering the timer up before timer commands and closing the port afterwards. The
 * StandInDevice options pick the case under test: a non-dimming timer, an uncalibrated timer, no
 * timer attached, or damaged check bytes.
 */
package com.cybenex.gpcp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybenex.gpcp.model.DimType;
import com.cybenex.gpcp.model.HourType;
import com.cybenex.gpcp.model.MonthType;
import com.cybenex.gpcp.model.ProgrammerProfile;
import com.cybenex.gpcp.model.ProgrammerSettings;
import com.cybenex.gpcp.model.Schedule;
import com.cybenex.gpcp.model.ScheduleDayType;
import com.cybenex.gpcp.model.ScheduleType;
import com.cybenex.gpcp.model.TimezoneType;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.concurrent.Task;

import jssc.SerialPort;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxToolkit;

/**
 * The device jobs through COMService and the COM services, against the stand-in over a real pty.
 */
class COMServiceTest {

    /**
     * A fresh folder for each test holds the socat links, so each test gets its own port paths.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startToolkit() throws Exception {
        // The services' tasks report progress through the JavaFX toolkit.
        FxToolkit.registerPrimaryStage();
    }

    /**
     * With null this names a path in the temp folder that nothing creates, so opening it fails as
     * it would for an absent port.
     */
    ProgrammerSettings settingsFor(StandInDevice device) {
        ProgrammerSettings settings = new ProgrammerSettings();
        settings.setLastComPort(device == null ? dir.resolve("nothing").toString() : device.port);
        return settings;
    }

    /**
     * Runs the task's work on the calling thread instead of starting the service, so the result is
     * ready on return; get hands back the computed value, or throws ExecutionException if the work
     * threw.
     */
    static <T> T run(Task<T> task) throws Exception {
        task.run();
        return task.get();
    }

    /**
     * Sets values in several parts of the profile so that a round trip dropping any of them fails
     * equals: Wednesday custom with events at 10:30 PM at dim level 3 and 2:05 AM off, Sunday
     * disabled, Monday dusk to dawn, and an override from November 15 to March 1 that spans the
     * year's end.
     */
    static ProgrammerProfile customProfile() {
        ProgrammerProfile profile = new ProgrammerProfile();
        profile.setTimeZone(TimezoneType.TZ_7);
        profile.setDstEnable(false);
        profile.setSelfTest(true);
        profile.setEnableSevenDay(true);
        // Schedules are indexed by the ScheduleDayType ordinal.
        Schedule wednesday = profile.getSchedules()[ScheduleDayType.WEDNESDAY.ordinal()];
        wednesday.setScheduleType(ScheduleType.CUSTOM);
        wednesday.setLightOnAtDusk(true);
        wednesday.setLightOffAtDawn(true);
        wednesday.setDuskDimType(DimType.DIM_8);
        wednesday.getCustomEvents()[0].setHour(HourType.HR10PM);
        wednesday.getCustomEvents()[0].setMin(30);
        wednesday.getCustomEvents()[0].setMode(DimType.DIM_3);
        wednesday.getCustomEvents()[1].setHour(HourType.HR2AM);
        wednesday.getCustomEvents()[1].setMin(5);
        wednesday.getCustomEvents()[1].setMode(DimType.DIM_OFF);
        Schedule sunday = profile.getSchedules()[ScheduleDayType.SUNDAY.ordinal()];
        sunday.setScheduleType(ScheduleType.DISABLE);
        profile.getSchedules()[ScheduleDayType.MONDAY.ordinal()].setScheduleType(ScheduleType.DUSK_TO_DAWN);
        profile.getSchedules()[ScheduleDayType.MONDAY.ordinal()].setDuskDimType(DimType.DIM_6);
        profile.getSystemOverride().setStartMonth(MonthType.NOVEMBER);
        profile.getSystemOverride().setStartDay(15);
        profile.getSystemOverride().setEndMonth(MonthType.MARCH);
        profile.getSystemOverride().setEndDay(1);
        return profile;
    }

    @Test
    void aWrittenProfileReadsBackTheSame() throws Exception {
        try (StandInDevice device = new StandInDevice(dir.resolve("port").toString(), dir)) {
            ProgrammerProfile written = customProfile();
            // The write must succeed against the default dimming timer first, since the read takes
            // its values from the memory that the write filled.
            assertEquals(ReadWriteServiceStatus.SUCCESS, run(new COMWriteService(settingsFor(device), written).createTask()));

            ProgrammerProfile read = new ProgrammerProfile();
            read.setIdentity("");
            assertEquals(ReadWriteServiceStatus.SUCCESS, run(new COMReadService(settingsFor(device), read, false).createTask()));
            // Equality over the whole profile shows the fields customProfile set came back from
            // the device memory.
            assertEquals(written, read);

            // The memory dump gives back what the write stored: time zone 7 without DST at 0x0A.
            COMService comService = new COMService();
            // The timer is powered up before readEE because the StandInDevice stays silent to
            // memory reads while unpowered.
            SerialPort port = comService.openSerialPort(device.port);
            comService.powerUp(port);
            byte[] memory = comService.readEE(port);
            comService.powerDown(port);
            comService.closeSerialPort(port);
            assertEquals(255, memory.length);
            assertEquals(7, memory[0x0A]);
            // The byte after the time zone holds its bitwise complement: ~7 is 0xF8, which as a
            // Java byte is -8.
            assertEquals((byte) ~7, memory[0x0B]);
        }
    }

    @Test
    void aNonDimmingTimerGetsFullLevelsAndAWarning() throws Exception {
        // --gps makes the timer report identity GPS, a timer without dimming.
        try (StandInDevice device = new StandInDevice(dir.resolve("port").toString(), dir, "--gps")) {
            ProgrammerProfile profile = customProfile();
            // The write still succeeds, with SUCCESS_DIMWARN, and changes the passed profile in
            // place: its identity becomes GPS, dimmed levels become DIM_FULL, and an off event
            // stays DIM_OFF.
            assertEquals(ReadWriteServiceStatus.SUCCESS_DIMWARN, run(new COMWriteService(settingsFor(device), profile).createTask()));
            Schedule wednesday = profile.getSchedules()[ScheduleDayType.WEDNESDAY.ordinal()];
            assertEquals("GPS", profile.getIdentity());
            assertEquals(DimType.DIM_FULL, wednesday.getDuskDimType());
            assertEquals(DimType.DIM_FULL, wednesday.getCustomEvents()[0].getMode());
            assertEquals(DimType.DIM_OFF, wednesday.getCustomEvents()[1].getMode());

            ProgrammerProfile detected = new ProgrammerProfile();
            // With the third argument true, the read reports this timer as not dimmable.
            assertEquals(ReadWriteServiceStatus.SUCCESS, run(new COMReadService(settingsFor(device), detected, true).createTask()));
            assertFalse(detected.isDimmable());
        }
    }

    @Test
    void anUncalibratedTimerIsNotWritten() throws Exception {
        // --uncalibrated fills memory bytes 0 to 6 with 0xFF, so the calibration block has no
        // valid check and the write ends with NOT_CALIBRATED.
        try (StandInDevice device = new StandInDevice(dir.resolve("port").toString(), dir, "--uncalibrated")) {
            assertEquals(ReadWriteServiceStatus.NOT_CALIBRATED, run(new COMWriteService(settingsFor(device), customProfile()).createTask()));
        }
    }

    @Test
    void nothingAnsweringIsReported() throws Exception {
        // A port path that does not exist gives ERROR_COULD_NOT_FIND_PORT, while a programmer box
        // that answers but whose timer commands get no reply gives ERROR_DEVICE_NOT_ATTACHED.
        assertEquals(ReadWriteServiceStatus.ERROR_COULD_NOT_FIND_PORT,
                run(new COMReadService(settingsFor(null), new ProgrammerProfile(), false).createTask()));
        try (StandInDevice device = new StandInDevice(dir.resolve("port").toString(), dir, "--no-timer")) {
            assertEquals(ReadWriteServiceStatus.ERROR_DEVICE_NOT_ATTACHED,
                    run(new COMWriteService(settingsFor(device), new ProgrammerProfile()).createTask()));
        }
    }

    @Test
    void damagedRepliesAreRefused() throws Exception {
        // The enquire packet the program sends carries a valid check over its first four bytes.
        assertTrue(COMService.validateCRC(COMService.PROGRAMMER_ENQUIRE_PACKET, 4));
        byte[] reply = {(byte) 0xAA, 0x02, 0x55, 0x06, 0x00};
        // The check is computed over the frame and stored at its end; changing a data byte
        // afterwards leaves it stale so validation fails, and a length of 6, past the array's end,
        // must give false rather than an exception.
        reply[4] = COMService.calcCRC(reply, 5);
        assertTrue(COMService.validateCRC(reply, 5));
        reply[3] = 0x07;
        assertFalse(COMService.validateCRC(reply, 5));
        assertFalse(COMService.validateCRC(reply, 6));

        try (StandInDevice device = new StandInDevice(dir.resolve("port").toString(), dir, "--damaged")) {
            COMService comService = new COMService();
            SerialPort port = comService.openSerialPort(device.port);
            comService.powerUp(port);
            // With the check byte of memory-read replies off by one, a block read gives null,
            // readTime throws IllegalStateException, and a full read through the service ends in
            // ERROR_FAILED_CHECKSUM.
            assertNull(comService.readBlock(port, (byte) 0x0A, (byte) 2));
            assertThrows(IllegalStateException.class, () -> comService.readTime(port, new ProgrammerProfile(), (byte) 0x0A));
            comService.closeSerialPort(port);
            assertEquals(ReadWriteServiceStatus.ERROR_FAILED_CHECKSUM,
                    run(new COMReadService(settingsFor(device), new ProgrammerProfile(), false).createTask()));
        }
    }

    @Test
    void aProgrammerThatStopsAnsweringFailsTheFirmwareAndTheDump() throws Exception {
        // A pty pair with nothing on the device end: writes go out, no reply comes back.
        String silent = dir.resolve("silent").toString();
        // The program's end is linked at silent and the other end at nobody, which no process
        // opens.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + silent,
                "pty,raw,echo=0,link=" + dir.resolve("nobody")).start();
        try {
            // Waits up to 100 times 50 ms, five seconds, for socat to create the link before it is
            // opened.
            for (int i = 0; i < 100 && !Files.exists(Path.of(silent)); i++) {
                Thread.sleep(50);
            }
            ProgrammerSettings settings = new ProgrammerSettings();
            settings.setLastComPort(silent);
            // With no acknowledgements coming back, uploading 11 zero bytes of firmware ends in
            // ERROR_FAILED_CHECKSUM, and a direct memory dump throws IllegalStateException.
            assertEquals(ReadWriteServiceStatus.ERROR_FAILED_CHECKSUM, run(new BootloaderService(settings, new byte[11]).createTask()));

            COMService comService = new COMService();
            SerialPort port = comService.openSerialPort(silent);
            assertThrows(IllegalStateException.class, () -> comService.readEE(port));
            comService.closeSerialPort(port);
        } finally {
            // join blocks until socat has exited, so its links are gone before JUnit deletes the
            // temp folder.
            socat.destroy();
            socat.onExit().join();
        }
    }

    @Test
    void thePortSearchFindsTheStandInAndFirmwareGoesOverInOrder() throws Exception {
        try (StandInDevice device = new StandInDevice("/dev/ttyUSB9", dir)) {
            COMSearchService search = new COMSearchService();
            search.setStartComPort(dir.resolve("stale").toString());
            // The search starts at a path in the temp folder that does not exist and must move
            // past it to return the device's path.
            assertEquals("/dev/ttyUSB9", run(search.createTask()));

            COMService comService = new COMService();
            SerialPort port = comService.openSerialPort(device.port);
            // Version 0x0103 arrives low byte first, 0x03 then 0x01, and getProgrammerVersion must
            // join them back into 0x0103.
            assertEquals(0x0103, comService.getProgrammerVersion(port));
            comService.closeSerialPort(port);

            // Bytes 0 to 24; the StandInDevice refuses any chunk whose offset differs from the
            // count already received, so the logged total of 25 shows every chunk arrived in order
            // before the reset.
            byte[] firmware = new byte[25];
            for (int i = 0; i < firmware.length; i++) {
                firmware[i] = (byte) i;
            }
            assertEquals(ReadWriteServiceStatus.SUCCESS, run(new BootloaderService(settingsFor(device), firmware).createTask()));
            assertEquals("reset after 25 firmware bytes", device.awaitLog("reset"));
        }
    }
}
