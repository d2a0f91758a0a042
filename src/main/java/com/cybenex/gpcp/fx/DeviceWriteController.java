/*
 * Shows a progress dialog while a COMWriteService writes the given settings and profile to the
 * device in the background. The constructor loads the FXML layout, fills in the initial label
 * text, attaches listeners that copy the service's message and progress into the UI, and then
 * starts the service. When the service succeeds, its ReadWriteServiceStatus result closes this
 * dialog and picks a message dialog to show.
 */
package com.cybenex.gpcp.fx;

import com.cybenex.gpcp.fx.dialog.SimpleDialogController;
import com.cybenex.gpcp.model.ProgrammerProfile;
import com.cybenex.gpcp.model.ProgrammerSettings;
import com.cybenex.gpcp.util.COMWriteService;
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

public class DeviceWriteController extends VBox {
    public static final String XML_PATH = "/fxml/progressDialog.fxml";
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceWriteController.class);
    private final ProgrammerSettings programmerSettings;
    private final ProgrammerProfile profile;

    // Required - will be auto-magically created when our custom FXML file is loaded.
    @FXML ProgressBar progressBarField;
    @FXML Label comPortLabel;
    @FXML Label dialogTitle;
    @FXML Label statusLabel;

    public DeviceWriteController(ProgrammerSettings settings, ProgrammerProfile profile) {
        this.programmerSettings = settings;
        this.profile = profile;

        // setRoot(this) and setController(this) make this VBox the layout root and the target for
        // the @FXML fields, so the FXML file has to declare an fx:root element.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(XML_PATH));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            // The checked IOException is wrapped because the dialog cannot work without its
            // injected controls.
            throw new RuntimeException(exception);
        }
        LOGGER.debug("Starting com port search dialog");
        // The @FXML fields are only non-null after load() has returned, so they are set up here
        // and not before.
        progressBarField.setProgress(0);
        comPortLabel.setText("");
        statusLabel.setText("Status:");
        dialogTitle.setText("Writing PhotoClock II");
        dialogTitle.setTextAlignment(TextAlignment.CENTER);
        // Each dialog gets its own service instance for the settings and profile passed to this
        // constructor.
        COMWriteService comWriteService = new COMWriteService(settings, profile);
        // A JavaFX Service updates its message and progress on the FX application thread, so these
        // listeners can change the controls directly.
        comWriteService.messageProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                comPortLabel.setText(newValue);
            }
        });
        comWriteService.progressProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)    {
                // The progress value runs from 0 to 1, or is -1 while it is indeterminate, which
                // the ProgressBar shows as an animated bar.
                LOGGER.debug("Updating progress: {}", newValue.doubleValue());
                progressBarField.setProgress(newValue.doubleValue());
            }
        });
        comWriteService.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent workerStateEvent) {
                // The cast expects the service's result to be a ReadWriteServiceStatus; a null
                // result would throw here when the switch runs.
                ReadWriteServiceStatus value = (ReadWriteServiceStatus)workerStateEvent.getSource().getValue();
                // The progress dialog is closed first, so the result dialog does not open on top
                // of it.
                closeWindow();
                switch(value) {
                    case NOT_CALIBRATED:
                        SimpleDialogController.showError("Error", "The PhotoClock II has not been calibrated.");
                        break;
                    case SUCCESS:
                        SimpleDialogController.show("Device Written", "All settings have been written to the PhotoClock II. ");
                        break;
                    case SUCCESS_DIMWARN:
                        SimpleDialogController.show("Device Written - Warning", "All settings have been written to the PhotoClock II. However, a non-dimming PhotoClock II " +
                                "was detected and the programmed schedule had dimmed values. Any dimmed value will be defaulted to 10.0v - FULL.");
                        break;
                    case ERROR_COULD_NOT_FIND_PORT:
                        SimpleDialogController.showError("Error", "The Programmer could not be found.");
                        break;
                    case ERROR_DEVICE_NOT_ATTACHED:
                        SimpleDialogController.showError("Error", "The Programmer could not find the PhotoClock II.");
                        break;
                    case ERROR_FAILED_CHECKSUM:
                        SimpleDialogController.showError("Error", "There was an error writing the data to the PhotoClock II.");
                        break;
                    // Any other status only closes the progress dialog and shows nothing.
                    default:
                        // Do nothing.
                }
            }
        });
        // Listeners are attached before start() so no update is missed; Service.start must be
        // called on the FX thread, so this constructor must run there too.
        comWriteService.start();
    }

    private void closeWindow() {
        // A ReadWriteEvent is fired from this node before the window closes, so handlers on this
        // node or its parents see it while the scene is still attached; getScene() must not be
        // null at this point.
        this.fireEvent(new ReadWriteEvent());
        Window window = getScene().getWindow();
        if (window instanceof Stage) {
            ((Stage)window).close();
        }
    }
}
