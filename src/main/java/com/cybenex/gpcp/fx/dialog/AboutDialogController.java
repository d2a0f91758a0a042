/*
 * Builds the about window from FXML, showing a version string derived from the revision constant
 * and an image loaded from the classpath. show() opens it in its own application-modal utility
 * stage, and the close button closes whichever stage holds it.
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
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutDialogController extends VBox  {

    public static final String XML_PATH = "/fxml/aboutDialog.fxml";

    private static final Logger LOGGER = LoggerFactory.getLogger(AboutDialogController.class);

    @FXML
    Button closeButton;

    @FXML
    Label versionLabel;

    @FXML
    ImageView imageView;

    public static final String revision = "$Rev: 867$";

    public AboutDialogController() {
        // Strips the dollar signs and the "Rev: " prefix: "$Rev: 867$" becomes "Rev: 867", then
        // "867", so the label reads "Version: 1.0.867".
        String versionNumber = revision.replace("$", "").replace("Rev: ", "").trim();

        // Root and controller are both this object, so load() fills the @FXML fields that the
        // lines below use.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(XML_PATH));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        versionLabel.setText("Version: 1.0." + versionNumber);

        // A path with no URL scheme is looked up as a classpath resource.
        Image image = new Image("images/splash.jpg");
        imageView.setImage(image);

        closeButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                Stage stage = (Stage) closeButton.getScene().getWindow();
                stage.close();
            }
        });
    }

    public static void show(){
        Stage dialog = new Stage();
        dialog.initStyle(StageStyle.UTILITY);
        dialog.initModality(Modality.APPLICATION_MODAL);

        AboutDialogController dialogController = new AboutDialogController();
        Scene scene = new Scene(dialogController);
        dialog.setScene(scene);
        // show() returns at once rather than waiting for the window to close.
        dialog.show();
    }
}
