/*
 * Runs a firmware upload as a JavaFX background task. It opens the serial port saved in the
 * settings and sends the firmware bytes through COMService in small chunks while reporting
 * progress. It then resets the programmer, closes the port and reports the outcome as a
 * ReadWriteServiceStatus. Each start of the service builds a new task over the same firmware array
 * and COMService.
 */
package com.cybenex.gpcp.util;

import com.cybenex.gpcp.model.ProgrammerSettings;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import jssc.SerialPort;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BootloaderService extends Service<ReadWriteServiceStatus> {

    private final static Logger LOGGER = LoggerFactory.getLogger(BootloaderService.class);
    final COMService comService;
    final ProgrammerSettings settings;
    final byte[] firmware;

    public BootloaderService(ProgrammerSettings settings, byte[] firmware) {
        this.settings = settings;
        this.firmware = firmware;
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
                // Without a port nothing is written and no reset is sent.
                if (serialPort == null) {
                    return ReadWriteServiceStatus.ERROR_COULD_NOT_FIND_PORT;
                }
                updateMessage("Writing Firmware");
                // Progress shows 10% once the port is open, then jumps to the fraction of bytes
                // written after the first chunk.
                pctComplete = .1D;
                updateProgress(pctComplete, 1d);
                int bytesWritten = 0;
                // The firmware is sent in chunks of at most 10 bytes; for 25 bytes the chunks are
                // 10, 10 and 5. A chunk that is not acknowledged ends the upload as failed.
                while (bytesWritten < firmware.length) {
                    int len = (firmware.length - bytesWritten);
                    if (len > 10) {
                        len = 10;
                    }
                    try {
                        if (!comService.writeBootloaderData(serialPort, firmware, bytesWritten, len)) {
                            isSuccess = false;
                            break;
                        }
                        bytesWritten += len;

                        LOGGER.debug("Wrote {} of {} bytes", bytesWritten, firmware.length);
                        // For 25 bytes, after the second chunk this reports 20 / 25 = 0.8.
                        updateProgress((float) bytesWritten / firmware.length, 1d);
                    } catch (Exception ex) {
                        // An exception leaves bytesWritten unchanged, so the next pass sends the
                        // same chunk again.
                        LOGGER.error("ERROR", ex);
                    }
                }
                // With empty firmware the loop never runs, so the task goes straight to the reset
                // and reports SUCCESS.
                LOGGER.debug("Resetting");
                pctComplete = 1D;
                comService.resetProgrammer(serialPort);
                comService.closeSerialPort(serialPort);

                updateProgress(pctComplete, 1d);
                // The programmer is reset and the port closed whether or not every chunk went over.
                if (isSuccess) {
                    return ReadWriteServiceStatus.SUCCESS;
                } else {
                    // Reached when writeBootloaderData returned false for a chunk.
                    return ReadWriteServiceStatus.ERROR_FAILED_CHECKSUM;
                }
            }
        };
    }
}
