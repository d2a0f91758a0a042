/*
 * Tests the main window's jobs through MainFrameController and through the program's own start,
 * with user.dir moved to a temporary folder. Each test gets a fresh controller in a 640 by 640
 * stage. Afterwards the stages are closed and ProgrammerSettings.xml is deleted, so each test
 * starts with no saved settings. profileOf reads the controller's profile by reflection, and
 * DeviceJobsTest uses it too; advancedMenuShown checks the menu bar. The tests cover first start,
 * new schedules, the getting started help, closing with unsaved changes, About and the manual
 * link.
 */
package com.cybenex.gpcp.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybenex.gpcp.PhotoclockIIProgrammer;
import com.cybenex.gpcp.fx.events.COMPortFoundEvent;
import com.cybenex.gpcp.model.ProgrammerProfile;
import com.cybenex.gpcp.util.SerializationUtil;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The main window's jobs, run through MainFrameController and the program's start.
 */
@ExtendWith(ApplicationExtension.class)
class MainFrameTest {

    @TempDir
    static Path dir;
    static String userDir;
    MainFrameController frame;

    @BeforeAll
    static void useTempDir() {
        // The old user.dir is kept so restoreDir can put it back after all tests.
        userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.toString());
    }

    @AfterAll
    static void restoreDir() {
        System.setProperty("user.dir", userDir);
    }

    @Start
    void start(Stage stage) {
        frame = new MainFrameController(false);
        stage.setScene(new Scene(frame, 640, 640));
        stage.show();
    }

    @AfterEach
    void closeWindows() throws Exception {
        FxToolkit.cleanupStages();
        // Without this delete, settings saved by one test would make the next one skip the
        // first-start settings dialog.
        dir.resolve("ProgrammerSettings.xml").toFile().delete();
    }

    static ProgrammerProfile profileOf(MainFrameController frame) throws Exception {
        // setAccessible lets the read work whatever the field's access. The name is a plain
        // string, so a rename breaks this only at run time, here and in DeviceJobsTest.
        Field field = MainFrameController.class.getDeclaredField("programmerProfile");
        field.setAccessible(true);
        return (ProgrammerProfile) field.get(frame);
    }

    static boolean advancedMenuShown(FxRobot robot) {
        MenuBar bar = robot.lookup(".menu-bar").queryAs(MenuBar.class);
        // An Advanced menu can be present but hidden, so both its text and isVisible are checked.
        return bar.getMenus().stream().anyMatch(m -> m.getText().equals("Advanced") && m.isVisible());
    }

    @Test
    void firstStartAsksForSettingsThenOpensTheMainWindowInAdvancedMode(FxRobot robot) throws Exception {
        FxToolkit.registerPrimaryStage();
        // Runs the program's start with the argument advanced. With no settings file yet, it opens
        // the settings dialog, shown by its welcome label.
        Application app = FxToolkit.setupApplication(PhotoclockIIProgrammer.class, "advanced");
        Label welcome = robot.lookup("#welcomeLabel").queryAs(Label.class);
        assertTrue(welcome.isVisible());

        Window dialog = welcome.getScene().getWindow();
        // A window close request rather than a button. It still saves settings, then opens the
        // main window with the Advanced menu and a start dialog offering Continue.
        robot.interact(() -> dialog.fireEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSE_REQUEST)));
        assertTrue(SerializationUtil.settingsExist());
        assertTrue(advancedMenuShown(robot));
        assertTrue(robot.lookup("#continueButton").tryQuery().isPresent());
        FxToolkit.cleanupApplication(app);
        FxToolkit.cleanupStages();

        // With settings saved, the next start goes straight to the main window and start dialog.
        app = FxToolkit.setupApplication(PhotoclockIIProgrammer.class);
        assertFalse(robot.lookup("#welcomeLabel").tryQuery().isPresent());
        assertFalse(advancedMenuShown(robot));
        // Skip on the start dialog leads on to the new-schedule choice, shown by its GPSD button.
        robot.clickOn("#skipButton");
        assertTrue(robot.lookup("#gpsdButton").tryQuery().isPresent());
        FxToolkit.cleanupApplication(app);
    }

    @Test
    void newScheduleGivesADimmingOrNonDimmingProfile(FxRobot robot) throws Exception {
        // false offers the non-dimming choice: GPS gives identity GPS, and its global page hides
        // the dusk-to-dawn box.
        robot.interact(() -> frame.promptNewSchedule(false));
        robot.clickOn("#gpsButton");
        assertEquals("GPS", profileOf(frame).getIdentity());
        robot.clickOn("#globalButton");
        assertFalse(robot.lookup("#duskToDawnBox").query().isVisible());

        // true offers the dimming choice: GPSD gives a dimmable profile whose global page shows
        // the box. Done then returns to the main page with its Write button.
        robot.interact(() -> frame.promptNewSchedule(true));
        robot.clickOn("#gpsdButton");
        assertTrue(profileOf(frame).isDimmable());
        robot.clickOn("#globalButton");
        assertTrue(robot.lookup("#duskToDawnBox").query().isVisible());
        robot.clickOn("#doneButton");
        assertTrue(robot.lookup("#writeDeviceButton").tryQuery().isPresent());
    }

    @Test
    void gettingStartedLeadsOnAndCanBeTurnedOff(FxRobot robot) throws Exception {
        // Firing COMPortFoundEvent by hand stands in for a found port and opens the getting
        // started help. Ticking the check box saves showGettingStarted as false at once.
        robot.interact(() -> frame.comPortFoundEventHandler.handle(new COMPortFoundEvent()));
        robot.clickOn("#dontShowCheckBox");
        assertFalse(SerializationUtil.loadSettings().isShowGettingStarted());
        robot.clickOn("#newScheduleButton");
        assertTrue(robot.lookup("#gpsButton").tryQuery().isPresent());
        robot.clickOn("#cancelButton");

        // A one-element array lets the lambda hand the new controller out. That controller reads
        // the saved false and shows no help on the same event.
        MainFrameController[] next = new MainFrameController[1];
        robot.interact(() -> {
            next[0] = new MainFrameController(false);
            next[0].comPortFoundEventHandler.handle(new COMPortFoundEvent());
        });
        assertFalse(robot.lookup("#dontShowCheckBox").tryQuery().isPresent());
    }

    @Test
    void closePromptsOnlyWhenTheProfileHasChanged(FxRobot robot) {
        // With nothing to save, Close closes the window.
        Window window = frame.getScene().getWindow();
        robot.clickOn("File").clickOn("Close");
        assertFalse(robot.lookup("#yesButton").tryQuery().isPresent());
        assertFalse(window.isShowing());
        // The window is shown again so the rest of the test has one to click in.
        robot.interact(() -> ((Stage) window).show());

        // Toggling the box back clears dirty, so dirty follows the profile's content rather than
        // whether any edit happened.
        robot.clickOn("#selfTestCheckBox");
        assertTrue(frame.isDirty());
        robot.clickOn("#selfTestCheckBox");
        assertFalse(frame.isDirty());

        // An edit on a day's schedule counts as a change too.
        robot.clickOn("#globalButton").clickOn("#disableButton").clickOn("#doneButton");
        robot.clickOn("File").clickOn("Close");
        // With a change pending, Close asks first, shown by the prompt's Yes button.
        assertTrue(robot.lookup("#yesButton").tryQuery().isPresent());
    }

    @Test
    void aboutShowsTheVersion(FxRobot robot) {
        robot.clickOn("Help").clickOn("About");
        assertEquals("Version: 1.0.867", robot.lookup("#versionLabel").queryAs(Label.class).getText());
    }

    /**
     * Needs a D-Bus session with gvfs (see README). A stand-in browser for http, registered in the
     * XDG data folder that the build hands the tests, only records the address it is handed.
     */
    @Test
    void manualOpensInTheBrowser(FxRobot robot) throws Exception {
        Path browsed = dir.resolve("browsed.txt");
        // A desktop entry in XDG_DATA_HOME/applications is made the default for http. Its Exec
        // runs sh with the address from %u as $0 and browsed.txt as $1, so the address is written
        // into that file.
        Path applications = Files.createDirectories(Path.of(System.getenv("XDG_DATA_HOME"), "applications"));
        Files.writeString(applications.resolve("stand-in-browser.desktop"), "[Desktop Entry]\nType=Application\n"
                + "Name=Stand-in browser\nExec=sh -c 'echo \"$0\" > \"$1\"' %u " + browsed + "\n");
        Files.writeString(applications.resolve("mimeapps.list"),
                "[Default Applications]\nx-scheme-handler/http=stand-in-browser.desktop\n");

        robot.clickOn("Help").clickOn("Manual");
        // The browser is launched outside the test, so the test waits until the file has text;
        // trim drops the newline that echo adds.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> Files.exists(browsed) && Files.size(browsed) > 0);
        assertEquals("http://www.manual-pages.example", Files.readString(browsed).trim());
    }
}
