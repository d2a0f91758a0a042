/*
 * Runs the firmware update dialog. Continue asks for a .bin file and reads it whole. writeData
 * then tests the last used COM port from the shared settings; if that test fails, the buttons are
 * re-enabled and a port search window opens instead of a write. When the port answers, a
 * BootloaderService runs in the background, its progress drives the bar, and its outcome is
 * reported in a dialog, after which Skip is re-enabled as Close. Skip, before or after an update,
 * fires AppStartEvent(true) and closes the window.
 */
package com.cybenex.gpcp.fx.dialog;

import com.cybenex.gpcp.fx.PortSearchController;
import com.cybenex.gpcp.fx.events.AppStartEvent;
import com.cybenex.gpcp.fx.events.COMPortFoundEvent;
import com.cybenex.gpcp.fx.events.COMPortNotFoundEvent;
import com.cybenex.gpcp.model.ProgrammerSettings;
import com.cybenex.gpcp.util.BootloaderService;
import com.cybenex.gpcp.util.COMService;
import com.cybenex.gpcp.util.ReadWriteServiceStatus;
import com.cybenex.gpcp.util.SerializationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BootloaderDialogController extends VBox {

    public static final String XML_PATH = "/fxml/bootloaderDialog.fxml";

    private static final Logger LOGGER = LoggerFactory.getLogger(BootloaderDialogController.class);

    @FXML
    Button continueButton;

    @FXML
    Button skipButton;

    @FXML
    Label versionLabel;

    @FXML
    ProgressBar progressBar;

    /**
     * Shared with the caller; the port check, the port search window and the bootloader service
     * all work from this object.
     */
    ProgrammerSettings settings;

    public BootloaderDialogController(ProgrammerSettings settings, int version) {
        this.settings = settings;

        // Root and controller are this object, so load() injects the buttons, label and bar used
        // below.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(XML_PATH));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        versionLabel.setText(Integer.toString(version));

        continueButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {

                // The chooser blocks until the user picks or cancels; null stands for both a
                // cancelled chooser and a read failure, so either leads to the error dialog.
                byte[] firmware = loadBootloaderBin();
                if(firmware != null){
                    progressBar.setVisible(true);
                    // Both buttons stay disabled while the firmware is written; Skip is re-enabled
                    // afterwards, now labelled Close.
                    skipButton.setDisable(true);
                    continueButton.setDisable(true);
                    // Returns as soon as the service starts or the port check fails; the buttons
                    // are re-enabled later by those paths.
                    writeData(firmware);
                }else{
                    SimpleDialogController.show("Error", "Error loading firmware file");
                }
            }
        });

        skipButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                // This handler also serves the button after it is relabelled Close, so finishing
                // an update fires the same skip event.
                fireEvent(new AppStartEvent(true));

                Stage stage = (Stage) skipButton.getScene().getWindow();
                stage.close();
            }
        });
    }

    /**
     * The firmware is not kept when the port test fails, so after the search the user must press
     * Continue and choose the file again.
     */
    private void writeData(byte[] firmware) {
        LOGGER.warn("Setting Bootloader Flag and Rebooting");

        COMService comService = new COMService();
        if (!comService.testCOMPort(settings.getLastComPort())) {
            progressBar.setVisible(false);
            skipButton.setDisable(false);
            continueButton.setDisable(false);
            findCOMPort(false);
        }else{


            try {
                // If building or starting the service throws, the catch below reports it and
                // re-enables both buttons.
                BootloaderService bootloaderService = new BootloaderService(settings, firmware);
                bootloaderService.messageProperty().addListener(new ChangeListener<String>() {
                    @Override
                    public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                    }
                });
                bootloaderService.progressProperty().addListener(new ChangeListener<Number>() {
                    @Override
                    public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
                        // Service callbacks run on the JavaFX application thread, so the bar can
                        // be set directly; a worker progress of -1 shows it as indeterminate.
                        progressBar.setProgress(newValue.doubleValue());
                    }
                });
                // Runs when the background task throws; Continue stays disabled and only Close is
                // offered.
                bootloaderService.setOnFailed(new EventHandler<WorkerStateEvent>() {
                    @Override
                    public void handle(WorkerStateEvent workerStateEvent) {
                        LOGGER.error("Firmware update failed", workerStateEvent.getSource().getException());
                        SimpleDialogController.showError("Error", "There was an error writing the firmware");
                        skipButton.setDisable(false);
                        skipButton.setText("Close");
                    }
                });
                bootloaderService.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                    @Override
                    public void handle(WorkerStateEvent workerStateEvent) {
                        // The task's result decides the message; any status other than the two
                        // named ones is reported as a write error.
                        ReadWriteServiceStatus value = (ReadWriteServiceStatus)workerStateEvent.getSource().getValue();
                        switch (value) {
                            case SUCCESS:
                                SimpleDialogController.show("Success", "Firmware update complete");
                                break;
                            case ERROR_COULD_NOT_FIND_PORT:
                                SimpleDialogController.showError("Error", "The Programmer could not be found.");
                                break;
                            default:
                                SimpleDialogController.showError("Error", "There was an error writing the firmware");
                                break;
                        }

                        // Whatever the result, Continue stays disabled, so a further attempt needs
                        // a new dialog.
                        skipButton.setDisable(false);
                        skipButton.setText("Close");
                    }
                });
                bootloaderService.start();
            } catch (Exception ex) {
                LOGGER.error(ex.getMessage(), ex);
                SimpleDialogController.show("Error", "Error Writing Firmware:" + ex.getMessage());
                skipButton.setDisable(false);
                continueButton.setDisable(false);
            }
        }
    }

    /**
     * Returns the selected file's bytes, or null when the chooser is cancelled or reading fails.
     * The chooser starts in the user's home directory and falls back to the root of drive C when
     * home cannot be read.
     */
    private byte[] loadBootloaderBin() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open Firmware File");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Ripley PhotoClock II Firmware", "*.bin"));

        String userDirectoryString = System.getProperty("user.home");
        File userDirectory = new File(userDirectoryString);
        if (!userDirectory.canRead()) {
            userDirectory = new File("c:/");
        }
        fileChooser.setInitialDirectory(userDirectory);
        File file = fileChooser.showOpenDialog(null);
        if (file != null) {
            try {
                String fn = file.getAbsolutePath();
                // Appends .bin when the extension is missing (in any letter case), so the file
                // actually opened may differ from the one selected.
                if (!fn.toLowerCase().endsWith(".bin")){
                    fn += ".bin";
                }

                File binFile = new File(fn);
                FileInputStream fin = new FileInputStream(fn);
                // The array is sized from the file's length in bytes and filled by one read call.
                byte[] contents = new byte[(int) binFile.length()];
                fin.read(contents);
                fin.close();
                LOGGER.debug("Read {} bytes", contents.length);
                return contents;
            } catch (Exception ex) {

                // The error is only logged; the method then falls through to return null.
                LOGGER.error("Error loading file", ex);
            }
        }

        //user either canceled closed window or there was an error reading the file
        return null;
    }

    /**
     * Opens the dialog in an application-modal utility stage without waiting and returns the
     * controller, so the caller can attach handlers for its AppStartEvent.
     */
    public static BootloaderDialogController show(ProgrammerSettings settings, int version){
        Stage dialog = new Stage();
        dialog.initStyle(StageStyle.UTILITY);
        dialog.initModality(Modality.APPLICATION_MODAL);

        BootloaderDialogController dialogController = new BootloaderDialogController(settings, version);
        Scene scene = new Scene(dialogController);
        dialog.setScene(scene);
        dialog.show();

        return dialogController;
    }


    /**
     * Registered on the port search window in findCOMPort to report a search that found no
     * programmer.
     */
    EventHandler<COMPortNotFoundEvent> comPortNotFoundHandler = new EventHandler<COMPortNotFoundEvent>() {
        @Override
        public void handle(COMPortNotFoundEvent comPortNotFoundEvent) {
            SimpleDialogController.showError("Programmer Not Found",
                    "The PhotoClock II Programmer could not be found. Please ensure that it is connected to your PC and try again.");
        }
    };

    EventHandler<COMPortFoundEvent> comPortFoundEventHandler = new EventHandler<COMPortFoundEvent>() {
        @Override
        public void handle(COMPortFoundEvent comPortFoundEvent) {
            LOGGER.debug("COMPORT FOUND");
        }
    };

    /**
     * Opens the port search in its own application-modal window and returns at once; handlers for
     * found and not-found events are attached to it first. This window saves the settings when it
     * gets a close request, which JavaFX raises when a user closes the window but not on a
     * programmatic close().
     */
    public void findCOMPort(boolean redirectToNew) {
        Stage dialog = new Stage();
        dialog.initStyle(StageStyle.UTILITY);
        dialog.setTitle("Ripley PhotoClock II Programmer");
        dialog.initModality(Modality.APPLICATION_MODAL);

        PortSearchController portSearchController = new PortSearchController(settings, redirectToNew);
        portSearchController.addEventHandler(COMPortNotFoundEvent.TYPE, comPortNotFoundHandler);
        portSearchController.addEventHandler(COMPortFoundEvent.TYPE, comPortFoundEventHandler);
        Scene scene = new Scene(portSearchController);
        dialog.setScene(scene);
        dialog.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent windowEvent) {
                try {
                    LOGGER.info("Serializing file");
                    SerializationUtil.saveSettings(settings);
                } catch (Exception ex) {
                    // A save failure is logged and the window still closes.
                    LOGGER.error("Error saving settings", ex);
                }
            }
        });
        dialog.show();
    }
}
