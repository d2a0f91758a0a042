/*
 * Builds a one-button warning dialog from FXML; its button fires YesNoDialogEvent(true) from this
 * node and then closes the window. show() opens it in an application-modal utility stage without
 * waiting and keeps no reference to the controller it creates.
 */
package com.cybenex.gpcp.fx.dialog;

import com.cybenex.gpcp.fx.events.YesNoDialogEvent;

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

public class DawnWarningDialogController extends VBox {

    public static final String XML_PATH = "/fxml/dawnDialog.fxml";

    private static final Logger LOGGER = LoggerFactory.getLogger(DawnWarningDialogController.class);

    @FXML
    Button yesButton;


    public DawnWarningDialogController() {
        // Root and controller are this object, so load() injects yesButton before its handler is
        // set.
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
                // The stage is read before the event is fired and closed after it, so handlers run
                // while the dialog is still open.
                Stage stage = (Stage) yesButton.getScene().getWindow();
                fireEvent(new YesNoDialogEvent(true));

                stage.close();
            }
        });
    }

    public static void show(){
        Stage dialog = new Stage();
        dialog.initStyle(StageStyle.UTILITY);
        dialog.initModality(Modality.APPLICATION_MODAL);

        DawnWarningDialogController dialogController = new DawnWarningDialogController();
        Scene scene = new Scene(dialogController);
        dialog.setScene(scene);
        dialog.show();
    }
}
