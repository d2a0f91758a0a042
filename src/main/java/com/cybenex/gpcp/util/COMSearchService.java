/*
 * Finds the serial port to use as a JavaFX background task. It tests the previously used port
 * first, then every port the system lists, and returns the first name for which
 * comService.testCOMPort succeeds. It returns null when none does or when the scan is cancelled.
 */
package com.cybenex.gpcp.util;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import jssc.SerialPortList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class COMSearchService extends Service<String> {

    private final static Logger LOGGER = LoggerFactory.getLogger(COMSearchService.class);
    COMService comService = new COMService();
    /**
     * Must be set before the service starts; the task reads this field when it runs.
     */
    private String startComPort;

    @Override
    protected Task<String> createTask() {
        return new Task<String>() {
            @Override
            protected String call() {
                LOGGER.debug("Starting com search");
                updateMessage("Searching...");
                updateProgress(0, 1);
                if (startComPort != null) {
                    LOGGER.debug("Checking old com port: {}", startComPort);
                    updateMessage(startComPort);
                    // Progress shows complete while the old port is tested, then restarts for the
                    // scan.
                    updateProgress(1, 1);

                    if (comService.testCOMPort(startComPort)) {
                        return startComPort;
                    }
                }
                String[] portNames = SerialPortList.getPortNames();
                for (int i = 0; i < portNames.length && !isCancelled(); i++) {
                    updateMessage(portNames[i]);
                    // With three ports, testing the second shows 2 of 3; a failed old port is
                    // tested again if it appears in the list.
                    updateProgress(i + 1, portNames.length);
                    if (comService.testCOMPort(portNames[i])) {
                        return portNames[i];
                    }
                }
                return null;
            }
        };
    }

    public String getStartComPort() {
        return startComPort;
    }

    public void setStartComPort(String startComPort) {
        this.startComPort = startComPort;
    }
}
