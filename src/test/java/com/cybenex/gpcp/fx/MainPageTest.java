/*
 * Shows a MainPageController over a fresh ProgrammerProfile and checks that each control writes
 * straight into that profile. Its fields, such as timezoneField and the day buttons, are read
 * directly from the test. The second test covers the override season. The day list follows the
 * month's length, and the label follows whether today falls inside the season. DISABLED on one end
 * sets both ends.
 */
package com.cybenex.gpcp.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybenex.gpcp.model.MonthType;
import com.cybenex.gpcp.model.ProgrammerProfile;
import com.cybenex.gpcp.model.TimezoneType;

import java.util.Calendar;

import javafx.scene.Scene;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/**
 * Editing the main page writes into the profile.
 */
@ExtendWith(ApplicationExtension.class)
class MainPageTest {

    ProgrammerProfile profile = new ProgrammerProfile();
    MainPageController page;

    @Start
    void start(Stage stage) {
        page = new MainPageController(profile);
        stage.setScene(new Scene(page));
        stage.show();
    }

    @Test
    void editsAreWrittenIntoTheProfile(FxRobot robot) {
        robot.interact(() -> page.timezoneField.setValue(TimezoneType.TZ_6));
        // A single click on dstField leaves DST off, so a new profile starts with it on.
        robot.clickOn("#dstField").clickOn("#selfTestCheckBox");
        assertEquals(TimezoneType.TZ_6, profile.getTimeZone());
        assertFalse(profile.isDstEnable());
        assertTrue(profile.isSelfTest());

        // The day buttons stay disabled until seven-day scheduling is enabled.
        assertTrue(page.mondayButton.isDisabled());
        robot.clickOn("#enableCheckBox");
        assertTrue(profile.isEnableSevenDay());
        assertFalse(page.sundayButton.isDisabled());
    }

    @Test
    void overrideDaysFollowTheMonthAndDisabledGoesBothWays(FxRobot robot) {
        robot.interact(() -> {
            page.startOverrideMonthChoiceBox.setValue(MonthType.JANUARY);
            page.startOverrideDayChoiceBox.setValue(31);
        });
        assertEquals(31, profile.getSystemOverride().getStartDay());
        // January 31, then April: the day list shrinks to 30 items, and the chosen 31 is clamped
        // to 30 in the profile too.
        robot.interact(() -> page.startOverrideMonthChoiceBox.setValue(MonthType.APRIL));
        assertEquals(30, page.startOverrideDayChoiceBox.getItems().size());
        assertEquals(30, profile.getSystemOverride().getStartDay());
        assertEquals(MonthType.APRIL, profile.getSystemOverride().getStartMonth());

        // A season from the first of this month is on; one from the first of next month is off.
        int month = Calendar.getInstance().get(Calendar.MONTH);
        robot.interact(() -> {
            page.startOverrideMonthChoiceBox.setValue(MonthType.values()[month]);
            page.startOverrideDayChoiceBox.setValue(1);
            // Calendar months are 0 to 11, like MonthType ordinals. In November (10), the season
            // runs from November 1 to (10 + 2) % 12 = 0, January, wrapping the year end and
            // holding today.
            page.endOverrideMonthChoiceBox.setValue(MonthType.values()[(month + 2) % 12]);
        });
        assertEquals("System Override: On", page.systemOverrideLabel.getText());
        // In November this moves the start to December (11), so today falls outside the season.
        robot.interact(() -> page.startOverrideMonthChoiceBox.setValue(MonthType.values()[(month + 1) % 12]));
        assertEquals("System Override: Off", page.systemOverrideLabel.getText());

        // Setting DISABLED on the end also sets the start, in both the page and the profile, and
        // hides the start day choice.
        robot.interact(() -> page.endOverrideMonthChoiceBox.setValue(MonthType.DISABLED));
        assertEquals(MonthType.DISABLED, page.startOverrideMonthChoiceBox.getValue());
        assertEquals(MonthType.DISABLED, profile.getSystemOverride().getStartMonth());
        assertEquals(MonthType.DISABLED, profile.getSystemOverride().getEndMonth());
        assertFalse(page.startOverrideDayChoiceBox.isVisible());
    }
}
