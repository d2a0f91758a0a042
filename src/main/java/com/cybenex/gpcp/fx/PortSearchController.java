/*
 * Shows a progress dialog while a COMSearchService looks for the device port, starting from the
 * last port stored in ProgrammerSettings. The service's message and progress are copied into the
 * port label and the progress bar as they change. When the service succeeds, a null result marks
 * the port as not found and fires COMPortNotFoundEvent. A non-null result is stored as the last
 * port and fires COMPortFoundEvent. In both cases the dialog's window is closed. The search starts
 * inside the constructor, once all handlers are in place.
 */
package com.cybenex.gpcp.fx;

import com.cybenex.gpcp.fx.events.COMPortFoundEvent;
import com.cybenex.gpcp.fx.events.COMPortNotFoundEvent;
import com.cybenex.gpcp.model.ProgrammerSettings;
import com.cybenex.gpcp.util.COMSearchService;

import java.io.IOException;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UI Controller that handles the Com Port search process.
 */
public class PortSearchController extends VBox {

	public static final String XML_PATH = "/fxml/progressDialog.fxml";

	private static final Logger LOGGER = LoggerFactory.getLogger(PortSearchController.class);

	private final ProgrammerSettings programmerSettings;

	@FXML
	ProgressBar progressBarField;

	@FXML
	Label comPortLabel;

	@FXML
	Label dialogTitle;

	@FXML
	Label statusLabel;

	/**
	 * redirectToNew is not used here other than being passed on in the not-found event.
	 */
	public PortSearchController(ProgrammerSettings programmerSettings, boolean redirectToNew) {
		this.programmerSettings = programmerSettings;
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(XML_PATH));
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);
		try {
			fxmlLoader.load();
		}
		catch (IOException exception) {
			throw new RuntimeException(exception);
		}

		LOGGER.debug("Starting com port search dialog");
		updateProgress(0.0);
		comPortLabel.setText("");
		statusLabel.setText("Port:");
		dialogTitle.setText("Searching for COM Port");

		// A JavaFX Service: its property changes and its success handler are delivered on the FX
		// application thread, so they may update controls directly.
		final COMSearchService comSearchService = new COMSearchService();

		comSearchService.messageProperty().addListener(new ChangeListener<String>() {
			@Override public void changed(final ObservableValue<? extends String> observableValue, final String oldValue, final String newValue) {
				comPortLabel.setText(newValue);
			}
		});

		comSearchService.progressProperty().addListener(new ChangeListener<Number>() {
			@Override public void changed(final ObservableValue<? extends Number> observableValue, final Number oldValue, final Number newValue) {
				progressBarField.setProgress(newValue.doubleValue());
			}
		});

		comSearchService.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override public void handle(final WorkerStateEvent workerStateEvent) {
				// The service's result is the found port's name, or null when no port matched.
				String value = (String) workerStateEvent.getSource().getValue();
				if (value == null) {
					comPortLabel.setText("NOT FOUND");
					comPortLabel.setTextFill(Color.web("#FF0000"));
					// The event is fired before the window closes, while this node is still in the
					// scene.
					fireEvent(new COMPortNotFoundEvent(redirectToNew));
					closeWindow();
				} else {
					comPortLabel.setTextFill(Color.web("#00FF00"));
					LOGGER.info("Setting COM Port to: {}", value);
					// Storing the port here lets the next search start from it.
					programmerSettings.setLastComPort(value);

					// Any exception thrown while firing the found event or closing the window is
					// logged and not rethrown from the success handler.
					try {
						fireEvent(new COMPortFoundEvent());
						closeWindow();
					}
					catch (Exception ex) {
						LOGGER.error(ex.getMessage(), ex);
					}
				}
			}
		});

		// Must be set before start so the search begins at the last known port.
		comSearchService.setStartComPort(programmerSettings.getLastComPort());
		comSearchService.start();
	}

	public void updateProgress(double progress) {
		progressBarField.setProgress(progress);
	}

	/**
	 * Closes the window only when it is a Stage; for any other window type nothing happens.
	 */
	private void closeWindow() {
		Window window = getScene().getWindow();
		if (window instanceof Stage) {
			((Stage) window).close();
		}
	}
}
