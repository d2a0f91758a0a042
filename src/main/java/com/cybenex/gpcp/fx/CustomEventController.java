package com.cybenex.gpcp.fx;

import com.cybenex.gpcp.fx.dialog.DawnWarningDialogController;
import com.cybenex.gpcp.fx.dialog.SimpleDialogController;
import com.cybenex.gpcp.fx.events.CustomEventDeleteEvent;
import com.cybenex.gpcp.fx.events.CustomEventEditEvent;
import com.cybenex.gpcp.fx.events.CustomEventUpdatedEvent;
import com.cybenex.gpcp.fx.events.YesNoDialogEvent;
import com.cybenex.gpcp.model.CustomEvent;
import com.cybenex.gpcp.model.DimType;
import com.cybenex.gpcp.model.HourType;
import com.cybenex.gpcp.model.Schedule;
import com.cybenex.gpcp.util.SunriseSunset;

import java.io.IOException;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One row of the schedule's custom events. It edits the CustomEvent at eventIndex in place and
 * reports changes to its parent through fired events.
 */
public class CustomEventController extends VBox
{
    public static final String XML_PATH = "/fxml/customEvent.fxml";
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomEventController.class);
    private final CustomEvent customEvent;
    private final SunriseSunset sunriseSunset;
    private final SunriseSunset earliestSunriseSunset;
    @FXML
    ChoiceBox<DimType> modeChoice;
    @FXML
    Label timeLabel;

    @FXML
    Label customEventLabel;

    int eventIndex;

    /**
     * Runs on every mode change. An invalid turn-off is reverted inside validateOffError, which
     * changes the value again and fires this listener a second time with the restored mode, which
     * it then ignores.
     */
    ChangeListener changeListener = new ChangeListener()
    {
        public void changed(ObservableValue observableValue, Object oldValue, Object newValue)
        {
            LOGGER.debug("CustomEvent Change Listener fired");
            // A value put back to the model's own mode, as a refused or declined change does, is
            // no change.
            if(newValue == customEvent.getMode())
            {
                return;
            }
            if(!validateOffError())
            {
                return;
            }

            // With light-off-at-dawn set, an event at or after the earliest sunrise asks for
            // confirmation. Answering no, by closing the warning, leaves the model unchanged and
            // puts its mode back in the ChoiceBox.
            if(schedule.isLightOffAtDawn() && !customEvent.isBefore(earliestSunriseSunset.getSunrise().getHours(), earliestSunriseSunset.getSunrise().getMinutes()))
            {
                Stage dialog = new Stage();
                dialog.initStyle(StageStyle.UTILITY);
                dialog.initModality(Modality.APPLICATION_MODAL);
                DawnWarningDialogController dialogController = new DawnWarningDialogController();
                Scene scene = new Scene(dialogController);
                dialog.setScene(scene);
                dialog.setOnCloseRequest(new EventHandler<WindowEvent>(){
                    public void handle(WindowEvent windowEvent)
                    {
                        modeChoice.setValue(customEvent.getMode());
                    }
                });
                dialog.show();

                //if true, then create new custom event, else display old one and do nothing.
                dialogController.addEventHandler(YesNoDialogEvent.TYPE, new EventHandler<YesNoDialogEvent>(){
                    public void handle(YesNoDialogEvent yesNoDialogEvent)
                    {
                        if(yesNoDialogEvent.isYes())
                        {
                            fireNewEvent();
                        }
                    }
                });
            }
            else
            {
                fireNewEvent();
            }
        }
    };

    /**
     * The new mode is only written to the model here, after validation and any dawn confirmation.
     */
    private void fireNewEvent()
    {
        customEvent.setMode(modeChoice.getValue());
        fireEvent(new CustomEventUpdatedEvent(eventIndex));
    }

    /**
     * Returns false and restores the model's mode when switching to DIM_OFF would break the on/off
     * order. Modes other than DIM_OFF are always accepted.
     */
    private boolean validateOffError()
    {
        DimType dimType = modeChoice.getValue();
        //check error state. Here's where we can throw an error if it's:
        //   firstEvent.
        //   it's turning the light off, but
        //   there are no prior events on.
        if(dimType == DimType.DIM_OFF)
        {
            // Turning off is an error when nothing before it turned the lamp on. That is the case
            // for the first event or one after another DIM_OFF, unless the light comes on at dusk
            // and this event is at or after sunset.
            if((eventIndex == 0 || schedule.getCustomEvents()[eventIndex - 1].getMode() == DimType.DIM_OFF) &&
                    (!schedule.isLightOnAtDusk() || customEvent.isBefore(sunriseSunset.getSunset().getHours(), sunriseSunset.getSunset().getMinutes())))
            {
                //this is an error condition
                //need to set modeChoice value to what it was
                modeChoice.setValue(schedule.getCustomEvents()[eventIndex].getMode());
                SimpleDialogController.show("Error", "The lamp must be turned on before you can turn it off.");
                return false;
            }
            else if(schedule.getCustomEvents().length > eventIndex + 1 &&
                    schedule.getCustomEvents()[eventIndex + 1].getHour() != HourType.DISABLED &&
                    schedule.getCustomEvents()[eventIndex + 1].getMode() == DimType.DIM_OFF)
            {
                //this is an error condition
                //Next mode is DIM_OFF, so re-set button.
                modeChoice.setValue(schedule.getCustomEvents()[eventIndex].getMode());
                SimpleDialogController.show("Error", "The next scheduled event also turns the lamp off. Please remove that event before saving this one.");
                return false;
            }
        }
        return true;
    }

    @FXML
    private Button deleteButton;
    @FXML
    private Button editButton;
    final Schedule schedule;

    public CustomEventController(final SunriseSunset sunriseSunset, SunriseSunset earliestSunriseSunset, final Integer eventIndex, Schedule schedule,
                                 CustomEvent customEvent, boolean isDimmable)
    {
        this.eventIndex = eventIndex;
        this.customEvent = customEvent;
        this.schedule = schedule;
        this.sunriseSunset = sunriseSunset;
        this.earliestSunriseSunset = earliestSunriseSunset;

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(XML_PATH));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try
        {
            fxmlLoader.load();
        }
        catch (IOException exception)
        {
            throw new RuntimeException(exception);
        }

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
        // The initial value is set before the listener is added, so loading the row does not run
        // validation or fire an update.
        modeChoice.setValue(customEvent.getMode());

        timeLabel.setText(customEvent.getHour().toString(customEvent.getMin()));

        modeChoice.valueProperty().addListener(changeListener);

        editButton.setOnAction(new EventHandler<ActionEvent>()
        {
            public void handle(ActionEvent actionEvent)
            {
                fireEvent(new CustomEventEditEvent(eventIndex));
            }
        });

        deleteButton.setOnAction(new EventHandler<ActionEvent>()
        {
            public void handle(ActionEvent actionEvent)
            {
                // Deleting resets the slot to DISABLED, 0 minutes and DIM_OFF in the shared
                // schedule before the parent is told.
                customEvent.setHour(HourType.DISABLED);
                customEvent.setMin(0);
                customEvent.setMode(DimType.DIM_OFF);
                fireEvent(new CustomEventDeleteEvent(eventIndex));
            }
        });

        // Labels are 1-based: index 0 shows "Custom Event 1".
        customEventLabel.setText("Custom Event " + (eventIndex + 1));
    }
}
