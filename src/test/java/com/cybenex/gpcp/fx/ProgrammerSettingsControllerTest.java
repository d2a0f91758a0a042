/*
 * Shows ProgrammerSettingsController over fresh settings. It checks that a zip code lookup fills
 * latitude and longitude. An unknown code must leave them as they were and show an error. The
 * number fields must drop characters that are not digits.
 */
package com.cybenex.gpcp.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cybenex.gpcp.model.ProgrammerSettings;

import javafx.scene.Scene;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/**
 * The settings dialog: location by zip code, or typed in.
 */
@ExtendWith(ApplicationExtension.class)
class ProgrammerSettingsControllerTest {

    ProgrammerSettings settings = new ProgrammerSettings();
    ProgrammerSettingsController controller;

    @Start
    void start(Stage stage) {
        controller = new ProgrammerSettingsController(settings, false);
        stage.setScene(new Scene(controller));
        stage.show();
    }

    @Test
    void zipCodeLookupFillsTheLocationOrSaysItIsUnknown(FxRobot robot) {
        robot.clickOn("#zipCodeField").write("02108").clickOn("#zipCodeButton");
        // Exact double matches against the lookup's values for 02108.
        assertEquals(42.3576, settings.getLatitude());
        assertEquals(-71.0684, settings.getLongitude());
        assertEquals("", controller.zipErrorLabel.getText());

        // Set directly so the new code replaces the old one rather than being typed after it.
        robot.interact(() -> controller.zipCodeField.setText("99999"));
        robot.clickOn("#zipCodeButton");
        assertEquals("Could not find LAT/LON for that ZipCode", controller.zipErrorLabel.getText());
        // A failed lookup keeps the previous location.
        assertEquals(42.3576, settings.getLatitude());
    }

    @Test
    void fieldsRefuseTextThatIsNotANumber(FxRobot robot) {
        robot.interact(() -> controller.latField.setText("41.5"));
        // The x is refused, so both the field and the latitude stay at 41.5, which came from
        // setText.
        robot.clickOn("#latField").write("x");
        assertEquals("41.5", controller.latField.getText());
        assertEquals(41.5, settings.getLatitude());

        // Only the letter is dropped: typing 6, a, 0 leaves 60.
        robot.clickOn("#zipCodeField").write("6a0");
        assertEquals("60", controller.zipCodeField.getText());
    }
}
