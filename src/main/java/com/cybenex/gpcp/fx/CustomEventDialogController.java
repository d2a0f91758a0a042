/*
 * Dialog for adding a custom lamp event or editing one. A negative index means add and a
 * non-negative index means edit. The user picks an hour, a two-digit minute and a dim mode.
 * Pressing add/save checks the choice against the schedule. It rejects a time already used by
 * another slot. It also rejects turning the lamp off with no earlier on event, unless
 * light-on-at-dusk is set and the time is at or after sunset. With light-off-at-dawn set, it warns
 * about times at or after the earliest sunrise. A choice that passes is sent out as a
 * CustomEventCreatedEvent and the dialog closes itself. The schedule is never modified here.
 */
package com.cybenex.gpcp.fx;

import com.cybenex.gpcp.fx.dialog.DawnWarningDialogController;
import com.cybenex.gpcp.fx.dialog.SimpleDialogController;
import com.cybenex.gpcp.fx.events.CustomEventCreatedEvent;
import com.cybenex.gpcp.fx.events.YesNoDialogEvent;
import com.cybenex.gpcp.model.CustomEvent;
import com.cybenex.gpcp.model.DimType;
import com.cybenex.gpcp.model.HourType;
import com.cybenex.gpcp.model.Schedule;
import com.cybenex.gpcp.util.SunriseSunset;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomEventDialogController extends VBox
{
    public static final String ADD_XML_PATH = "/fxml/newCustomEventDialog.fxml";
    public static final String EDIT_XML_PATH = "/fxml/editCustomEventDialog.fxml";
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomEventDialogController.class);

    @FXML
    ChoiceBox<DimType> modeChoice;
    @FXML
    ComboBox<HourType> hourCombo;
    @FXML
    ComboBox<String> minCombo;

    @FXML
    private Button addButton; //Used for both ADD and SAVE

    @FXML
    private Button cancelButton;

    /**
     * customEvent is read only when customEventIndex is non-negative; in add mode its values are
     * never used.
     */
    public CustomEventDialogController(final SunriseSunset sunriseSunset, final SunriseSunset earliestSunrise, boolean isDimmable, final Schedule schedule, CustomEvent customEvent, final int customEventIndex)
    {
        FXMLLoader fxmlLoader;
        if(customEventIndex >= 0)
        {
            fxmlLoader = new FXMLLoader(getClass().getResource(EDIT_XML_PATH));
        }
        else
        {
            fxmlLoader = new FXMLLoader(getClass().getResource(ADD_XML_PATH));
        }
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try
        {
            fxmlLoader.load();
        }
        catch(IOException exception)
        {
            throw new RuntimeException(exception);
        }

        // Clearing first means the ChoiceBox holds only the modes set below, whatever the FXML
        // declared. A non-dimmable lamp gets just DIM_FULL and DIM_OFF.
        modeChoice.getItems().clear();

        if(isDimmable)
        {
            modeChoice.getItems().addAll(DimType.values());
        }
        else
        {
            modeChoice.getItems().addAll(DimType.DIM_FULL);
            modeChoice.getItems().addAll(DimType.DIM_OFF);
        }

        // DISABLED is left out because it marks an emptied slot, the value CustomEventController's
        // delete action writes. This also means no disabled slot can match the duplicate check
        // below.
        for(HourType ht : HourType.values())
        {
            if(!ht.equals(HourType.DISABLED))
            {
                hourCombo.getItems().add(ht);
            }
        }

        // Minutes are shown as two digits, so 5 becomes "05" and 42 stays "42"; Integer.parseInt
        // turns them back into numbers when the event is built.
        for(Integer m = 0; m < 60; m++)
        {
            String s = m.toString();
            if(m < 10)
            {
                s = "0" + s;
            }
            minCombo.getItems().addAll(s);
        }

        addButton.setOnAction(new EventHandler<ActionEvent>()
        {
            public void handle(ActionEvent actionEvent)
            {

                boolean dupeFlag = false;
                boolean offFlag = false;

                int index = 0;

                CustomEvent lastEvent = null;

                //Primary check - does the user already have a time event at this time
                for(CustomEvent testEvent : schedule.getCustomEvents())
                {

                    // Hours are compared by enum identity and minutes by value. In edit mode the
                    // event's own slot matches itself, and that match is ignored through the index
                    // check.
                    if(testEvent.getHour() == hourCombo.getValue() &&
                            testEvent.getMin() == Integer.parseInt(minCombo.getValue()))
                    {
                        LOGGER.warn("DUPE FOUND: {}   -  {}", customEventIndex, index);
                        //found dupe
                        if(customEventIndex != index)
                        {
                            //only set dupeFlag if the index of THIS event is NOT the dupe.
                            dupeFlag = true;
                        }
                    }

                    // After the loop, lastEvent is the last other slot in array order that comes
                    // before the chosen time, using the noon-based day of CustomEvent.isBefore. The
                    // edited event's own slot still holds its old values, so it is skipped.
                    if(index != customEventIndex && testEvent.isBefore(hourCombo.getValue().getHourValue(), Integer.parseInt(minCombo.getValue())))
                    {
                        lastEvent = testEvent;
                    }
                    index++;
                }

                // Turning off is refused when no other slot comes earlier, or when the latest
                // earlier one is itself an off event. For example, an off at 22:00 whose only
                // earlier slot turns off at 21:00 sets the flag.
                if(modeChoice.getValue() == DimType.DIM_OFF && (lastEvent == null || lastEvent.getMode() == DimType.DIM_OFF))
                {
                    offFlag = true;
                }

                // With light-on-at-dusk the lamp is already on from sunset, so an off at or after
                // sunset is allowed. With sunset at 18:30, 20:00 and 02:00 (counted as 26) clear
                // the flag, while 17:00 keeps it.
                if(offFlag && schedule.isLightOnAtDusk())
                {
                    if(!CustomEventDialogController.this.isBefore(sunriseSunset.getSunset().getHours(), sunriseSunset.getSunset().getMinutes()))
                    {
                        offFlag = false;
                    }
                }

                // A duplicate takes priority, so only one error is shown even when both flags are
                // set.
                if(dupeFlag)
                {
                    SimpleDialogController.show("Error", "There is already a time event in the schedule for that time. Please delete it first.");
                }
                else if(offFlag)
                {
                    SimpleDialogController.show("Error", "The lamp must be turned on before you can turn it off.");
                }
                else if(schedule.isLightOffAtDawn() && !CustomEventDialogController.this.isBefore(earliestSunrise.getSunrise().getHours(), earliestSunrise.getSunrise().getMinutes()))
                {
                    // Closing the warning without a yes event leaves this dialog open with its
                    // current choices. show() does not block, so the handler below is attached
                    // before any answer can arrive.
                    Stage dialog = new Stage();
                    dialog.initStyle(StageStyle.UTILITY);
                    dialog.initModality(Modality.APPLICATION_MODAL);
                    DawnWarningDialogController dialogController = new DawnWarningDialogController();
                    Scene scene = new Scene(dialogController);
                    dialog.setScene(scene);
                    dialog.show();

                    //if true, then create new custom event, else display old one and do nothing.
                    dialogController.addEventHandler(YesNoDialogEvent.TYPE, new EventHandler<YesNoDialogEvent>(){
                        public void handle(YesNoDialogEvent yesNoDialogEvent)
                        {
                            if(yesNoDialogEvent.isYes())
                            {
                                fireEvent(new CustomEventCreatedEvent(hourCombo.getValue(), Integer.parseInt(minCombo.getValue()), modeChoice.getValue(), customEventIndex));
                                CustomEventDialogController.this.closeWindow();
                            }
                        }
                    });
                }
                else
                {
                    // The event carries customEventIndex, so its receiver can tell an add
                    // (negative) from an edit of that slot.
                    fireEvent(new CustomEventCreatedEvent(hourCombo.getValue(), Integer.parseInt(minCombo.getValue()), modeChoice.getValue(), customEventIndex));
                    CustomEventDialogController.this.closeWindow();
                }
            }
        });

        cancelButton.setOnAction(new EventHandler<ActionEvent>()
        {
            public void handle(ActionEvent actionEvent)
            {
                CustomEventDialogController.this.closeWindow();
            }
        });

        if(customEventIndex >= 0)
        {
            // The minute is set without padding: a stored 5 becomes "5", which Integer.parseInt
            // reads the same as "05".
            hourCombo.setValue(customEvent.getHour());
            minCombo.setValue(customEvent.getMin() + "");
            modeChoice.setValue(customEvent.getMode());
        }
        else
        {
            // Add mode starts at the first non-DISABLED hour, at "00", and at the first mode: the
            // first DimType value when dimmable, otherwise DIM_FULL.
            hourCombo.setValue(hourCombo.getItems().get(0));
            minCombo.setValue(minCombo.getItems().get(0));
            modeChoice.setValue(modeChoice.getItems().get(0));
        }
    }

    private void closeWindow()
    {
        // Needs the dialog to be in a scene; only a Stage window is closed, so any other window
        // type is left open.
        Window window = getScene().getWindow();
        if(window instanceof Stage)
        {
            ((Stage) window).close();
        }
    }

    /**
     * Checks if this event is before the "that" event
     *
     * @param thatHour
     * @param thatMin
     * @return true if this is before that
     */
    private boolean isBefore(int thatHour, int thatMin)
    {
        Integer thisHour = hourCombo.getValue().getHourValue();

        //The comparison day starts at noon, so morning hours count as later than evening hours
        if(thisHour < 12)
        {
            thisHour = thisHour + 24;
        }

        if(thatHour < 12)
        {
            thatHour = thatHour + 24;
        }

        // Example: this 01:00 becomes 25 and that 18:30 stays 18, so 01:00 is not before 18:30. At
        // 18:15 against 18:30 the hours tie and 15 < 30 gives true. Equal times give false.
        return thisHour < thatHour || (thatHour == thisHour && Integer.parseInt(minCombo.getValue()) < thatMin);
    }

}
