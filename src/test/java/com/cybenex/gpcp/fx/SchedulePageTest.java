/*
 * Tests SchedulePageController on Monday's schedule of a fresh profile, with Monday set to CUSTOM
 * and a Chicago location so sunrise and sunset can be worked out. addEvent fills in and submits
 * the add-event dialog; message reads a message dialog and closes it. The tests cover switching
 * schedule types and the event Done fires, and custom events kept in time order counted from noon.
 * They also cover refusals of an off before an on and of a repeated time. Finally, they check the
 * warning for an event after the earliest sunrise and copying another day's schedule.
 */
package com.cybenex.gpcp.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybenex.gpcp.model.CustomEvent;
import com.cybenex.gpcp.model.DimType;
import com.cybenex.gpcp.model.HourType;
import com.cybenex.gpcp.model.ProgrammerProfile;
import com.cybenex.gpcp.model.ProgrammerSettings;
import com.cybenex.gpcp.model.Schedule;
import com.cybenex.gpcp.model.ScheduleDayType;
import com.cybenex.gpcp.model.ScheduleType;

import javafx.scene.Scene;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/**
 * A day's schedule page and its custom events.
 */
@ExtendWith(ApplicationExtension.class)
class SchedulePageTest {

    ProgrammerProfile profile = new ProgrammerProfile();
    /**
     * The page edits this same Schedule object, so the checks read monday directly.
     */
    Schedule monday = profile.getSchedules()[ScheduleDayType.MONDAY.ordinal()];
    SchedulePageController page;

    @Start
    void start(Stage stage) {
        ProgrammerSettings settings = new ProgrammerSettings();
        // Location and zone for the sunrise and sunset the page draws.
        settings.setTimeZoneId("America/Chicago");
        settings.setLatitude(41.88);
        settings.setLongitude(-87.63);
        monday.setScheduleType(ScheduleType.CUSTOM);
        page = new SchedulePageController(profile, ScheduleDayType.MONDAY.ordinal(), monday, true, settings);
        stage.setScene(new Scene(page, 640, 640));
        stage.show();
    }

    @AfterEach
    void closeWindows() throws Exception {
        FxToolkit.cleanupStages();
    }

    @SuppressWarnings("unchecked")
    void addEvent(FxRobot robot, HourType hour, String min, DimType level) {
        robot.clickOn("#addCustomEventButton");
        robot.interact(() -> {
            robot.lookup("#hourCombo").queryAs(ComboBox.class).setValue(hour);
            robot.lookup("#minCombo").queryAs(ComboBox.class).setValue(min);
            // The page's rows and the dialog can each hold a #modeChoice; the one outside the
            // page's scene is the dialog's.
            robot.lookup("#modeChoice").match(n -> n.getScene() != page.getScene()).queryAs(ChoiceBox.class).setValue(level);
        });
        robot.clickOn("#addButton");
    }

    String message(FxRobot robot) {
        String text = robot.lookup("#messageLabel").queryAs(Label.class).getText();
        robot.clickOn("#closeButton");
        return text;
    }

    @Test
    void eachTypeIsWrittenAndDoneGoesBackToTheMainPage(FxRobot robot) {
        robot.clickOn("#duskToDawnButton");
        // Dusk-to-dawn writes both the type and its dim level into monday, and the chart holds 3
        // series.
        robot.interact(() -> page.duskToDawnModeBox.setValue(DimType.DIM_5));
        assertEquals(ScheduleType.DUSK_TO_DAWN, monday.getScheduleType());
        assertEquals(DimType.DIM_5, monday.getDuskDimType());
        assertEquals(3, page.schedChart.getData().size());

        // Changing the time of year redraws the chart with the same number of series.
        robot.interact(() -> page.timeOfYearChoice.setValue("Winter"));
        assertEquals(3, page.schedChart.getData().size());
        robot.clickOn("#disableButton");
        assertEquals(ScheduleType.DISABLE, monday.getScheduleType());
        robot.clickOn("#defaultButton");
        assertEquals(ScheduleType.DEFAULT, monday.getScheduleType());

        PageType[] shown = new PageType[1];
        // Done fires a PageTypeEvent asking for the main page; a one-element array captures it
        // from the handler.
        page.addEventHandler(PageTypeEvent.TYPE, e -> shown[0] = e.getPageType());
        robot.clickOn("#doneButton");
        assertEquals(PageType.MAIN_PAGE, shown[0]);
    }

    @Test
    void eventsAreKeptInTimeOrderFromNoonAndDeletingShiftsTheRestUp(FxRobot robot) {
        // With the lamp on at dusk, an event that turns it off is allowed as the first one.
        robot.clickOn("#duskCheckBox");
        addEvent(robot, HourType.HR1AM, "00", DimType.DIM_OFF);
        addEvent(robot, HourType.HR9PM, "30", DimType.DIM_5);
        addEvent(robot, HourType.HR11PM, "00", DimType.DIM_2);
        // Events are added out of order on purpose. The Add button stays until the fourth event
        // fills the last slot.
        assertTrue(robot.lookup("#addCustomEventButton").query().isVisible());
        addEvent(robot, HourType.HR6PM, "15", DimType.DIM_FULL);
        assertFalse(robot.lookup("#addCustomEventButton").query().isVisible());

        CustomEvent[] events = monday.getCustomEvents();
        // Sorted from noon: 6:15 PM, 9:30 PM, 11:00 PM, then 1:00 AM after midnight.
        assertEquals(HourType.HR6PM, events[0].getHour());
        assertEquals(HourType.HR9PM, events[1].getHour());
        assertEquals(30, events[1].getMin());
        assertEquals(HourType.HR11PM, events[2].getHour());
        assertEquals(HourType.HR1AM, events[3].getHour());

        // Deleting 6:15 PM moves each later event up one slot and resets the last slot's hour to
        // DISABLED, which brings back the Add button.
        robot.clickOn(robot.lookup("#deleteButton").nth(0).queryButton());
        events = monday.getCustomEvents();
        assertEquals(HourType.HR9PM, events[0].getHour());
        assertEquals(DimType.DIM_5, events[0].getMode());
        assertEquals(HourType.HR1AM, events[2].getHour());
        assertEquals(HourType.DISABLED, events[3].getHour());
        assertTrue(robot.lookup("#addCustomEventButton").query().isVisible());
    }

    @Test
    void offBeforeOnAndDuplicateTimesAreRefused(FxRobot robot) {
        // Without dusk switching, an off as the first event is refused with a message. After
        // Cancel the first slot still has hour DISABLED.
        addEvent(robot, HourType.HR9PM, "00", DimType.DIM_OFF);
        assertEquals("The lamp must be turned on before you can turn it off.", message(robot));
        robot.clickOn("#cancelButton");
        assertEquals(HourType.DISABLED, monday.getCustomEvents()[0].getHour());

        addEvent(robot, HourType.HR9PM, "00", DimType.DIM_FULL);
        // A second event at 9:00 PM is refused whatever its level.
        addEvent(robot, HourType.HR9PM, "00", DimType.DIM_5);
        assertTrue(message(robot).startsWith("There is already a time event"));
        robot.clickOn("#cancelButton");

        // The row's own level: the first event cannot turn the lamp off without dusk switching.
        robot.interact(() -> robot.lookup("#modeChoice").queryAs(ChoiceBox.class).setValue(DimType.DIM_OFF));
        assertTrue(message(robot).startsWith("The lamp must be turned on"));
        // The refused level is not kept, while an allowed one is written at once.
        assertEquals(DimType.DIM_FULL, monday.getCustomEvents()[0].getMode());
        robot.interact(() -> robot.lookup("#modeChoice").queryAs(ChoiceBox.class).setValue(DimType.DIM_3));
        assertEquals(DimType.DIM_3, monday.getCustomEvents()[0].getMode());
    }

    @Test
    void anEventAfterTheEarliestSunriseWarnsWhenTheLampGoesOffAtDawn(FxRobot robot) {
        robot.clickOn("#duskCheckBox");
        // Dusk switching on and an event at 8:00 AM.
        addEvent(robot, HourType.HR8AM, "00", DimType.DIM_5);
        // Ticking off at dawn asks for confirmation because 8:00 AM is after the earliest sunrise;
        // Yes keeps the change.
        robot.clickOn("#dawnCheckBox");
        assertTrue(robot.lookup("#yesButton").tryQuery().isPresent());
        robot.clickOn("#yesButton");
        assertTrue(monday.isLightOffAtDawn());
    }

    @Test
    void copyingFromAnotherDayCopiesTypeFlagsAndEvents(FxRobot robot) {
        // The DEFAULT entry in the schedules array serves as a source day: CUSTOM, on at dusk at
        // DIM_7, and one event turning off at 10:45 PM.
        Schedule defaults = profile.getSchedules()[ScheduleDayType.DEFAULT.ordinal()];
        defaults.setScheduleType(ScheduleType.CUSTOM);
        defaults.setLightOnAtDusk(true);
        defaults.setDuskDimType(DimType.DIM_7);
        defaults.getCustomEvents()[0].setHour(HourType.HR10PM);
        defaults.getCustomEvents()[0].setMin(45);
        defaults.getCustomEvents()[0].setMode(DimType.DIM_OFF);

        robot.interact(() -> robot.lookup("#copyFromChoiceBox").queryAs(ChoiceBox.class).setValue(ScheduleDayType.DEFAULT));
        robot.clickOn("#copyFromButton");
        assertEquals(ScheduleType.CUSTOM, monday.getScheduleType());
        assertTrue(monday.isLightOnAtDusk());
        assertFalse(monday.isLightOffAtDawn());
        assertEquals(DimType.DIM_7, monday.getDuskDimType());
        // The copied event is compared using CustomEvent's equals.
        assertEquals(defaults.getCustomEvents()[0], monday.getCustomEvents()[0]);
        // The time label appearing shows the page switched to its custom-event view.
        assertTrue(robot.lookup("#timeLabel").tryQuery().isPresent());

        Schedule tuesday = profile.getSchedules()[ScheduleDayType.TUESDAY.ordinal()];
        tuesday.setScheduleType(ScheduleType.DUSK_TO_DAWN);
        tuesday.setDuskDimType(DimType.DIM_4);
        robot.interact(() -> robot.lookup("#copyFromChoiceBox").queryAs(ChoiceBox.class).setValue(ScheduleDayType.TUESDAY));
        robot.clickOn("#copyFromButton");
        assertEquals(ScheduleType.DUSK_TO_DAWN, monday.getScheduleType());
        assertEquals(DimType.DIM_4, monday.getDuskDimType());
        // Copying a DUSK_TO_DAWN day updates the page's level box as well as the schedule.
        assertEquals(DimType.DIM_4, page.duskToDawnModeBox.getValue());

        // A copy that also goes off at dawn is taken whole, with no error from the half-copied page.
        Schedule wednesday = profile.getSchedules()[ScheduleDayType.WEDNESDAY.ordinal()];
        wednesday.setScheduleType(ScheduleType.CUSTOM);
        wednesday.setLightOnAtDusk(true);
        wednesday.setLightOffAtDawn(true);
        wednesday.setDuskDimType(DimType.DIM_6);
        wednesday.getCustomEvents()[0].setHour(HourType.HR11PM);
        wednesday.getCustomEvents()[0].setMode(DimType.DIM_OFF);
        robot.interact(() -> robot.lookup("#copyFromChoiceBox").queryAs(ChoiceBox.class).setValue(ScheduleDayType.WEDNESDAY));
        robot.clickOn("#copyFromButton");
        // No message dialog appears.
        assertFalse(robot.lookup("#messageLabel").tryQuery().isPresent());
        assertTrue(monday.isLightOnAtDusk());
        assertTrue(monday.isLightOffAtDawn());
        assertEquals(DimType.DIM_6, monday.getDuskDimType());
    }
}
