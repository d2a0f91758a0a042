/*
 * Shows a one-message modal dialog with a single close button, built from an FXML layout with this
 * VBox as root and controller. The two static helpers build identical stages and differ only in
 * the message's text colour; neither waits for the user to close it.
 */
package com.cybenex.gpcp.fx.dialog;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleDialogController extends VBox {
    public final static String XML_PATH = "/fxml/simpleDialog.fxml";
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleDialogController.class);
    @FXML
    Button closeButton;
    @FXML
    Label messageLabel;

    /**
     * Construct the instance.
     */
    public SimpleDialogController(String message) {
        FXMLLoader fxmlLoader;

        fxmlLoader = new FXMLLoader(getClass().getResource(XML_PATH));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            // Injects messageLabel and closeButton; both are used right after, so the load must
            // come first.
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        messageLabel.setText(message);
        closeButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                final Stage stage;
                // The cast holds when shown through the helpers below, which always place this
                // node in a Stage.
                stage = (Stage) closeButton.getScene().getWindow();
                stage.close();
            }
        });

    }

    /**
     * Show a modal dialog with the given title and message.
     */
    public static void show(String title, String message) {
        final Stage dialog;
        final SimpleDialogController dialogController;
        final Scene scene;

        dialog = new Stage();
        dialog.initStyle(StageStyle.UTILITY);
        dialog.setTitle(title);
        // Modality must be set before show; it blocks input to every other window of the
        // application.
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialogController = new SimpleDialogController(message);
        scene = new Scene(dialogController);
        dialog.setScene(scene);
        // Returns immediately; nothing reports back when the dialog closes.
        dialog.show();
    }

    public static void showError(String title, String message) {
        final Stage dialog;
        final SimpleDialogController dialogController;
        final Scene scene;

        dialog = new Stage();
        dialog.initStyle(StageStyle.UTILITY);
        dialog.setTitle(title);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialogController = new SimpleDialogController(message);
        // Overrides whatever fill the layout gives the label, after construction has loaded it.
        dialogController.messageLabel.setTextFill(Color.web("#ff0000"));
        scene = new Scene(dialogController);
        dialog.setScene(scene);
        dialog.show();
    }
}
