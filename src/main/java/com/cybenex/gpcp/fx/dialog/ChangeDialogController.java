/*
 * Builds a yes/no dialog from FXML that reports the answer as a ChangeDialogEvent fired from this
 * node, true for yes and false for no. Either answer then fires a ReadWriteEvent and closes the
 * window, so handlers get the answer before the follow-up event. It has no show method, so the
 * caller puts it in a scene and window.
 */
package com.cybenex.gpcp.fx.dialog;

import com.cybenex.gpcp.fx.ReadWriteEvent;
import com.cybenex.gpcp.fx.events.ChangeDialogEvent;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeDialogController extends VBox {

    public static final String XML_PATH = "/fxml/changeDialog.fxml";

    private static final Logger LOGGER = LoggerFactory.getLogger(ChangeDialogController.class);

    @FXML
    Button yesButton;

    @FXML
    Button noButton;

    public ChangeDialogController() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(XML_PATH));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        yesButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                fireEvent(new ChangeDialogEvent(true));

                closeWindow();
            }
        });

        noButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                fireEvent(new ChangeDialogEvent(false));

                closeWindow();
            }
        });
    }

    /**
     * Shared by both buttons, so the ReadWriteEvent follows either answer.
     */
    private void closeWindow() {
        fireEvent(new ReadWriteEvent());
        Window window = getScene().getWindow();
        // Only a Stage can be closed here; in any other window type the event is still fired but
        // the window is left open.
        if(window instanceof Stage) {
            ((Stage) window).close();
        }
    }
}
