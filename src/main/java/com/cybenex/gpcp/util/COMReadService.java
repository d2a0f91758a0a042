/*
 * Reads a device's settings over serial into a ProgrammerProfile as a JavaFX background task. It
 * opens the saved port, powers the device up, checks that it answers the enquiry and stores its
 * identity in the profile. Unless detectOnly is set, it then reads the time, each day schedule
 * with its dusk-dim times, the self test, default and override values. After a failed enquiry and
 * again at the end of the read, the device is powered down and the port closed, and the outcome is
 * returned as a ReadWriteServiceStatus.
 */
package com.cybenex.gpcp.util;

import com.cybenex.gpcp.model.ProgrammerProfile;
import com.cybenex.gpcp.model.ProgrammerSettings;
import com.cybenex.gpcp.model.ScheduleDayType;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import jssc.SerialPort;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class COMReadService extends Service<ReadWriteServiceStatus> {

    private final static Logger LOGGER = LoggerFactory.getLogger(COMReadService.class);
    final COMService comService;
    final ProgrammerSettings settings;
    final ProgrammerProfile profile;
    /**
     * When true, the task stops after identifying the device and reads no settings.
     */
    final boolean detectOnly;

    public COMReadService(ProgrammerSettings settings, ProgrammerProfile profile, boolean detectOnly) {
        this.settings = settings;
        this.profile = profile;
        this.detectOnly = detectOnly;
        this.comService = new COMService();
    }

    @Override
    protected Task<ReadWriteServiceStatus> createTask() {
        return new Task<ReadWriteServiceStatus>() {
            @Override
            protected ReadWriteServiceStatus call() {
                updateMessage("Checking Serial Port");
                updateProgress(0, 0);
                double pctComplete = 0;
                boolean isSuccess = true;
                SerialPort serialPort = comService.openSerialPort(settings.getLastComPort());
                if (serialPort == null) {
                    return ReadWriteServiceStatus.ERROR_COULD_NOT_FIND_PORT;
                }
                updateMessage("Powering up PhotoClock II");
                pctComplete = .1D;
                updateProgress(pctComplete, 1d);
                LOGGER.debug("Powering up");
                comService.powerUp(serialPort);
                updateMessage("Enquiring");
                pctComplete = .15D;
                updateProgress(pctComplete, 1d);
                if (!comService.enquireGPS(serialPort)) {
                    // A device that does not answer is powered down and its port closed before
                    // ERROR_DEVICE_NOT_ATTACHED is returned.
                    comService.powerDown(serialPort);
                    comService.closeSerialPort(serialPort);
                    return ReadWriteServiceStatus.ERROR_DEVICE_NOT_ATTACHED;
                }
                LOGGER.debug("Looking up device type");
                if (!detectOnly) {
                    pctComplete = .18D;
                } else {
                    // Progress jumps to half way in detect-only mode, because only the identity
                    // read remains.
                    pctComplete = .5D;
                }
                updateProgress(pctComplete, 1d);
                byte[] gps = comService.identifyGPS(serialPort);
                // The identity is stored even in detect-only mode, so callers can read it from the
                // profile after a detection run.
                profile.setIdentity(gps);
                LOGGER.debug("GPS TYPE:" + profile.getIdentity());
                if (!detectOnly) {
                    try {
                        updateMessage("Reading Time");
                        pctComplete = .2D;
                        updateProgress(pctComplete, 1d);
                        LOGGER.debug("Reading Time");
                        comService.readTime(serialPort, profile, (byte) 0xA);

                        // index follows the enum order, so profile.getSchedules() must hold at
                        // least one entry per ScheduleDayType, in the same order printPDF labels
                        // them.
                        int index = 0;
                        for (ScheduleDayType scheduleDayType : ScheduleDayType.values()) {
                            updateMessage("Reading Schedule:" + scheduleDayType);
                            // Each schedule adds 0.1 to progress starting from 0.2, giving 0.3 for
                            // the first and 0.4 for the second.
                            pctComplete += .1D;
                            updateProgress(pctComplete, 1d);
                            LOGGER.debug("Reading {} index: {}", scheduleDayType, index);

                            //Read standard schedule and dusk-dim start times
                            comService.readSchedule(serialPort, profile.getSchedules()[index], scheduleDayType.getMemLoc(), profile.isDimmable());
                            comService.readScheduleDuskDim(serialPort, profile.getSchedules()[index], scheduleDayType.getDuskDimLoc(), profile.isDimmable());
                            index++;
                        }

                        // Self test and default values go into the profile itself rather than into
                        // a schedule.
                        comService.readSelfTest(serialPort, profile);
                        comService.readDefault(serialPort, profile);

                        updateMessage("Reading Overrides");
                        pctComplete = .9D;
                        updateProgress(pctComplete, 1d);
                        LOGGER.debug("ReadingOverride");
                        comService.readOverride(serialPort, profile.getSystemOverride(), (byte) 0x90);
                    } catch (Exception ex) {
                        LOGGER.error("Error reading the PhotoClock II", ex);
                        isSuccess = false;
                    }
                }

                updateMessage("Read Complete");
                pctComplete = 1D;
                updateProgress(pctComplete, 1d);
                LOGGER.debug("Read: Powering down PhotoClock II");
                comService.powerDown(serialPort);
                LOGGER.debug("Read: Closing Serial Port");
                comService.closeSerialPort(serialPort);

                if (isSuccess) {
                    return ReadWriteServiceStatus.SUCCESS;
                } else {
                    // Reached after any exception during the read, not only a checksum failure.
                    return ReadWriteServiceStatus.ERROR_FAILED_CHECKSUM;
                }
            }
        };
    }
}
