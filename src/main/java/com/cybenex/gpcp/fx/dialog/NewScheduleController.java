/*
 * Builds a modal dialog for starting a schedule, loading one of two FXML layouts depending on
 * whether a communication error occurred, and reports the user's choice as a NewScheduleEvent or
 * LoadScheduleEvent fired on this node. The fixed dimmable and non-dimmable buttons answer at
 * once; the detect button opens a second modal dialog that is handed detectProfile and reports
 * that profile's dimmable flag when it signals completion or is closed. Every button or handler
 * that ends the dialog runs closeWindow, which fires a ReadWriteEvent before closing the stage.
 */
package com.cybenex.gpcp.fx.dialog;

import com.cybenex.gpcp.fx.DeviceReadController;
import com.cybenex.gpcp.fx.ReadWriteEvent;
import com.cybenex.gpcp.fx.events.LoadScheduleEvent;
import com.cybenex.gpcp.fx.events.NewScheduleEvent;
import com.cybenex.gpcp.model.ProgrammerProfile;
import com.cybenex.gpcp.model.ProgrammerSettings;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The new profile dialog controller.
 *
 */
public class NewScheduleController extends VBox {
    public final static String NEW_XML_PATH = "/fxml/newProfileDialog.fxml";
    public final static String COM_XML_PATH = "/fxml/noComProfileDialog.fxml";
    private static final Logger LOGGER = LoggerFactory.getLogger(NewScheduleController.class);
    /**
     * Shared by the detect button and both reporting handlers: handed to the device read dialog,
     * then read for its dimmable flag.
     */
    final ProgrammerProfile detectProfile = new ProgrammerProfile();
    @FXML
    Button gpsButton;
    @FXML
    Button gpsdButton;
    @FXML
    Button loadButton;
    @FXML
    Button cancelButton;
    @FXML
    Button detectButton;
    /**
     * Registered on the device read controller, not on this node; its ReadWriteEvent reports the
     * detected profile and closes this dialog.
     */
    EventHandler<ReadWriteEvent> readWriteEventEventHandler = new EventHandler<ReadWriteEvent>() {
        @Override
        public void handle(ReadWriteEvent readWriteEvent) {
            fireEvent(new NewScheduleEvent(detectProfile.isDimmable()));
            closeWindow();
        }
    };

    /**
     * Construct the dialog instance.
     */
    public NewScheduleController(final ProgrammerSettings settings, boolean isCOMError) {
        FXMLLoader fxmlLoader;

        // Profile filled in by device detection
        detectProfile.setIdentity("GPSD");

        // Create the new profile dialog or communication dialog.
        fxmlLoader = new FXMLLoader(getClass().getResource(isCOMError ? COM_XML_PATH : NEW_XML_PATH));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            // Whichever layout was chosen must declare all five @FXML buttons; each is wired below
            // without a null check.
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        // Cancel functionality.
        cancelButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                closeWindow();
            }
        });

        // Create new non-dimmable schedule.
        gpsButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                fireEvent(new NewScheduleEvent(false));
                closeWindow();
            }
        });

        // Create new dimmable schedule.
        gpsdButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                fireEvent(new NewScheduleEvent(true));
                closeWindow();
            }
        });

        // Load profile from file
        loadButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                fireEvent(new LoadScheduleEvent());
                closeWindow();
            }
        });

        // Detect profile schedule from device
        detectButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                final Stage dialog;
                final DeviceReadController deviceReadController;
                final Scene scene;

                // A separate stage, so this dialog stays open underneath until the read dialog
                // reports back.
                dialog = new Stage();
                dialog.initStyle(StageStyle.UTILITY);
                dialog.setTitle("Ripley PhotoClock II Programmer");
                dialog.initModality(Modality.APPLICATION_MODAL);

                deviceReadController = new DeviceReadController(settings,
                        detectProfile, true);
                scene = new Scene(deviceReadController);
                dialog.setScene(scene);
                deviceReadController.addEventHandler(ReadWriteEvent.TYPE,
                        readWriteEventEventHandler);
                // Runs only when the user closes the read dialog's window, not on a programmatic
                // close, and then reports whatever dimmable flag the profile holds.
                dialog.setOnCloseRequest(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent windowEvent) {
                        fireEvent(new NewScheduleEvent(detectProfile.isDimmable()));
                        closeWindow();
                    }
                });
                dialog.show();
            }
        });
    }


    /**
     * Helper to get the dialog containing this controller and close it.
     */
    private void closeWindow() {
        Window window;

        // Fired on this node before the window closes, so handlers on this node or its ancestors
        // receive it while it is still attached.
        fireEvent(new ReadWriteEvent());
        window = getScene().getWindow();
        // A window that is not a Stage is left open; a null window fails this test and is skipped
        // too.
        if (window instanceof Stage) {
            ((Stage) window).close();
        }
    }

}
