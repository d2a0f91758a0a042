/*
 * Builds the main settings page from FXML, copies the shared ProgrammerProfile into its controls,
 * and writes later control changes back into that same profile. One change listener serves the
 * timezone, DST, self-test and the four override month/day combos, while the seven-day check box
 * has its own handler that also enables or disables the weekday buttons. The listeners are
 * attached only after the controls are filled, so loading the profile does not write back into it.
 * Schedule buttons fire a PageTypeEvent, and the read and write buttons and Ctrl+W fire device
 * events, for ancestor nodes to handle. The "System Override" label is recomputed from today's
 * date whenever the override range changes.
 */
package com.cybenex.gpcp.fx;

import com.cybenex.gpcp.fx.events.ReadDeviceEvent;
import com.cybenex.gpcp.fx.events.WriteDeviceEvent;
import com.cybenex.gpcp.model.MonthType;
import com.cybenex.gpcp.model.ProgrammerProfile;
import com.cybenex.gpcp.model.TimezoneType;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller to manage the main page stage.
 */
public class MainPageController extends VBox {

	public static final String XML_PATH = "/fxml/mainPage.fxml";

	private static final Logger LOGGER = LoggerFactory.getLogger(MainPageController.class);

	/**
	 * Shared with the caller and changed in place by the listener and handlers below; nothing is
	 * copied.
	 */
	private final ProgrammerProfile programmerProfile;

	@FXML
	ImageView imageView;

	@FXML
	Label systemOverrideLabel;

	@FXML
	ComboBox<TimezoneType> timezoneField;

	@FXML
	ComboBox<MonthType> startOverrideMonthChoiceBox;


	@FXML
	ComboBox<Integer> startOverrideDayChoiceBox;


	@FXML
	ComboBox<MonthType> endOverrideMonthChoiceBox;


	@FXML
	ComboBox<Integer> endOverrideDayChoiceBox;

	@FXML
	CheckBox enableCheckBox;

	@FXML
	CheckBox selfTestCheckBox;

	@FXML
	CheckBox dstField;

	@FXML
	Button globalButton;

	@FXML
	Button mondayButton;

	@FXML
	Button tuesdayButton;

	@FXML
	Button wednesdayButton;

	@FXML
	Button thursdayButton;

	@FXML
	Button fridayButton;

	@FXML
	Button saturdayButton;

	@FXML
	Button sundayButton;

	@FXML
	Button readDeviceButton;

	// Set while the write shortcut is held so it fires only once per press
	boolean writeKeyHeld = false;

	/**
	 * Fires a write only on the first key-down of a press: key-pressed events repeated while the
	 * keys stay down find the flag already set and are ignored until keyCodeClear runs.
	 */
	private synchronized void keyCodeWrite() {

		if (!writeKeyHeld) {
			LOGGER.info("KEYCODE WRITE");
			writeKeyHeld = true;
			fireEvent(new WriteDeviceEvent());
		}
	}

	/**
	 * Runs on the release of any key, not only W or Ctrl, so releasing any key allows the next
	 * Ctrl+W to fire again.
	 */
	private synchronized void keyCodeClear() {
		writeKeyHeld = false;
	}

	@FXML
	Button writeDeviceButton;

	/**
	 * Re-entrancy guard: the listener sets values on the month and day combos itself, which fires
	 * the same listener again, and those nested calls return at once instead of recursing.
	 */
	private boolean disableListener = false;

	ChangeListener pageChangeListener = new ChangeListener() {
		public void changed(ObservableValue observableValue, Object oldValue, Object newValue) {
			if (disableListener) {
				LOGGER.debug("Listener disabled");
				return;
			}
			disableListener = true;
			LOGGER.debug("Updating values on profile object");
			programmerProfile.setTimeZone(timezoneField.getValue());
			programmerProfile.setDstEnable(dstField.isSelected());
			programmerProfile.setSelfTest(selfTestCheckBox.isSelected());

			MonthType newStartMonth = MonthType.getByMonthName(startOverrideMonthChoiceBox.getValue().toString());
			MonthType newEndMonth = MonthType.getByMonthName(endOverrideMonthChoiceBox.getValue().toString());
			// Disabling one end of the override disables the other. Example: the profile holds
			// MARCH to JUNE and the user picks DISABLED as the start, so the end becomes DISABLED
			// too; the combo's setValue re-enters the listener but is stopped by the guard.
			if (!programmerProfile.getSystemOverride().getStartMonth().equals(newStartMonth) && newStartMonth == MonthType.DISABLED) {
				LOGGER.debug("START OVERRIDE DISABLED");
				newEndMonth = MonthType.DISABLED;
				endOverrideMonthChoiceBox.setValue(newEndMonth);
			}
			// Mirror case: if the end is newly DISABLED, the start follows. After the previous
			// branch this is already true, so setting it again changes nothing.
			if (!programmerProfile.getSystemOverride().getEndMonth().equals(newEndMonth) && newEndMonth == MonthType.DISABLED) {
				newStartMonth = MonthType.DISABLED;
				startOverrideMonthChoiceBox.setValue(newStartMonth);
			}

			programmerProfile.getSystemOverride().setStartMonth(newStartMonth);
			programmerProfile.getSystemOverride().setEndMonth(newEndMonth);
			// The day lists must be rebuilt and clamped to the new months before the days are read
			// back below; otherwise a day outside the new month could be stored.
			updateDays(startOverrideMonthChoiceBox, startOverrideDayChoiceBox);
			updateDays(endOverrideMonthChoiceBox, endOverrideDayChoiceBox);

			Integer startDay = Integer.parseInt(startOverrideDayChoiceBox.getValue().toString());
			Integer endDay = Integer.parseInt(endOverrideDayChoiceBox.getValue().toString());
			programmerProfile.getSystemOverride().setStartDay(startDay);
			programmerProfile.getSystemOverride().setEndDay(endDay);
			updateSystemOverrideLabel();
			disableListener = false;
		}
	};

	public MainPageController(ProgrammerProfile programmerProfile) {
		this.programmerProfile = programmerProfile;
		// Loads the FXML with this VBox as both root and controller, so the @FXML fields are
		// injected before anything below uses them; an IOException is rethrown unchecked.
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(XML_PATH));
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);
		try {
			fxmlLoader.load();
		}
		catch (IOException exception) {
			throw new RuntimeException(exception);
		}


		Image image = new Image("images/titleImage.png");
		imageView.setImage(image);



		timezoneField.setValue(TimezoneType.values()[0]);

		dstField.setSelected(programmerProfile.isDstEnable());
		selfTestCheckBox.setSelected(programmerProfile.isSelfTest());

		startOverrideDayChoiceBox.getItems().clear();
		endOverrideMonthChoiceBox.getItems().clear();
		timezoneField.getItems().clear();
		for (TimezoneType t : TimezoneType.values()) {
			timezoneField.getItems().add(t);
		}
		for (MonthType m : MonthType.values()) {
			startOverrideMonthChoiceBox.getItems().add(m);
			endOverrideMonthChoiceBox.getItems().add(m);
		}

		// These values are set before any listener is attached, so they only fill the controls and
		// do not write back into the profile.
		timezoneField.setValue(programmerProfile.getTimeZone());
		startOverrideMonthChoiceBox.setValue(programmerProfile.getSystemOverride().getStartMonth());
		endOverrideMonthChoiceBox.setValue(programmerProfile.getSystemOverride().getEndMonth());
		// Builds each day list for its month first, then puts the profile's stored day in its
		// place; the stored day itself is not clamped here.
		updateDays(startOverrideMonthChoiceBox, startOverrideDayChoiceBox);
		updateDays(endOverrideMonthChoiceBox, endOverrideDayChoiceBox);
		startOverrideDayChoiceBox.setValue(programmerProfile.getSystemOverride().getStartDay());
		endOverrideDayChoiceBox.setValue(programmerProfile.getSystemOverride().getEndDay());


		// All seven properties share one listener, so any change recopies every field into the
		// profile at once.
		timezoneField.valueProperty().addListener(pageChangeListener);
		startOverrideMonthChoiceBox.valueProperty().addListener(pageChangeListener);
		endOverrideMonthChoiceBox.valueProperty().addListener(pageChangeListener);
		startOverrideDayChoiceBox.valueProperty().addListener(pageChangeListener);
		endOverrideDayChoiceBox.valueProperty().addListener(pageChangeListener);
		dstField.selectedProperty().addListener(pageChangeListener);
		selfTestCheckBox.selectedProperty().addListener(pageChangeListener);


		// Each button carries a fixed PageType; MAIN_PAGE is not bound to any button here.
		addButtonAction(globalButton, PageType.DEFAULT_SCHEDULE);
		addButtonAction(mondayButton, PageType.MONDAY_SCHEDULE);
		addButtonAction(tuesdayButton, PageType.TUESDAY_SCHEDULE);
		addButtonAction(wednesdayButton, PageType.WEDNESDAY_SCHEDULE);
		addButtonAction(thursdayButton, PageType.THURSDAY_SCHEDULE);
		addButtonAction(fridayButton, PageType.FRIDAY_SCHEDULE);
		addButtonAction(saturdayButton, PageType.SATURDAY_SCHEDULE);
		addButtonAction(sundayButton, PageType.SUNDAY_SCHEDULE);

		// The weekday buttons are usable only when the seven-day mode is on; the global button is
		// always enabled.
		mondayButton.setDisable(!programmerProfile.isEnableSevenDay());
		tuesdayButton.setDisable(!programmerProfile.isEnableSevenDay());
		wednesdayButton.setDisable(!programmerProfile.isEnableSevenDay());
		thursdayButton.setDisable(!programmerProfile.isEnableSevenDay());
		fridayButton.setDisable(!programmerProfile.isEnableSevenDay());
		saturdayButton.setDisable(!programmerProfile.isEnableSevenDay());
		sundayButton.setDisable(!programmerProfile.isEnableSevenDay());
		enableCheckBox.setSelected(programmerProfile.isEnableSevenDay());

		// Stores the new flag in the profile first and then derives every button's state from the
		// profile, keeping the two in step.
		enableCheckBox.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent actionEvent) {
				programmerProfile.setEnableSevenDay(enableCheckBox.isSelected());

				mondayButton.setDisable(!programmerProfile.isEnableSevenDay());
				tuesdayButton.setDisable(!programmerProfile.isEnableSevenDay());
				wednesdayButton.setDisable(!programmerProfile.isEnableSevenDay());
				thursdayButton.setDisable(!programmerProfile.isEnableSevenDay());
				fridayButton.setDisable(!programmerProfile.isEnableSevenDay());
				saturdayButton.setDisable(!programmerProfile.isEnableSevenDay());
				sundayButton.setDisable(!programmerProfile.isEnableSevenDay());
			}
		});

		// Computed once for the loaded profile; after this, only the change listener refreshes it.
		updateSystemOverrideLabel();
		readDeviceButton.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent actionEvent) {
				fireEvent(new ReadDeviceEvent());
			}
		});

		writeDeviceButton.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent actionEvent) {
				fireEvent(new WriteDeviceEvent());
			}
		});

		// Key events reach this VBox when a control inside it has focus.
		setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent keyEvent) {
				if (keyEvent.isControlDown() && keyEvent.getCode().equals(KeyCode.W)) {
					keyCodeWrite();
				}
			}
		});

		setOnKeyReleased(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent keyEvent) {
				keyCodeClear();
			}
		});
	}

	private void addButtonAction(Button button, PageType pageType) {
		button.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent actionEvent) {
				LOGGER.debug("{} button pressed", pageType);
				fireEvent(new PageTypeEvent(pageType));
			}
		});
	}

	/**
	 * Reads the month by upper-casing the combo's text and looking it up by enum name. For
	 * DISABLED the day combo is hidden and set to 1. Otherwise the current day is kept, the list
	 * is rebuilt as 1 to the month's length, and the day is clamped. Example: day 31 with a month
	 * of 30 days gives a list of 1 to 30 and the value 30.
	 */
	private void updateDays(ComboBox monthCombo, ComboBox dayCombo) {

		MonthType m = MonthType.valueOf(monthCombo.getValue().toString().toUpperCase());
		if (m == MonthType.DISABLED) {
			dayCombo.setVisible(false);
			dayCombo.setValue(new Integer(1));
		}
		else {
			dayCombo.setVisible(true);
			Integer dayValue = 1;
			if (dayCombo.getValue() != null) {
				dayValue = (Integer) dayCombo.getValue();
			}
			dayCombo.getItems().clear();
			for (Integer i = 1; i <= m.getDaysInMonth(); i++) {
				dayCombo.getItems().add(i);
			}
			if (dayValue <= m.getDaysInMonth()) {
				dayCombo.setValue(dayValue);
			}
			else {
				dayCombo.setValue(m.getDaysInMonth());
			}
		}

		// Fallback so the day is never null or 0; callers parse and store this value right away.
		if (dayCombo.getValue() == null || new Integer(0).equals(dayCombo.getValue())) {
			dayCombo.setValue(new Integer(1));
		}
	}

	/**
	 * Sets the label to On when today lies in the half-open range from the start date (inclusive)
	 * to the end date (exclusive), all placed in the current year.
	 */
	private void updateSystemOverrideLabel() {
		// All three calendars get the same time-of-day fields, so the comparison depends only on
		// the dates.
		Calendar nowDate = Calendar.getInstance();
		nowDate.setTime(new Date());
		nowDate.set(Calendar.MILLISECOND, 0);
		nowDate.set(Calendar.HOUR, 12);
		nowDate.set(Calendar.MINUTE, 0);
		nowDate.set(Calendar.SECOND, 0);

		Calendar startDate = Calendar.getInstance();
		startDate.setTime(new Date());
		startDate.set(Calendar.MILLISECOND, 0);
		startDate.set(Calendar.HOUR, 12);
		startDate.set(Calendar.MINUTE, 0);
		startDate.set(Calendar.SECOND, 0);

		Calendar endDate = Calendar.getInstance();
		endDate.setTime(new Date());
		endDate.set(Calendar.MILLISECOND, 0);
		endDate.set(Calendar.HOUR, 12);
		endDate.set(Calendar.MINUTE, 0);
		endDate.set(Calendar.SECOND, 0);


		// The enum's ordinal is used directly as the zero-based Calendar month.
		startDate.set(Calendar.MONTH, startOverrideMonthChoiceBox.getValue().ordinal());
		startDate.set(Calendar.DATE, startOverrideDayChoiceBox.getValue());

		endDate.set(Calendar.MONTH, endOverrideMonthChoiceBox.getValue().ordinal());
		endDate.set(Calendar.DATE, endOverrideDayChoiceBox.getValue());


		// Override range wraps past the end of the year
		if (endDate.before(startDate)) {
			// Example: the range is November 1 to February 1 and today is January 10. The end is
			// moved to next year's February 1, and today, which is before November 1, also moves
			// forward a year, so it falls inside the range and the label reads On.
			endDate.add(Calendar.YEAR, 1);
			if (nowDate.before(startDate)) {
				nowDate.add(Calendar.YEAR, 1);
			}
		}

		// When the start equals the end the range is empty, so the label reads Off.
		if (nowDate.getTime().getTime() >= startDate.getTime().getTime() && nowDate.getTime().getTime() < endDate.getTime().getTime()) {
			systemOverrideLabel.setText("System Override: On");
		} else {
			systemOverrideLabel.setText("System Override: Off");

		}
	}
}
