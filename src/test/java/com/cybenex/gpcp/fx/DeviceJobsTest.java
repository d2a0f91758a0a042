/*
 * Drives the main window with TestFX against a StandInDevice, with user.dir pointed at a temporary
 * folder so the saved settings land there. Before any test, settings are saved with a last port
 * that nothing answers on, so finding the programmer proves the scan went past it. The single test
 * reads the device, then writes it back. It then starts a new schedule, sets a wrong identity by
 * hand and checks that Detect brings back the device's own. awaitMessage waits for each result
 * dialog, closes it and returns its message.
 */
package com.cybenex.gpcp.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cybenex.gpcp.model.ProgrammerSettings;
import com.cybenex.gpcp.util.SerializationUtil;
import com.cybenex.gpcp.util.StandInDevice;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.NodeQueryUtils;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Finding the programmer, reading, writing and detecting, from the main window, against the
 * device stand-in (a non-dimming timer) linked where the port scan looks.
 */
@ExtendWith(ApplicationExtension.class)
class DeviceJobsTest {

    @TempDir
    static Path dir;
    static String userDir;
    static StandInDevice device;
    MainFrameController frame;

    @BeforeAll
    static void startDevice() throws Exception {
        userDir = System.getProperty("user.dir");
        // The old user.dir is kept so stopDevice can restore it after all tests have run.
        System.setProperty("user.dir", dir.toString());
        ProgrammerSettings settings = new ProgrammerSettings();
        settings.setLastComPort(dir.resolve("stale").toString());
        SerializationUtil.saveSettings(settings);
        device = new StandInDevice("/dev/ttyUSB9", dir, "--gps");
    }

    @AfterAll
    static void stopDevice() {
        device.close();
        System.setProperty("user.dir", userDir);
    }

    @Start
    void start(Stage stage) {
        frame = new MainFrameController(false);
        stage.setScene(new Scene(frame, 640, 640));
        stage.show();
    }

    String awaitMessage(FxRobot robot) throws Exception {
        // Waits up to a minute, since reading or writing the device runs before the dialog
        // appears.
        WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> robot.lookup("#messageLabel").tryQuery().isPresent());
        Label message = robot.lookup("#messageLabel").queryAs(Label.class);
        // The close button is looked up under the label's own parent, so the button of this dialog
        // is the one clicked.
        Node close = robot.from(message.getParent()).lookup("#closeButton").query();
        // The dialog's window may show before its first layout puts the button on the scene.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> NodeQueryUtils.isVisible().test(close));
        robot.clickOn(close);
        // The text is read after the click from the Label already held, so closing the dialog does
        // not lose it.
        return message.getText();
    }

    @Test
    void findTheProgrammerThenReadWriteAndDetect(FxRobot robot) throws Exception {
        robot.clickOn("#readDeviceButton");
        // Reading first has to find the port; the Read Schedule button becoming visible marks that
        // a port answered.
        WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS,
                () -> robot.lookup("#readScheduleButton").match(NodeQueryUtils.isVisible()).tryQuery().isPresent());
        // Flushes queued FX events before the settings file is loaded from disk to check the port
        // saved.
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("/dev/ttyUSB9", SerializationUtil.loadSettings().getLastComPort());
        robot.clickOn("#readScheduleButton");
        assertEquals("All settings have been read from the PhotoClock II. ", awaitMessage(robot));
        // profileOf reads the controller's profile by reflection, so the identity read from the
        // device can be checked.
        assertEquals("GPS", MainFrameTest.profileOf(frame).getIdentity());

        robot.clickOn("#writeDeviceButton");
        assertEquals("All settings have been written to the PhotoClock II. ", awaitMessage(robot));

        // promptNewSchedule(false) opens the new-schedule prompt. Forcing the identity to GPSD
        // means only a successful Detect can set it back to GPS.
        robot.interact(() -> frame.promptNewSchedule(false));
        MainFrameTest.profileOf(frame).setIdentity("GPSD");
        robot.clickOn("#detectButton");
        // The Detect button leaving the scene as the prompt closes marks the end of detection.
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> !robot.lookup("#detectButton").tryQuery().isPresent());
        assertEquals("GPS", MainFrameTest.profileOf(frame).getIdentity());
    }
}
