/*
 * Progress dialog that starts reading the device through a COMReadService as soon as it is
 * constructed. The service's message text is shown in comPortLabel and its progress drives the
 * bar. When the service succeeds, the dialog closes, firing a ReadWriteEvent just before, and then
 * shows a message matching the returned ReadWriteServiceStatus. detectOnly is passed to the
 * service and also suppresses the success message. closeWindow relies on this node being in a
 * scene by the time the service finishes.
 */
package com.cybenex.gpcp.fx;

import com.cybenex.gpcp.fx.dialog.SimpleDialogController;
import com.cybenex.gpcp.model.ProgrammerProfile;
import com.cybenex.gpcp.model.ProgrammerSettings;
import com.cybenex.gpcp.util.COMReadService;
import com.cybenex.gpcp.util.ReadWriteServiceStatus;

import java.io.IOException;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceReadController extends VBox
{
    public static final String XML_PATH = "/fxml/progressDialog.fxml";
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceReadController.class);

    private final ProgrammerSettings programmerSettings;
    private final ProgrammerProfile profile;

    @FXML
    ProgressBar progressBarField;
    @FXML
    Label comPortLabel;
    @FXML
    Label dialogTitle;
    @FXML
    Label statusLabel;

    public DeviceReadController(ProgrammerSettings settings, ProgrammerProfile profile, final boolean detectOnly)
    {
        programmerSettings = settings;
        this.profile = profile;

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

        LOGGER.debug("Starting com port search dialog");
        // Resets the bar and labels so the dialog starts empty, before any message or progress
        // arrives from the service.
        progressBarField.setProgress(0);
        comPortLabel.setText("");
        statusLabel.setText("Status:");

        dialogTitle.setText("Reading PhotoClock II");
        dialogTitle.setTextAlignment(TextAlignment.CENTER);

        COMReadService comReadService = new COMReadService(settings, profile, detectOnly);
        // Service message and progress properties are updated on the JavaFX application thread, so
        // these listeners can set controls directly.
        comReadService.messageProperty().addListener(new ChangeListener<String>()
        {
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue)
            {
                comPortLabel.setText(newValue);
            }
        });
        comReadService.progressProperty().addListener(new ChangeListener<Number>()
        {
            public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue)
            {
                progressBarField.setProgress(newValue.doubleValue());
            }
        });

        // Device-level problems arrive as a successful run whose value is an error status, so each
        // outcome below is chosen by that value.
        comReadService.setOnSucceeded(new EventHandler<WorkerStateEvent>()
        {
            public void handle(WorkerStateEvent workerStateEvent)
            {
                ReadWriteServiceStatus value = (ReadWriteServiceStatus) workerStateEvent.getSource().getValue();
                // The progress window is closed before the result dialog appears, so the two are
                // never shown together.
                DeviceReadController.this.closeWindow();
                switch(value)
                {
                    case SUCCESS:
                        if(!detectOnly)
                        {
                            SimpleDialogController.show("Device Read", "All settings have been read from the PhotoClock II. ");
                        }
                        break;
                    case ERROR_COULD_NOT_FIND_PORT:
                        SimpleDialogController.showError("Error", "The Programmer could not be found.");
                        break;
                    case ERROR_DEVICE_NOT_ATTACHED:
                        SimpleDialogController.showError("Error", "The Programmer could not find the PhotoClock II.");
                        break;
                    case ERROR_FAILED_CHECKSUM:
                        SimpleDialogController.showError("Error", "There was an error reading the data from the PhotoClock II.");
                        break;
                    case NOT_CALIBRATED:
                        SimpleDialogController.showError("Error", "The PhotoClock II has not been calibrated.");
                        break;
                    // Any status not listed closes the dialog with no message.
                    default:
                        break;
                }
            }
        });

        // Started only after every listener is attached, so no message, progress or result is
        // missed.
        comReadService.start();
    }

    private void closeWindow()
    {
        // Fired before the window closes, so handlers get it while this dialog is still showing.
        fireEvent(new ReadWriteEvent());
        Window window = getScene().getWindow();
        if(window instanceof Stage)
        {
            ((Stage) window).close();
        }
    }

}
