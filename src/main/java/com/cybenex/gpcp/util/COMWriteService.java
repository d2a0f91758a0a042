/*
 * Programs a PhotoClock over a serial port as a JavaFX background Service: each run opens the port
 * named in the saved settings, powers the device up, checks that it answers and stores its
 * identity in the profile. dimFix then adjusts the profile's schedules, and the values are sent in
 * a fixed order: time, then a schedule and a dusk-dim entry per ScheduleDayType, then self-test
 * and default bytes and override seasons, then a calibration check and a wait for end of
 * transmission. Each step updates the task's message and progress, and a failed step skips the
 * later writes. Once writing has begun, the port is powered down and closed before a single
 * ReadWriteServiceStatus is returned.
 */
package com.cybenex.gpcp.util;

import com.cybenex.gpcp.model.CustomEvent;
import com.cybenex.gpcp.model.DimType;
import com.cybenex.gpcp.model.HourType;
import com.cybenex.gpcp.model.ProgrammerProfile;
import com.cybenex.gpcp.model.ProgrammerSettings;
import com.cybenex.gpcp.model.Schedule;
import com.cybenex.gpcp.model.ScheduleDayType;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import jssc.SerialPort;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tasks of this service report a ReadWriteServiceStatus as their value; JavaFX calls createTask on
 * each start or restart, so every run gets a fresh Task over the same settings, profile and
 * COMService.
 */
public class COMWriteService extends Service<ReadWriteServiceStatus> {

    private static final Logger LOGGER = LoggerFactory.getLogger(COMWriteService.class);
    /**
     * One COMService is shared by all tasks this service creates and carries out each port
     * operation.
     */
    final COMService comService;
    final ProgrammerSettings settings;
    /**
     * The profile is both written to the device and changed by a run: its identity is set, and
     * dimFix may rewrite dim modes in place.
     */
    final ProgrammerProfile profile;

    public COMWriteService(ProgrammerSettings settings, ProgrammerProfile profile) {
        this.settings = settings;
        this.profile = profile;
        comService = new COMService();
    }

    /**
     * Checks for Dimmable type in schedules when this is not supported for a
     * non-dimmable PhotoClock program, and resets such values to full.
     *
     * @return true if we found a problem.
     */
    private boolean dimFix() {
        // A dimmable device accepts every dim level, so nothing is changed and no warning is
        // raised.
        if (profile.isDimmable()) {
            return false;
        }

        boolean dimWarn = false;

        for (Schedule schedule : profile.getSchedules()) {
            // Schedule types other than the two handled cases match no case and are left
            // unchanged.
            switch (schedule.getScheduleType()) {
                case DUSK_TO_DAWN:
                    if (schedule.getDuskDimType() != DimType.DIM_OFF
                            && schedule.getDuskDimType() != DimType.DIM_FULL) {
                        LOGGER.warn("Dimmable DuskDim Value found while programming non-dimmable PhotoClock: {}", schedule);
                        schedule.setDuskDimType(DimType.DIM_FULL);
                        dimWarn = true;
                    }
                    break;
                case CUSTOM:
                    // A custom schedule's dusk dim only matters when the light turns on at dusk,
                    // so it is checked only then.
                    if (schedule.isLightOnAtDusk()
                            && schedule.getDuskDimType() != DimType.DIM_OFF
                            && schedule.getDuskDimType() != DimType.DIM_FULL) {
                        LOGGER.warn("Dimmable DuskDim Value found while programming non-dimmable PhotoClock: {}", schedule);
                        schedule.setDuskDimType(DimType.DIM_FULL);
                        dimWarn = true;
                    }

                    for (CustomEvent customEvent : schedule.getCustomEvents()) {
                        // Disabled events are skipped; an enabled event whose mode is neither
                        // DIM_OFF nor DIM_FULL is set to DIM_FULL, and the method then returns
                        // true.
                        if (!customEvent.getHour().equals(HourType.DISABLED)
                                && customEvent.getMode() != DimType.DIM_OFF
                                && customEvent.getMode() != DimType.DIM_FULL) {
                            LOGGER.warn("Dimmable Custom Event Value found while programming non-dimmable PhotoClock: {} {}", schedule, customEvent);
                            customEvent.setMode(DimType.DIM_FULL);
                            dimWarn = true;
                        }
                    }
                    break;
            }
        }

        // True once any value was replaced; the caller turns this into SUCCESS_DIMWARN when the
        // write otherwise succeeds.
        return dimWarn;
    }

    @Override
    protected Task<ReadWriteServiceStatus> createTask() {
        return new Task<ReadWriteServiceStatus>() {

            @Override
            protected ReadWriteServiceStatus call() {
                LOGGER.debug("Starting COM Write");
                updateMessage("Checking Serial Port");
                double pctComplete = 0;
                updateProgress(0, 0);
                boolean isSuccess = true;
                // isCalibrated starts true, so a failure before the calibration check is reported
                // as ERROR_FAILED_CHECKSUM rather than NOT_CALIBRATED.
                boolean isCalibrated = true;

                SerialPort serialPort = comService.openSerialPort(settings.getLastComPort());
                // Returned before powerUp, so on this path there is no power or port to release.
                if (serialPort == null) {
                    return ReadWriteServiceStatus.ERROR_COULD_NOT_FIND_PORT;
                }

                updateMessage("Powering up");
                pctComplete = .05;
                updateProgress(pctComplete, 1);
                LOGGER.debug("Write: Powering up Photoclock");
                comService.powerUp(serialPort);

                updateMessage("Enquiring");
                pctComplete = .1;
                updateProgress(pctComplete, 1);
                //test for communication
                if (!comService.enquireGPS(serialPort)) {
                    //if we can't enquire then we have a problem.
                    comService.powerDown(serialPort);
                    // The device is powered down and the port closed before returning, so the port
                    // is released even though no write was attempted.
                    comService.closeSerialPort(serialPort);

                    return ReadWriteServiceStatus.ERROR_DEVICE_NOT_ATTACHED;
                }
                //get the GPS model
                byte[] gps = comService.identifyGPS(serialPort);
                // The identity is stored before dimFix, and dimFix runs before any write, so the
                // device receives the adjusted dim values.
                profile.setIdentity(gps);
                boolean dimWarn = dimFix();

                LOGGER.debug("GPS TYPE:" + profile.getIdentity());

                pctComplete = .12;
                updateProgress(pctComplete, 1);

                // An exception from the writes below lands in the catch at the end, marks the run
                // as failed and still reaches the power-down and close that follow.
                try {
                    updateMessage("Writing Time");
                    pctComplete = .15;
                    updateProgress(pctComplete, 1);
                    LOGGER.debug("Writing Time");

                    if (!comService.writeTime(serialPort, profile, (byte) 10)) {
                        LOGGER.error("Error writing timezone info");
                        isSuccess = false;
                    }

                    if (isSuccess) {
                        LOGGER.debug("Writing Schedules");

                        int index = 0;
                        // Schedules are matched to day types by position: the i-th ScheduleDayType
                        // constant writes profile.getSchedules()[i]. The array therefore needs at
                        // least as many entries as there are constants; otherwise the index error
                        // is caught below as a failure.
                        for (ScheduleDayType scheduleDayType : ScheduleDayType.values()) {
                            updateMessage("Writing Schedule:" + scheduleDayType);
                            // Progress climbs from 0.15 by 0.1 per day type, for example 0.25 and
                            // then 0.35, before being set to 0.9 for the override step.
                            pctComplete += .1;
                            updateProgress(pctComplete, 1);

                            LOGGER.debug("Writing {} index {}", scheduleDayType, index);
                            if (!comService.writeSchedule(serialPort, profile, profile.getSchedules()[index], scheduleDayType.getMemLoc())) {
                                LOGGER.error("Error writing " + scheduleDayType);
                                isSuccess = false;
                                // break stops at the first failing day type, but the self-test and
                                // default bytes below are still written because they sit in the
                                // same isSuccess block, which was entered before the loop.
                                break;
                            }
                            if (!comService.writeScheduleDuskDim(serialPort, profile, profile.getSchedules()[index], scheduleDayType.getDuskDimLoc())) {
                                LOGGER.error("Error writing " + scheduleDayType);
                                isSuccess = false;
                                break;
                            }
                            index++;

                        }
                        LOGGER.debug("Writing Self Test Byte");
                        comService.writeSelfTest(serialPort, profile);
                        LOGGER.debug("Writing Default Byte");
                        comService.writeDefault(serialPort, profile);
                    }

                    if (isSuccess) {
                        LOGGER.debug("Writing Override");
                        updateMessage("Writing Override:");
                        pctComplete = .9;
                        updateProgress(pctComplete, 1);

                        if (!comService.writeOverrideSeason(serialPort, profile.getSystemOverride())) {
                            isSuccess = false;
                            LOGGER.error("Error writing override seasons");
                        }
                    }

                    if (isSuccess) {
                        LOGGER.debug("Writing Override");
                        updateMessage("Writing Override:");
                        pctComplete = .92;
                        updateProgress(pctComplete, 1);

                    }

                    updateMessage("Waiting for commit");
                    pctComplete = .95;
                    updateProgress(pctComplete, 1);

                    //Test to make sure the clock is calibrated
                    isCalibrated = comService.isCalibrated(serialPort);
                    // The calibration check runs even after an earlier write failure, so
                    // NOT_CALIBRATED is returned whenever this check fails and no exception came
                    // first.
                    if (!isCalibrated) {
                        isSuccess = false;
                        LOGGER.error("Device is not calibrated");
                    }

                    /*
                     * Wait up to about ten seconds for the device to signal
                     * end of transmission.
                     */
                    if (isSuccess) {
                        int timeout = 10;
                        // With timeout at 10, the loop checks for end of transmission up to ten
                        // times and breaks on the tenth failed check, with nine sleeps of 1000 ms
                        // in between; ending this way does not clear isSuccess.
                        while (!comService.eotGPS(serialPort)) {
                            timeout--;
                            if (timeout == 0) {
                                break;
                            }

                            try {
                                // Progress moves from 0.95 by 0.01 per wait and is capped at 1.0.
                                pctComplete += .01;
                                if (pctComplete >= 1.0) {
                                    pctComplete = 1.0;
                                }
                                updateProgress(pctComplete, 1);
                                Thread.sleep(1000);
                            } catch (Exception ex) {
                                // A failed or interrupted sleep is only logged, and the loop goes
                                // on to the next check.
                                LOGGER.error("Exception w/ Thread Sleep", ex);
                            }
                        }
                    }

                } catch (Exception ex) {
                    LOGGER.error("Error writing the PhotoClock II", ex);
                    isSuccess = false;
                }

                LOGGER.debug("isSuccess: {}", isSuccess);
                LOGGER.debug("isCalibrated: {}", isCalibrated);
                updateMessage("Writing Complete");
                // Progress is reset to zero once the work is done.
                updateProgress(0, 1);
                LOGGER.debug("Write:Powering down PhotoClock II");
                // Reached after success, after a failed step or after an exception caught above,
                // so the device is powered down and the port closed in each of those cases.
                comService.powerDown(serialPort);
                comService.closeSerialPort(serialPort);

                // Order of outcomes: success with dim changes, then plain success, then
                // NOT_CALIBRATED, and every other failure, including caught exceptions, maps to
                // ERROR_FAILED_CHECKSUM.
                if (isSuccess && dimWarn) {
                    return ReadWriteServiceStatus.SUCCESS_DIMWARN;
                }

                if (isSuccess) {
                    return ReadWriteServiceStatus.SUCCESS;
                }

                if (!isCalibrated) {
                    return ReadWriteServiceStatus.NOT_CALIBRATED;
                }

                return ReadWriteServiceStatus.ERROR_FAILED_CHECKSUM;
            }
        };
    }
}
