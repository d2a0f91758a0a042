/*
 * Builds the start-up dialog that offers continue or skip and reports the choice as an
 * AppStartEvent fired from this node: false for continue, true for skip. The window closes after
 * the event is fired. show() opens it in an application-modal utility stage and returns the
 * controller without waiting. The caller can therefore attach an AppStartEvent handler before the
 * user clicks.
 */
package com.cybenex.gpcp.fx.dialog;

import com.cybenex.gpcp.fx.events.AppStartEvent;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppStartDialogController extends VBox {

    public static final String XML_PATH = "/fxml/applicationLoadDialog.fxml";

    private static final Logger LOGGER = LoggerFactory.getLogger(AppStartDialogController.class);

    @FXML
    Button continueButton;

    @FXML
    Button skipButton;

    public AppStartDialogController() {
        // Root and controller are this object, so load() injects both buttons before the handlers
        // below use them.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(XML_PATH));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        continueButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                // The event is fired before the window closes, so handlers see it while the dialog
                // is still showing.
                fireEvent(new AppStartEvent(false));

                Stage stage = (Stage) continueButton.getScene().getWindow();
                stage.close();
            }
        });

        skipButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                fireEvent(new AppStartEvent(true));

                Stage stage = (Stage) skipButton.getScene().getWindow();
                stage.close();
            }
        });
    }

    public static AppStartDialogController show(){
        Stage dialog = new Stage();
        dialog.initStyle(StageStyle.UTILITY);
        dialog.setTitle("Ripley PhotoClock II Programmer");
        dialog.initModality(Modality.APPLICATION_MODAL);

        AppStartDialogController dialogController = new AppStartDialogController();
        Scene scene = new Scene(dialogController);
        dialog.setScene(scene);
        // Non-blocking; handlers added to the returned controller still catch the button's event.
        dialog.show();

        return dialogController;
    }
}
