/*
 * Builds the programmer settings page from FXML and edits a ProgrammerSettings object in place.
 * The constructor fills the time zone list and the latitude and longitude fields from the
 * settings. It then attaches listeners so that each accepted edit is written straight back to that
 * same object. The zip code button looks up coordinates in a CSV file on the classpath and puts
 * them in the latitude and longitude fields, whose listeners store them. The close button saves
 * the settings, fires a YesNoDialogEvent and closes the window holding the page.
 */
package com.cybenex.gpcp.fx;

import com.cybenex.gpcp.fx.dialog.SimpleDialogController;
import com.cybenex.gpcp.fx.events.YesNoDialogEvent;
import com.cybenex.gpcp.model.ProgrammerSettings;
import com.cybenex.gpcp.util.SerializationUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.TimeZone;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgrammerSettingsController extends VBox {

    public static final String XML_PATH = "/fxml/programmerSettingsPage.fxml";

    /**
     * Pads to at least two integer digits and rounds to two decimals, e.g. 41.8781 becomes "41.88"
     * and 5.5 becomes "05.50".
     */
    static final DecimalFormat decimalFormat = new DecimalFormat("00.00");

    private static final Logger LOGGER = LoggerFactory.getLogger(ProgrammerSettingsController.class);

    @FXML
    Button closeButton;

    @FXML
    Button zipCodeButton;

    @FXML
    TextField latField;

    @FXML
    TextField longField;

    @FXML
    TextField zipCodeField;

    @FXML
    Label zipErrorLabel;

    @FXML
    Label welcomeLabel;

    @FXML
    ComboBox<String> timeZoneBox;

    public ProgrammerSettingsController(ProgrammerSettings settings, boolean showWelcomeLabel) {
        // Passing this object as both root and controller makes load() inject the @FXML fields,
        // which are null until then, so every step below depends on it.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(XML_PATH));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        welcomeLabel.setVisible(showWelcomeLabel);

        String[] timeZones = TimeZone.getAvailableIDs();
        Arrays.sort(timeZones);
        timeZoneBox.getItems().addAll(timeZones);
        // The initial values are set before the listeners below are attached, so filling the page
        // never writes rounded values back into the settings.
        timeZoneBox.setValue(settings.getTimeZoneId());

        latField.setText(decimalFormat.format(settings.getLatitude()));
        longField.setText(decimalFormat.format(settings.getLongitude()));

        timeZoneBox.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                settings.setTimeZoneId(timeZoneBox.getValue());
            }
        });

        zipCodeButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                String zipCode = zipCodeField.getText();

                //trim starting zeroes for csv file
                while (zipCode.startsWith("0")) {
                    // For example "02134" becomes "2134", the form in which it is compared with
                    // the CSV's first column.
                    zipCode = zipCode.substring(1);
                }
                LOGGER.debug("Looking for match for {}", zipCode);

                ClassLoader classLoader = getClass().getClassLoader();
                InputStream in = classLoader.getResourceAsStream("zipcode-database.csv");
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String line;
                try {
                    // Clearing first removes the message left by an earlier failed search.
                    zipErrorLabel.setText("");
                    boolean found = false;
                    while ((line = br.readLine()) != null) {
                        // Column 0 holds the zip code, and columns 3 and 4 hold the latitude and
                        // longitude used below.
                        String[] csvVal = line.split(",");
                        if (csvVal[0].equals(zipCode)) {

                            // A matching row with fewer than five columns ends the search without
                            // setting found, so the error message appears.
                            if (csvVal.length > 4) {
                                // Setting the text fires the latitude and longitude listeners,
                                // which parse the value into the settings or restore the previous
                                // text if it is not a number.
                                latField.setText(csvVal[3]);
                                longField.setText(csvVal[4]);
                                found = true;
                            }
                            // Only the first matching row is used.
                            break;
                        }
                    }
                    if (!found) {
                        zipErrorLabel.setText("Could not find LAT/LON for that ZipCode");
                    }
                } catch (IOException io) {
                    LOGGER.error("Exception caught searching csv file", io);
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        zipCodeField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldVal, String newVal) {
                try {
                    // Text that parseInt rejects, such as letters or digits beyond int range, is
                    // undone; restoring the old text fires this listener again with that text.
                    Integer.parseInt(newVal);
                } catch (NumberFormatException e) {
                    zipCodeField.setText(oldVal);
                }
            }
        });

        latField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldVal, String newVal) {
                try {
                    // Each accepted keystroke updates the settings at once, so a partial entry
                    // such as "4" is stored while typing; text that Double.parseDouble rejects,
                    // such as "4x", is undone.
                    settings.setLatitude(Double.parseDouble(newVal));
                } catch (NumberFormatException e) {
                    latField.setText(oldVal);
                }
            }
        });

        longField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldVal, String newVal) {
                try {
                    // Same rule as the latitude field, applied to the longitude.
                    settings.setLongitude(Double.parseDouble(newVal));
                } catch (NumberFormatException e) {
                    longField.setText(oldVal);
                }
            }
        });

        closeButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                // The dialog closes even if saving fails; the confirmation event is fired either
                // way, and a failed save is then shown.
                try {
                    // Saves the same settings object that the listeners above have been updating.
                    SerializationUtil.saveSettings(settings);

                    fireEvent(new YesNoDialogEvent(true));
                } catch (Exception ex) {
                    LOGGER.error("Error saving settings", ex);
                    fireEvent(new YesNoDialogEvent(true));
                    SimpleDialogController.showError("Error", ex.getMessage());
                }

                // Assumes the page is shown in a Stage; the cast fails in any other window type.
                Stage stage = (Stage) closeButton.getScene().getWindow();
                stage.close();
            }
        });
    }
}
