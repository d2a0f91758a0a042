/*
 * Builds the modal start-up dialog from its FXML layout, with this VBox as both root and
 * controller, and turns each choice button into a GettingStartedEvent fired on the dialog before
 * its window closes. show() creates the stage and returns the controller, so callers attach their
 * GettingStartedEvent handlers to it after showing; this works because events fire only on later
 * clicks. The checkbox writes the inverted flag into the shared settings object and saves it at
 * once.
 */
package com.cybenex.gpcp.fx.dialog;

import com.cybenex.gpcp.fx.events.GettingStartedEvent;
import com.cybenex.gpcp.model.ProgrammerSettings;
import com.cybenex.gpcp.util.SerializationUtil;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The getting started window controller.
 */
public class GettingStartedController extends VBox {
    public final static String XML_PATH = "/fxml/gettingStartedMain.fxml";
    private static final Logger LOGGER = LoggerFactory.getLogger(GettingStartedController.class);

    /**
     * Each fx:id below must exist in the layout, or the handler setup in the constructor throws a
     * NullPointerException.
     */
    @FXML
    Button closeButton;
    @FXML
    Button newScheduleButton;
    @FXML
    Button openScheduleButton;
    @FXML
    Button readScheduleButton;
    @FXML
    CheckBox dontShowCheckBox;

    /**
     * Construct the instance.
     */
    public GettingStartedController(ProgrammerSettings settings) {
        FXMLLoader fxmlLoader;

        fxmlLoader = new FXMLLoader(getClass().getResource(XML_PATH));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            // Loading injects the @FXML fields, so every setOnAction below must come after this
            // call; an IOException becomes unchecked so the constructor declares none.
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        // Init controls
        newScheduleButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                // Fired before closing, while the dialog is still in its scene, so handlers added
                // to this controller receive it.
                fireEvent(new GettingStartedEvent(GettingStartedEvent.GettingStartedType.NEW));
                final Stage stage = (Stage) newScheduleButton.getScene().getWindow();
                stage.close();
            }
        });
        openScheduleButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                fireEvent(new GettingStartedEvent(GettingStartedEvent.GettingStartedType.OPEN));
                final Stage stage = (Stage) openScheduleButton.getScene().getWindow();
                stage.close();
            }
        });
        readScheduleButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                fireEvent(new GettingStartedEvent(GettingStartedEvent.GettingStartedType.READ));
                final Stage stage = (Stage) readScheduleButton.getScene().getWindow();
                stage.close();
            }
        });
        closeButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                // Closes without firing an event, so listeners hear nothing when the user just
                // dismisses the dialog.
                final Stage stage = (Stage) closeButton.getScene().getWindow();
                stage.close();
            }
        });
        dontShowCheckBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                // A ticked "don't show" box turns the dialog off, so the opposite is stored.
                settings.setShowGettingStarted(!dontShowCheckBox.isSelected());
                // Saves on every toggle; a failure is only logged, leaving the in-memory setting
                // changed but not persisted.
                try {
                    SerializationUtil.saveSettings(settings);
                } catch (Exception e) {
                    LOGGER.error("Error saving settings", e);
                }
            }
        });

    }

    /**
     * Show the getting started dialog.
     *
     * @return the controller bound to the active dialog
     */
    public static GettingStartedController show(ProgrammerSettings settings) {
        LOGGER.debug("GETTING STARTED SHOW");
        final Stage dialog;
        final GettingStartedController dialogController;
        final Scene scene;

        dialog = new Stage();
        // Style and modality must be set before the stage is first shown; APPLICATION_MODAL blocks
        // input to the application's other windows.
        dialog.initStyle(StageStyle.UTILITY);
        dialog.setTitle("Ripley PhotoClock II");
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialogController = new GettingStartedController(settings);
        scene = new Scene(dialogController);
        dialog.setScene(scene);
        // show() returns at once rather than waiting for a choice, so results arrive only through
        // events.
        dialog.show();
        dialog.toFront();

        return dialogController;
    }


}
