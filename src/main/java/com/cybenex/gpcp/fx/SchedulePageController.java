/*
 * Builds and runs one day's schedule editing page. It loads its layout from an FXML file, with
 * itself as both root and controller, fills the controls from a Schedule, and writes control
 * changes back into that same Schedule object. One shared change listener reacts to the mode radio
 * buttons, the dusk and dawn check boxes, the season choice and both dim-mode boxes; it updates
 * schedule fields, shows warnings and redraws. The custom event rows and the add/edit dialog
 * report back through created, updated, edit and delete events. Their handlers change the
 * schedule's custom event array and then redraw both the rows and the chart. redrawBarGraph plots
 * one point per minute over a noon-to-noon window, with level changes, dusk and dawn spikes and a
 * midnight marker.
 */
package com.cybenex.gpcp.fx;

import com.cybenex.gpcp.fx.dialog.DawnWarningDialogController;
import com.cybenex.gpcp.fx.dialog.SimpleDialogController;
import com.cybenex.gpcp.fx.events.CustomEventCreatedEvent;
import com.cybenex.gpcp.fx.events.CustomEventDeleteEvent;
import com.cybenex.gpcp.fx.events.CustomEventEditEvent;
import com.cybenex.gpcp.fx.events.CustomEventUpdatedEvent;
import com.cybenex.gpcp.model.CustomEvent;
import com.cybenex.gpcp.model.DimType;
import com.cybenex.gpcp.model.GraphPoint;
import com.cybenex.gpcp.model.HourType;
import com.cybenex.gpcp.model.ProgrammerProfile;
import com.cybenex.gpcp.model.ProgrammerSettings;
import com.cybenex.gpcp.model.Schedule;
import com.cybenex.gpcp.model.ScheduleDayType;
import com.cybenex.gpcp.model.ScheduleType;
import com.cybenex.gpcp.util.SunriseSunset;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchedulePageController extends VBox {
    /**
     * Shared formatter for the time axis tick labels, giving 12-hour clock time with AM/PM, such
     * as "03:15 PM".
     */
    public static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
    public static final String XML_PATH = "/fxml/schedulePage.fxml";
    private static final Logger LOGGER = LoggerFactory.getLogger(SchedulePageController.class);
    /**
     * The schedule being edited. The handlers below change this object directly, so every edit
     * lands in the object the caller passed in.
     */
    final Schedule schedule;
    /**
     * Passed on to the event rows and the dialog; the page's own dimming checks call
     * programmerProfile.isDimmable() instead.
     */
    final Boolean isDimmable;
    /**
     * Sunrise and sunset for the season chosen in timeOfYearChoice. redrawBarGraph looks it up
     * again on each draw, so rows and dialogs built afterwards get the latest season.
     */
    SunriseSunset sunriseSunset;
    /**
     * Times for the "Summer" choice, used as the bound when checking whether custom events come
     * before sunrise.
     */
    SunriseSunset earliestSunriseSunset;
    final ProgrammerSettings settings;

    @FXML
    ChoiceBox<String> timeOfYearChoice;
    @FXML
    RadioButton duskToDawnButton;
    @FXML
    RadioButton customButton;
    @FXML
    RadioButton disableButton;
    @FXML
    RadioButton defaultButton;

    @FXML
    CheckBox duskCheckBox;
    @FXML
    CheckBox dawnCheckBox;

    @FXML
    AreaChart schedChart;
    @FXML
    NumberAxis catAxis;
    @FXML
    NumberAxis numAxis;
    @FXML
    Label modeLabel;
    @FXML
    Label yesterdayLabel;
    @FXML
    Label todayLabel;
    @FXML
    ChoiceBox<DimType> duskToDawnModeBox;
    @FXML
    ChoiceBox<DimType> customModeBox;
    @FXML
    private Button addCustomEventButton;
    @FXML
    private Button doneButton;
    @FXML
    private VBox customEventVBox;
    @FXML
    private VBox customBox;
    @FXML
    private HBox duskToDawnBox;
    @FXML
    private ChoiceBox<ScheduleDayType> copyFromChoiceBox;
    @FXML
    private Button copyFromButton;
    @FXML
    private Label dailySettingsLabel;
    final ProgrammerProfile programmerProfile;
    /**
     * Applies the values picked in the add/edit dialog. An index of -1 means a new event, which
     * goes into the first slot whose hour value exceeds 24 (the same test redrawBarGraph uses to
     * leave an event off the chart). If no slot passes that test, nothing is stored, but the page
     * still redraws.
     */
    EventHandler<CustomEventCreatedEvent> customEventCreatedEventEventHandler = new EventHandler<CustomEventCreatedEvent>() {
        @Override
        public void handle(CustomEventCreatedEvent customEventCreatedEvent) {
            CustomEvent customEvent = null;
            if (customEventCreatedEvent.getEventIndex() == -1) {
                for (CustomEvent c : schedule.getCustomEvents()) {
                    if (c.getHour().getHourValue() > 24) {
                        customEvent = c;
                        break;
                    }
                }
            } else {
                // Editing writes into the slot the dialog was opened for, so that index must still
                // match the array order left by the last sort.
                customEvent = schedule.getCustomEvents()[
                        customEventCreatedEvent.getEventIndex()];
            }
            if (customEvent != null) {
                customEvent.setHour(customEventCreatedEvent.getHourType());
                customEvent.setMin(customEventCreatedEvent.getMin());
                customEvent.setMode(customEventCreatedEvent.getDimType());
            }
            redrawCustomEvents();
            redrawBarGraph(schedule, duskCheckBox.isSelected(),
                    dawnCheckBox.isSelected(), true);
        }
    };
    /**
     * Set while the copy button fills this page from another day, so that the listener below does
     * not act on a page that is half copied.
     */
    boolean copying = false;
    /**
     * Runs on each change of the mode radio buttons, the dusk and dawn boxes, the season choice
     * and both dim-mode boxes. Each time it re-reads all the controls, not just the one that
     * changed. A radio switch can fire it more than once. Setting a control from inside it fires
     * it again, nested, whenever the value really changes.
     */
    ChangeListener changeListener = new ChangeListener() {
        @Override
        public void changed(ObservableValue observable, Object oldValue, Object newValue) {
            if (copying) {
                return;
            }
            // Visibility follows the buttons on every pass; the dusk-to-dawn dim box appears only
            // for a unit that can dim.
            customBox.setVisible(customButton.isSelected());
            duskToDawnBox.setVisible(duskToDawnButton.isSelected() && programmerProfile.isDimmable());
            if (customButton.isSelected()) {
                // Entering CUSTOM from another type resets the dusk-to-dawn box to DIM_FULL. The
                // test runs before setScheduleType, so it still sees the previous type.
                if (!schedule.getScheduleType().equals(ScheduleType.CUSTOM)) {
                    duskToDawnModeBox.setValue(DimType.DIM_FULL);
                }
                schedule.setScheduleType(ScheduleType.CUSTOM);
            }
            if (duskToDawnButton.isSelected()) {
                // The same transition test for DUSK_TO_DAWN. After it, a dimmable unit takes its
                // dusk level from the box, and a unit that cannot dim gets DIM_FULL.
                if (!schedule.getScheduleType().equals(ScheduleType.DUSK_TO_DAWN)) {
                    duskToDawnModeBox.setValue(DimType.DIM_FULL);
                }
                schedule.setScheduleType(ScheduleType.DUSK_TO_DAWN);
                if (programmerProfile.isDimmable()) {
                    schedule.setDuskDimType(duskToDawnModeBox.getValue());
                } else {
                    schedule.setDuskDimType(DimType.DIM_FULL);
                }
            }
            if (disableButton.isSelected()) {
                schedule.setScheduleType(ScheduleType.DISABLE);
            }
            if (defaultButton.isSelected()) {
                schedule.setScheduleType(ScheduleType.DEFAULT);
            }
            // Turning dusk off is refused when slot 0, the first after sorting, is an enabled
            // event set to DIM_OFF. The error is shown and the box is re-checked, which fires this
            // listener again with dusk on.
            if (!duskCheckBox.isSelected()) {
                if (!schedule.getCustomEvents()[0].getHour().equals(HourType.DISABLED)) {
                    if (schedule.getCustomEvents()[0].getMode().equals(DimType.DIM_OFF)) {
                        SimpleDialogController.show("Error", "The lamp on the first event must be turned on.");
                        duskCheckBox.setSelected(true);
                    }
                }
            }
            // This runs before setLightOnAtDusk below, so isLightOnAtDusk still holds the old
            // value and the test catches dusk being switched on in custom mode. An empty box is
            // also filled with DIM_FULL here.
            if ((customButton.isSelected() && duskCheckBox.isSelected() && (!schedule.isLightOnAtDusk())) ||
                    (customModeBox.getValue() == null)) {
                customModeBox.setValue(DimType.DIM_FULL);
            }
            // This also runs before setLightOffAtDawn, so the warning appears only when dawn-off
            // is newly switched on and some enabled event is not before the Summer sunrise. The
            // break limits it to one warning.
            if (dawnCheckBox.isSelected() && !schedule.isLightOffAtDawn()) {
                for (CustomEvent customEvent : schedule.getCustomEvents()) {
                    if (customEvent.getHour() != HourType.DISABLED &&
                            !customEvent.isBefore(
                                    earliestSunriseSunset.getSunrise().getHours(),
                                    earliestSunriseSunset.getSunrise().getMinutes()
                            )) {
                        DawnWarningDialogController.show();
                        break;
                    }
                }
            }
            // The flags are stored only after the checks above have read their old values.
            schedule.setLightOffAtDawn(dawnCheckBox.isSelected());
            schedule.setLightOnAtDusk(duskCheckBox.isSelected());
            // With dusk on in custom mode, the dusk level comes from customModeBox, or is DIM_FULL
            // for a unit that cannot dim.
            if (customButton.isSelected() && duskCheckBox.isSelected()) {
                if (programmerProfile.isDimmable()) {
                    schedule.setDuskDimType(customModeBox.getValue());
                } else {
                    schedule.setDuskDimType(DimType.DIM_FULL);
                }
            }
            // The dusk mode picker is shown only when the lamp turns on at dusk and the unit can
            // dim.
            modeLabel.setVisible(schedule.isLightOnAtDusk() && programmerProfile.isDimmable());
            customModeBox.setVisible(schedule.isLightOnAtDusk() && programmerProfile.isDimmable());
            // The chart is cleared and then redrawn by type. CUSTOM uses the check boxes and the
            // events, and DUSK_TO_DAWN draws both dusk and dawn. DISABLE passes all false, so
            // redrawBarGraph just clears. DEFAULT draws profile schedule 0.
            schedChart.getData().clear();
            switch (schedule.getScheduleType()) {
                case CUSTOM:
                    redrawCustomEvents();
                    redrawBarGraph(
                            schedule, duskCheckBox.isSelected(), dawnCheckBox.isSelected(),
                            true
                    );
                    break;
                case DUSK_TO_DAWN:
                    redrawBarGraph(schedule, true, true, false);
                    break;
                case DISABLE:
                    redrawBarGraph(schedule, false, false, false);
                    break;
                case DEFAULT:
                    redrawDefaultSchedule();
                    break;
            }
        }
    };
    /**
     * A row reports that it changed its event in place. The rows are rebuilt so they reappear in
     * sorted order, and then the chart is redrawn.
     */
    EventHandler<CustomEventUpdatedEvent> customEventUpdateHandler = new EventHandler<CustomEventUpdatedEvent>() {
        @Override
        public void handle(CustomEventUpdatedEvent customEventUpdatedEvent) {
            LOGGER.debug("Custom event updated");
            redrawCustomEvents();
            redrawBarGraph(schedule, duskCheckBox.isSelected(), dawnCheckBox.isSelected(), true);
        }
    };
    /**
     * Removes the event at the given array index by copying the other events forward, in order,
     * into a fresh array of four; the last slot keeps a newly built CustomEvent. For example,
     * deleting index 1 of [A,B,C,D] gives [A,C,D,new]. The loop reads four slots from the
     * schedule, so the schedule needs at least four events, and any beyond the fourth are dropped.
     */
    EventHandler<CustomEventDeleteEvent> customEventDeleteHandler = new EventHandler<CustomEventDeleteEvent>() {
        @Override
        public void handle(CustomEventDeleteEvent event) {
            LOGGER.debug("Handling Delete Event: {}", event.getIndex());
            CustomEvent[] customEvents = new CustomEvent[4];
            for (int i = 0; i < 4; i++) {
                customEvents[i] = new CustomEvent();
            }
            int index = 0;
            for (int i = 0; i < 4; i++) {
                if (i != event.getIndex()) {
                    customEvents[index++] = schedule.getCustomEvents()[i];
                }
            }
            schedule.setCustomEvents(customEvents);
            redrawCustomEvents();
            redrawBarGraph(schedule, duskCheckBox.isSelected(), dawnCheckBox.isSelected(), true);
        }
    };
    /**
     * Opens the dialog for the event at the given index. Stage.show does not block, so the redraw
     * here runs at once. The values picked later arrive through
     * customEventCreatedEventEventHandler, which redraws again.
     */
    EventHandler<CustomEventEditEvent> customEventEditEventEventHandler = new EventHandler<CustomEventEditEvent>() {
        @Override
        public void handle(CustomEventEditEvent customEventEditEvent) {
            LOGGER.debug("Custom Edit Event Fired!!");
            showCustomEventDialog(customEventEditEvent.getIndex());
            redrawCustomEvents();
            redrawBarGraph(schedule, duskCheckBox.isSelected(), dawnCheckBox.isSelected(), true);
        }
    };

    /**
     * scheduleIndex is this day's ordinal in ScheduleDayType. It picks the labels, keeps this day
     * out of the copy list and must be a valid ordinal.
     */
    public SchedulePageController(ProgrammerProfile programmerProfile, int scheduleIndex, Schedule schedule,
                                  Boolean isDimmable, ProgrammerSettings settings) {
        this.schedule = schedule;
        this.isDimmable = isDimmable;
        this.settings = settings;
        this.programmerProfile = programmerProfile;

        // Loading the FXML with this object as root and controller fills every @FXML field, so it
        // must come before any line that touches a control. A missing or unreadable file stops
        // construction with a RuntimeException.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(XML_PATH));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
        //Set up timeOfYearChoice
        timeOfYearChoice.setValue("Today");
        // The season is set just above because getInstance takes the chosen value.
        sunriseSunset = SunriseSunset.getInstance(settings, timeOfYearChoice.getValue());

        earliestSunriseSunset = SunriseSunset.getInstance(settings, "Summer");
        // A unit that can dim may pick any level except DIM_OFF in either mode box. Any other unit
        // gets DIM_FULL only.
        if (programmerProfile.isDimmable()) {
            duskToDawnModeBox.getItems().addAll(DimType.values());
            duskToDawnModeBox.getItems().remove(DimType.DIM_OFF);
            customModeBox.getItems().addAll(DimType.values());
            customModeBox.getItems().remove(DimType.DIM_OFF);
        } else {
            duskToDawnModeBox.getItems().addAll(DimType.DIM_FULL);
            customModeBox.getItems().addAll(DimType.DIM_FULL);
        }
        // The level axis is fixed at 0 to 100. redrawBarGraph plots ten times each dim level and
        // uses -100 for off, which falls below the range and drops out of view.
        numAxis.setUpperBound(100);
        numAxis.setLowerBound(0);
        numAxis.setTickUnit(20);
        numAxis.setAutoRanging(false);
        // Builds noon today in local time: the divide and multiply cut the milliseconds, then
        // seconds, minutes and hour are set. For example, 15:42:07.318 becomes 12:00:00.000 on the
        // same day.
        Date date = new Date();
        date = new Date((date.getTime() / 1000) * 1000);
        date.setSeconds(0);
        date.setMinutes(0);
        date.setHours(12);

        // The time axis counts whole minutes since the epoch and spans 1440 minutes, from noon
        // today to noon tomorrow, so one night's dusk, midnight and dawn fit in one view.
        long dateT = date.getTime() / 60000;
        catAxis.setLowerBound(dateT);
        catAxis.setUpperBound(dateT + 1440);
        catAxis.setTickUnit(15);
        LOGGER.debug("LB:{}, UB:{}", dateT, dateT + 1440);
        catAxis.setAutoRanging(false);

        // Tick values are minutes, so they are multiplied back to milliseconds before formatting;
        // only the toString direction is implemented.
        catAxis.setTickLabelFormatter(new StringConverter<Number>() {
            @Override
            public String toString(Number number) {
                Date date = new Date(number.longValue() * 60000);
                return simpleDateFormat.format(date);
            }

            @Override
            public Number fromString(String string) {
                return null;
            }
        });

        // Each day page shows the option to follow the default. The DEFAULT page hides it,
        // collapses its width to zero and blanks both day labels.
        defaultButton.setVisible(true);
        // The day is picked by ordinal, and the copy handler indexes the profile's schedules by
        // ordinal too, so the order of ScheduleDayType and of those schedules must agree.
        ScheduleDayType dayType = ScheduleDayType.values()[scheduleIndex];
        switch (dayType) {
            case DEFAULT:
                dailySettingsLabel.setText("Default Settings");
                defaultButton.setVisible(false);
                defaultButton.setMaxWidth(0);
                yesterdayLabel.setText("");
                todayLabel.setText("");
                break;
            // Each night runs from that day's evening into the next morning, matching the
            // noon-to-noon chart; Monday pairs Monday PM with Tuesday AM.
            case MONDAY:
                dailySettingsLabel.setText("Monday Night Settings");
                yesterdayLabel.setText("Monday PM");
                todayLabel.setText("Tuesday AM");
                break;
            case TUESDAY:
                dailySettingsLabel.setText("Tuesday Night Settings");
                yesterdayLabel.setText("Tuesday PM");
                todayLabel.setText("Wednesday AM");
                break;
            case WEDNESDAY:
                dailySettingsLabel.setText("Wednesday Night Settings");
                yesterdayLabel.setText("Wednesday PM");
                todayLabel.setText("Thursday AM");
                break;
            case THURSDAY:
                dailySettingsLabel.setText("Thursday Night Settings");
                yesterdayLabel.setText("Thursday PM");
                todayLabel.setText("Friday AM");
                break;
            case FRIDAY:
                dailySettingsLabel.setText("Friday Night Settings");
                yesterdayLabel.setText("Friday PM");
                todayLabel.setText("Saturday AM");
                break;
            case SATURDAY:
                dailySettingsLabel.setText("Saturday Night Settings");
                yesterdayLabel.setText("Saturday PM");
                todayLabel.setText("Sunday AM");
                break;
            case SUNDAY:
                dailySettingsLabel.setText("Sunday Night Settings");
                yesterdayLabel.setText("Sunday PM");
                todayLabel.setText("Monday AM");
                break;
            default:
                break;
        }
        // Selections are set before the buttons join the group and before any listener is
        // attached, so filling the controls here writes nothing back and shows no dialogs.
        ToggleGroup radioGroup = new ToggleGroup();
        disableButton.setSelected(schedule.getScheduleType() == ScheduleType.DISABLE);
        duskToDawnButton.setSelected(schedule.getScheduleType() == ScheduleType.DUSK_TO_DAWN);
        customButton.setSelected(schedule.getScheduleType() == ScheduleType.CUSTOM);
        defaultButton.setSelected(schedule.getScheduleType() == ScheduleType.DEFAULT);
        radioGroup.getToggles().addAll(disableButton, duskToDawnButton, customButton, defaultButton);

        customBox.setVisible(customButton.isSelected());
        duskToDawnBox.setVisible(duskToDawnButton.isSelected() && programmerProfile.isDimmable());

        dawnCheckBox.setSelected(schedule.isLightOffAtDawn());
        duskCheckBox.setSelected(schedule.isLightOnAtDusk());
        // The stored dusk level goes into whichever mode box matches the schedule type.
        if (schedule.getScheduleType().equals(ScheduleType.CUSTOM) && schedule.isLightOnAtDusk()) {
            customModeBox.setValue(schedule.getDuskDimType());
        }
        if (schedule.getScheduleType().equals(ScheduleType.DUSK_TO_DAWN)) {
            duskToDawnModeBox.setValue(schedule.getDuskDimType());
        }
        modeLabel.setVisible(schedule.isLightOnAtDusk() && programmerProfile.isDimmable());
        customModeBox.setVisible(schedule.isLightOnAtDusk() && programmerProfile.isDimmable());
        // Every control shares one listener, attached only after the controls hold the schedule's
        // values.
        disableButton.selectedProperty().addListener(changeListener);
        defaultButton.selectedProperty().addListener(changeListener);
        duskToDawnButton.selectedProperty().addListener(changeListener);
        customButton.selectedProperty().addListener(changeListener);
        dawnCheckBox.selectedProperty().addListener(changeListener);
        duskCheckBox.selectedProperty().addListener(changeListener);
        timeOfYearChoice.valueProperty().addListener(changeListener);
        customModeBox.valueProperty().addListener(changeListener);
        duskToDawnModeBox.valueProperty().addListener(changeListener);
        // The copy list offers every day except this one and starts on the first of them.
        for (ScheduleDayType scheduleDayType : ScheduleDayType.values()) {
            if (scheduleDayType.ordinal() != scheduleIndex) {
                copyFromChoiceBox.getItems().add(scheduleDayType);
            }
        }
        copyFromChoiceBox.setValue(copyFromChoiceBox.getItems().get(0));
        if (schedule.getScheduleType() == ScheduleType.CUSTOM) {
            redrawCustomEvents();
        }
        copyFromButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                // Copies the type, dim level, flags and event fields into the existing event
                // objects. The listener is held off until the page shows the whole copy, so it
                // cannot act on stale boxes; the explicit redraw below runs last.
                Schedule fromSchedule = programmerProfile.getSchedules()[copyFromChoiceBox.getValue().ordinal()];
                copying = true;
                schedule.setDuskDimType(fromSchedule.getDuskDimType());
                schedule.setScheduleType(fromSchedule.getScheduleType());
                disableButton.setSelected(schedule.getScheduleType() == ScheduleType.DISABLE);
                duskToDawnButton.setSelected(schedule.getScheduleType() == ScheduleType.DUSK_TO_DAWN);
                customButton.setSelected(schedule.getScheduleType() == ScheduleType.CUSTOM);
                defaultButton.setSelected(schedule.getScheduleType() == ScheduleType.DEFAULT);
                customBox.setVisible(customButton.isSelected());
                duskToDawnBox.setVisible(duskToDawnButton.isSelected() && programmerProfile.isDimmable());

                schedule.setLightOffAtDawn(fromSchedule.isLightOffAtDawn());
                schedule.setLightOnAtDusk(fromSchedule.isLightOnAtDusk());

                LOGGER.info("111---------------:" + schedule.isLightOffAtDawn() + " " + schedule.isLightOnAtDusk());
                // Fields are copied into the page's existing event objects, so rows built earlier
                // still point at them. The loop bound comes from the source schedule, so this
                // schedule must hold at least as many events.
                for (int i = 0; i < fromSchedule.getCustomEvents().length; i++) {
                    schedule.getCustomEvents()[i].setMode(fromSchedule.getCustomEvents()[i].getMode());
                    schedule.getCustomEvents()[i].setHour(fromSchedule.getCustomEvents()[i].getHour());
                    schedule.getCustomEvents()[i].setMin(fromSchedule.getCustomEvents()[i].getMin());
                }
                LOGGER.info("222---------------:" + schedule.isLightOffAtDawn() + " " + schedule.isLightOnAtDusk());
                // The check boxes are set while copying is still true, so a copy never triggers
                // the listener's dusk-off error or dawn warning.
                dawnCheckBox.setSelected(fromSchedule.isLightOffAtDawn());
                duskCheckBox.setSelected(fromSchedule.isLightOnAtDusk());

                modeLabel.setVisible(fromSchedule.isLightOnAtDusk() && programmerProfile.isDimmable());
                customModeBox.setVisible(fromSchedule.isLightOnAtDusk() && programmerProfile.isDimmable());
                // From here on, setting a mode box to a new value fires the listener, which writes
                // that level into the schedule.
                copying = false;
                switch (schedule.getScheduleType()) {
                    case CUSTOM:
                        customModeBox.setValue(fromSchedule.getDuskDimType());
                        redrawCustomEvents();
                        redrawBarGraph(
                                schedule, duskCheckBox.isSelected(), dawnCheckBox.isSelected(),
                                true
                        );
                        break;
                    case DUSK_TO_DAWN:
                        duskToDawnModeBox.setValue(fromSchedule.getDuskDimType());
                        redrawBarGraph(schedule, true, true, false);
                        break;
                    case DISABLE:
                        redrawBarGraph(schedule, false, false, false);
                        break;
                    case DEFAULT:
                        redrawDefaultSchedule();
                        break;
                }
            }
        });
        // An index of -1 tells the dialog it is adding a new event.
        addCustomEventButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                showCustomEventDialog(-1);
            }
        });
        // Done fires a PageTypeEvent from this node so the enclosing page can switch back to the
        // main page.
        doneButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                fireEvent(new PageTypeEvent(PageType.MAIN_PAGE));
            }
        });

        schedChart.getStylesheets().add("/css/graph.css");
        schedChart.getData().clear();

        // The first draw follows the schedule type. In CUSTOM and DUSK_TO_DAWN, setting the mode
        // box can also fire the listener, which redraws as well.
        switch (schedule.getScheduleType()) {
            case CUSTOM:
                customModeBox.setValue(schedule.getDuskDimType());
                redrawCustomEvents();
                redrawBarGraph(
                        schedule, duskCheckBox.isSelected(), dawnCheckBox.isSelected(),
                        true
                );
                break;
            case DUSK_TO_DAWN:
                duskToDawnModeBox.setValue(schedule.getDuskDimType());
                redrawBarGraph(schedule, true, true, false);
                break;
            case DISABLE:
                redrawBarGraph(schedule, false, false, false);
                break;
            case DEFAULT:
                redrawDefaultSchedule();
                break;
        }
    }

    /**
     * A day that follows the default draws profile schedule 0 instead of its own schedule.
     * Schedule 0 is assumed to be the DEFAULT day.
     */
    private void redrawDefaultSchedule() {
        Schedule defaultSchedule = programmerProfile.getSchedules()[0];
        LOGGER.debug("USING DEFAULT TYPE OF {}", defaultSchedule.getScheduleType());
        // Only DUSK_TO_DAWN gets the fixed dusk and dawn draw. Every other type, DISABLE and
        // DEFAULT included, is drawn with the default schedule's own flags and events.
        if (defaultSchedule.getScheduleType().equals(ScheduleType.DUSK_TO_DAWN)) {
            LOGGER.debug("USING DEFAULT SCHEDULE OF {}", defaultSchedule);
            redrawBarGraph(defaultSchedule, true, true, false);
        } else {
            LOGGER.debug("CUSTOM SCHEDULE {}", defaultSchedule);
            redrawBarGraph(defaultSchedule,
                    defaultSchedule.isLightOnAtDusk(),
                    defaultSchedule.isLightOffAtDawn(), true);
        }
    }

    /**
     * Rebuilds the event rows from scratch. The event array is sorted in place first, so rows
     * appear in sorted order and later index-based handlers see the sorted positions. Each enabled
     * event gets a row with its position among the shown rows, wired to this page's delete, update
     * and edit handlers.
     */
    public void redrawCustomEvents() {
        LOGGER.debug("Redraw Custom Events");
        int index = 0;
        customEventVBox.getChildren().clear();
        Arrays.sort(schedule.getCustomEvents());
        for (CustomEvent c : schedule.getCustomEvents()) {
            if (c.getHour() != HourType.DISABLED) {
                LOGGER.debug("Adding custom event to vbox:{}", c.getHour());
                CustomEventController customEventController = new CustomEventController(
                        sunriseSunset, earliestSunriseSunset, index, schedule, c, isDimmable
                );
                customEventController.addEventHandler(CustomEventDeleteEvent.TYPE, customEventDeleteHandler);
                customEventController.addEventHandler(CustomEventUpdatedEvent.TYPE, customEventUpdateHandler);
                customEventController.addEventHandler(CustomEventEditEvent.TYPE, customEventEditEventEventHandler);
                customEventVBox.getChildren().addAll(customEventController);
                index++;
            }
        }
        addCustomEventButton.setVisible(true);
        // The add button stays visible only while some slot has no row.
        if (index >= schedule.getCustomEvents().length) {

            addCustomEventButton.setVisible(false);
        }

    }

    /**
     * Draws a schedule over the noon-to-noon window, one sample per minute. drawDusk and drawDawn
     * add the switch-on at sunset and the switch-off at sunrise to the level line, and drawCustom
     * adds the events. With all three false, it only clears the chart.
     */
    private void redrawBarGraph(Schedule customSchedule, boolean drawDusk,
                                boolean drawDawn, boolean drawCustom) {
        LOGGER.debug("redrawBarGraph:" + customSchedule);
        if (!drawDusk && !drawDawn && !drawCustom) {
            LOGGER.debug("Drawing Disabled Schedule (Clearing it)");
            schedChart.getData().clear();
            return;
        }
        // The result is kept in the field, so rows and dialogs built later use the same season.
        sunriseSunset = SunriseSunset.getInstance(settings, timeOfYearChoice.getValue());
        Calendar sunriseCalendar = Calendar.getInstance();
        Calendar sunsetCalendar = Calendar.getInstance();
        sunriseCalendar.setTime(sunriseSunset.getSunrise());
        sunsetCalendar.setTime(sunriseSunset.getSunset());
        XYChart.Series series = new XYChart.Series();
        XYChart.Series dawnDuskSeries = new XYChart.Series();
        XYChart.Series midnightSeries = new XYChart.Series();

        Date date = new Date();
        date = new Date((date.getTime() / 1000) * 1000);
        date.setSeconds(0);
        date.setMinutes(0);
        date.setHours(12);
        long dateT = date.getTime();
        Calendar testCal = Calendar.getInstance();

        // Sunset is moved onto today's date and sunrise onto tomorrow's, keeping only their clock
        // times, so both fall inside the window. For example, a 19:05 sunset and 06:20 sunrise
        // become 19:05 today and 06:20 tomorrow.
        sunsetCalendar.set(Calendar.YEAR, testCal.get(Calendar.YEAR));
        sunsetCalendar.set(Calendar.MONTH, testCal.get(Calendar.MONTH));
        sunsetCalendar.set(Calendar.DAY_OF_MONTH, testCal.get(Calendar.DAY_OF_MONTH));
        sunsetCalendar.set(Calendar.SECOND, 0);
        sunsetCalendar.set(Calendar.MILLISECOND, 0);

        sunriseCalendar.set(Calendar.YEAR, testCal.get(Calendar.YEAR));
        sunriseCalendar.set(Calendar.MONTH, testCal.get(Calendar.MONTH));
        sunriseCalendar.set(Calendar.DAY_OF_MONTH, testCal.get(Calendar.DAY_OF_MONTH));
        sunriseCalendar.add(Calendar.DATE, 1);  //Remember the sunrise belongs to tomorrow not today.
        sunriseCalendar.set(Calendar.SECOND, 0);
        sunriseCalendar.set(Calendar.MILLISECOND, 0);

        ArrayList<GraphPoint> graphPointArrayList = new ArrayList<>();
        ArrayList<GraphPoint> dawnDuskGraphPointArrayList = new ArrayList<>();
        ArrayList<GraphPoint> dawnDuskReverseGraphPointArrayList = new ArrayList<>();
        // These two points feed the dusk and dawn markers on every draw, whether or not the level
        // line includes dusk and dawn.
        dawnDuskGraphPointArrayList.add(new GraphPoint(
                sunsetCalendar.getTime().getTime(),
                customSchedule.getDuskDimType().getDimLevel(), true, false
        ));
        dawnDuskGraphPointArrayList.add(new GraphPoint(
                sunriseCalendar.getTime().getTime(),
                0, false, true
        ));
        if (drawDusk) {
            LOGGER.debug("Adding dusk graph point");
            graphPointArrayList.add(new GraphPoint(
                    sunsetCalendar.getTime().getTime(),
                    customSchedule.getDuskDimType().getDimLevel(), true, false
            ));
        }
        if (drawDawn) {
            LOGGER.debug("Adding dawn graph point");
            graphPointArrayList.add(new GraphPoint(
                    sunriseCalendar.getTime().getTime(),
                    0, false, true
            ));
        }
        if (drawCustom) {
            LOGGER.debug("Adding custom graph points");
            long dusk = sunsetCalendar.getTime().getTime();
            long dawn = sunriseCalendar.getTime().getTime();
            for (CustomEvent ce : customSchedule.getCustomEvents()) {
                // Events with an hour value above 24 are left off the chart.
                if (ce.getHour().getHourValue() <= 24) {
                    // Each event starts from noon today and takes its own clock time; hours before
                    // 12 belong to the next morning and move forward a day. For example, 02:30
                    // becomes 02:30 tomorrow, while 21:00 stays today.
                    testCal.setTime(new Date(dateT));
                    testCal.set(Calendar.HOUR_OF_DAY, ce.getHour().getHourValue());
                    testCal.set(Calendar.MINUTE, ce.getMin());
                    if (ce.getHour().getHourValue() < 12) {
                        testCal.add(Calendar.HOUR, 24);
                    }
                    int dimLevel = ce.getMode().getDimLevel();
                    // An event before dusk is drawn as off when the lamp turns on at dusk, and one
                    // after dawn is drawn as off when the lamp turns off at dawn.
                    if (testCal.getTime().getTime() < dusk) {
                        if (customSchedule.isLightOnAtDusk()) {
                            dimLevel = 0;
                        }
                    }
                    if (testCal.getTime().getTime() > dawn) {
                        if (customSchedule.isLightOffAtDawn()) {
                            dimLevel = 0;
                        }
                    }
                    graphPointArrayList.add(new GraphPoint(
                            testCal.getTime().getTime(),
                            dimLevel, false, false
                    ));
                }
            }
        }
        LOGGER.debug("Sorting graph points");
        // The points are sorted by their own ordering; the scan below keeps the level of the last
        // point, in that order, at or before each minute.
        Collections.sort(graphPointArrayList);
        testCal.setTime(new Date(dateT));
        int lastDim = 0;
        int lastDawnDuskDim = 0;
        boolean duskDrawn = false;
        boolean dawnDrawn = false;
        LOGGER.debug("Creating Series");
        // Steps through 1440 minutes from noon. lastDim carries over between minutes, so a level
        // holds until the next point passes; before the first point it is 0.
        for (int i = 0; i < 1440; i++) {
            testCal.setTime(new Date(dateT));
            for (GraphPoint g : graphPointArrayList) {
                if (testCal.getTime().getTime() >= g.getTime()) {
                    lastDim = g.getDim();
                }
            }
            for (GraphPoint g : dawnDuskGraphPointArrayList) {
                if (testCal.getTime().getTime() >= g.getTime()) {
                    lastDawnDuskDim = 0;
                    // The duskDrawn and dawnDrawn flags limit each spike to the first minute it is
                    // reached. After that, lastDawnDuskDim drops back to 0.
                    if (!duskDrawn && g.isDusk()) {
                        lastDawnDuskDim = customSchedule.getDuskDimType().getDimLevel();
                        duskDrawn = true;
                    }
                    if (!dawnDrawn && g.isDawn()) {
                        lastDawnDuskDim = customSchedule.getDuskDimType().getDimLevel();
                        dawnDrawn = true;
                    }
                }
            }

            // A level plots at ten times its value, so level 5 sits at 50; off plots at -100,
            // below the visible range.
            if (lastDim != 0) {
                series.getData().add(new XYChart.Data(dateT / 60000, lastDim * 10));
            } else {
                series.getData().add(new XYChart.Data(dateT / 60000, -100));
            }
            // A marker is a thin spike: -100 one minute before, 100 on the minute, and -100 one
            // minute after.
            if (lastDawnDuskDim != 0) {
                long dawnDuskDate = dateT;
                dawnDuskDate -= 60000;
                dawnDuskSeries.getData().add(new XYChart.Data(dawnDuskDate / 60000, -100));
                dawnDuskDate += 60000;
                dawnDuskSeries.getData().add(new XYChart.Data(dawnDuskDate / 60000, 100));
                dawnDuskDate += 60000;
                dawnDuskSeries.getData().add(new XYChart.Data(dawnDuskDate / 60000, -100));
            }
            // The midnight marker uses the same three-point spike when the sampled minute reaches
            // 00:00.
            if (testCal.get(Calendar.HOUR_OF_DAY) == 0 &&
                    testCal.get(Calendar.MINUTE) == 0) {
                long midnightDate = dateT;
                midnightSeries.getData().add(new XYChart.Data(midnightDate / 60000, -100));
                midnightDate += 60000;
                midnightSeries.getData().add(new XYChart.Data(midnightDate / 60000, 100));
                midnightDate += 60000;
                midnightSeries.getData().add(new XYChart.Data(midnightDate / 60000, -100));
            }
            dateT += 60000;
        }
        LOGGER.debug("Drawing Graph");
        // The chart is cleared again so it holds only the level line, the dusk and dawn markers
        // and the midnight line, added in that order.
        schedChart.getData().clear();
        schedChart.getData().addAll(series);
        schedChart.getData().addAll(dawnDuskSeries);
        schedChart.getData().addAll(midnightSeries);
    }

    /**
     * Opens the event dialog as an application-modal utility window. A non-negative index edits
     * that slot; -1 passes no event, so the dialog creates one. The result comes back through
     * customEventCreatedEventEventHandler, which writes it into the schedule.
     */
    private void showCustomEventDialog(int eventIndex) {
        Stage dialog = new Stage();
        dialog.initStyle(StageStyle.UTILITY);
        dialog.setTitle("Brightvale PhotoClock II Programmer");
        dialog.initModality(Modality.APPLICATION_MODAL);
        CustomEventDialogController customEventDialogController;
        if (eventIndex >= 0) {
            customEventDialogController = new CustomEventDialogController(
                    sunriseSunset, earliestSunriseSunset, isDimmable,
                    schedule, schedule.getCustomEvents()[eventIndex], eventIndex
            );
        } else {
            customEventDialogController = new CustomEventDialogController(
                    sunriseSunset, earliestSunriseSunset, isDimmable, schedule, null, -1
            );
        }
        Scene scene = new Scene(customEventDialogController);
        dialog.setScene(scene);
        customEventDialogController.addEventHandler(CustomEventCreatedEvent.TYPE, customEventCreatedEventEventHandler);
        dialog.show();
    }
}
