/*
 * Builds the main application window from its FXML layout and coordinates all work on the schedule
 * being edited. A single ProgrammerProfile is the shared document: pages, device dialogs and print
 * actions all receive the same reference, and updateProfile swaps it in and rebuilds the content
 * area. Unsaved changes are detected by comparing the profile's current hashCode with a snapshot
 * taken on load, creation, save or device transfer. Serial work always checks the last used COM
 * port first and opens the port-search dialog when that test fails. Dialogs are opened with show()
 * rather than showAndWait(), so their results return through the event handlers registered here.
 */
package com.cybenex.gpcp.fx;

import com.cybenex.gpcp.fx.dialog.AboutDialogController;
import com.cybenex.gpcp.fx.dialog.AppStartDialogController;
import com.cybenex.gpcp.fx.dialog.BootloaderDialogController;
import com.cybenex.gpcp.fx.dialog.ChangeDialogController;
import com.cybenex.gpcp.fx.dialog.GettingStartedController;
import com.cybenex.gpcp.fx.dialog.NewScheduleController;
import com.cybenex.gpcp.fx.dialog.SimpleDialogController;
import com.cybenex.gpcp.fx.events.AppStartEvent;
import com.cybenex.gpcp.fx.events.COMPortFoundEvent;
import com.cybenex.gpcp.fx.events.COMPortNotFoundEvent;
import com.cybenex.gpcp.fx.events.ChangeDialogEvent;
import com.cybenex.gpcp.fx.events.GettingStartedEvent;
import com.cybenex.gpcp.fx.events.LoadScheduleEvent;
import com.cybenex.gpcp.fx.events.NewScheduleEvent;
import com.cybenex.gpcp.fx.events.ReadDeviceEvent;
import com.cybenex.gpcp.fx.events.WriteDeviceEvent;
import com.cybenex.gpcp.model.ProgrammerProfile;
import com.cybenex.gpcp.model.ProgrammerSettings;
import com.cybenex.gpcp.report.PDFGeneratorService;
import com.cybenex.gpcp.util.COMService;
import com.cybenex.gpcp.util.SerializationUtil;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import jssc.SerialPort;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainFrameController extends VBox {
    public static final String XML_PATH = "/fxml/mainFrame.fxml";
    private static final Logger LOGGER = LoggerFactory.getLogger(MainFrameController.class);

    @FXML
    private VBox contentBox;

    @FXML
    private MenuItem loadMenuItem;

    @FXML
    private MenuItem saveMenuItem;

    @FXML
    private MenuItem programmerSettingsItem;

    @FXML
    private MenuItem closeMenuItem;

    @FXML
    private MenuItem newMenuItem;

    @FXML
    private MenuItem readMenuItem;

    @FXML
    private MenuItem aboutMenuItem;

    @FXML
    private MenuItem writeMenuItem;

    @FXML
    private MenuItem printMenuItem;

    @FXML
    private MenuItem printPreviewMenuItem;


    @FXML
    private MenuItem dumpEEItem;

    @FXML
    private MenuItem updateFirmwareItem;

    @FXML
    private MenuItem helpMenuItem;

    @FXML
    private Menu advancedMenu;

    /**
     * The schedule being edited. Child pages and dialogs get this reference directly, so their
     * edits change this object; updateProfile is the only code that replaces it.
     */
    private ProgrammerProfile programmerProfile = new ProgrammerProfile();

    /**
     * Lets the getting-started dialog appear at most once for the life of this controller, however
     * many times a port is found.
     */
    boolean hasShownGettingStarted = false;

    /**
     * Rebuilds the main page from the current profile when a device read or write dialog reports
     * completion, so the page shows whatever the dialog changed in the shared profile.
     */
    EventHandler<ReadWriteEvent> readWriteEventEventHandler = new EventHandler<ReadWriteEvent>() {
        public void handle(ReadWriteEvent readWriteEvent) {
            updateProfile(programmerProfile);
        }
    };

    /**
     * With skip set, the user goes straight to the new-schedule prompt and no port search runs;
     * otherwise the port search opens, and a failure leads to that same prompt.
     */
    EventHandler<AppStartEvent> appStartEventHandler = new EventHandler<AppStartEvent>() {
        public void handle(AppStartEvent appStartEvent) {
            if (appStartEvent.getSkip()) {
                promptNewSchedule(false);
            } else findCOMPort(true);
        }
    };

    /**
     * Receives the answer from the unsaved-changes dialog opened by promptToSave.
     */
    EventHandler<ChangeDialogEvent> changeDialogEventHandler = new EventHandler<ChangeDialogEvent>() {
        public void handle(ChangeDialogEvent event) {
            if (event.getConfirmSave()) {
                // Exit happens inside saveProfile only once the chosen file is saved. If the save
                // dialog is cancelled or the save fails, the application keeps running.
                saveProfile("Do you want to save your changes?", true);
            } else System.exit(0);
        }
    };

    /**
     * Snapshot of the profile's hashCode taken when it was last loaded, created, saved or read
     * from or written to the device. Field initializers run in source order, so programmerProfile
     * is already set here.
     */
    private int programmerProfileDirtyHash = programmerProfile.hashCode();

    /**
     * Device reads raised from the main page take the same path as the Read menu item: an
     * unreachable port opens the search with redirect to a new schedule on failure.
     */
    EventHandler<ReadDeviceEvent> readDeviceEventEventHandler = new EventHandler<ReadDeviceEvent>() {
        public void handle(ReadDeviceEvent readDeviceEvent) {
            COMService comService = new COMService();
            if (!comService.testCOMPort(settings.getLastComPort())) {
                findCOMPort(true);
            } else {
                readDevice();
            }
        }
    };

    /**
     * Writes pass false to findCOMPort, so a failed search shows an error instead of offering a
     * new schedule, because there is nothing to write to.
     */
    EventHandler<WriteDeviceEvent> writeDeviceEventEventHandler = new EventHandler<WriteDeviceEvent>() {
        public void handle(WriteDeviceEvent writeDeviceEvent) {
            COMService comService = new COMService();
            if (!comService.testCOMPort(settings.getLastComPort())) {
                findCOMPort(false);
            } else {
                writeDevice();
            }
        }
    };
    /**
     * A fresh profile replaces the current one without any unsaved-changes check. Its identity
     * records the dimmable choice: GPSD when dimmable, GPS otherwise.
     */
    EventHandler<NewScheduleEvent> newScheduleEventHandler = new EventHandler<NewScheduleEvent>() {
        public void handle(NewScheduleEvent newScheduleEvent) {
            ProgrammerProfile newProfile = new ProgrammerProfile();
            if (newScheduleEvent.getDimmable()) {
                newProfile.setIdentity("GPSD");
            } else {
                newProfile.setIdentity("GPS");
            }
            updateProfile(newProfile);
        }
    };
    EventHandler<LoadScheduleEvent> loadScheduleEventHandler = new EventHandler<LoadScheduleEvent>() {
        public void handle(LoadScheduleEvent loadScheduleEvent) {
            loadSchedule();
        }
    };


    /**
     * Child pages raise this to move between the main page and a schedule page; it is registered
     * on every page built by displayPage.
     */
    EventHandler<PageTypeEvent> pageTypeEventEventHandler = new EventHandler<PageTypeEvent>() {

        public void handle(PageTypeEvent pageTypeEvent) {
            LOGGER.debug("Handling Event:Changing to page {}", pageTypeEvent.getPageType());
            displayPage(pageTypeEvent.getPageType());
        }
    };

    /**
     * The redirect flag set when the search began picks the outcome: a read or app-start search
     * offers a new schedule, while write and maintenance searches show an error.
     */
    EventHandler<COMPortNotFoundEvent> comPortNotFoundHandler = new EventHandler<COMPortNotFoundEvent>() {
        public void handle(COMPortNotFoundEvent comPortNotFoundEvent) {
            if (comPortNotFoundEvent.isRedirectToNew()) {
                promptNewSchedule(true);
            } else {
                SimpleDialogController.showError("Programmer Not Found", "The PhotoClock II Programmer could not be found. " +
                        "Please ensure that it is connected to your PC and try again.");
            }
        }
    };

    EventHandler<GettingStartedEvent> gettingStartedEventHandler = new EventHandler<GettingStartedEvent>() {
        public void handle(GettingStartedEvent gettingStartedEvent) {
            COMService comService;
            switch (gettingStartedEvent.getGettingStartedType()) {
                // Opens the new-schedule prompt without the port-error wording, because a port was
                // already found.
                case NEW:
                    promptNewSchedule(false);
                    break;
                case OPEN:
                    LOGGER.debug("Showing load dialog");
                    // This chooser has no .rps filter and adds no extension, unlike loadSchedule,
                    // so any file may be chosen. A load failure is only logged and the current
                    // profile stays.
                    FileChooser fileChooser = new FileChooser();
                    fileChooser.setTitle("Open Schedule File");
                    File file = fileChooser.showOpenDialog(null);
                    if (file != null) {
                        try {
                            updateProfile(SerializationUtil.loadProfile(file.getAbsolutePath()));
                        } catch (Exception ex) {
                            LOGGER.error("Error loading file", ex);
                        }
                    }
                    break;
                case READ:
                    // Same test-then-read path as the Read menu item.
                    comService = new COMService();
                    if (!comService.testCOMPort(settings.getLastComPort())) {
                        findCOMPort(true);
                    } else {
                        readDevice();
                    }
                    break;
            }
        }
    };

    public MainFrameController(boolean showAdvanced) {
        // FXML injection happens inside load(), after the field initializers, so every @FXML field
        // used below is set only once this call returns. A missing or broken layout becomes an
        // unchecked exception and construction fails.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(XML_PATH));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        try {
            // If loading fails, the default ProgrammerSettings built by the field initializer
            // stays in use and only a log entry records the error.
            settings = SerializationUtil.loadSettings();
        } catch (Exception ex){
            LOGGER.error("Error loading settings", ex);
        }

        advancedMenu.setVisible(showAdvanced);
        // Takes the clean snapshot only after construction work is done, so the empty starting
        // profile counts as unchanged.
        programmerProfileDirtyHash = programmerProfile.hashCode();
        displayPage(PageType.MAIN_PAGE);
        newMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                promptNewSchedule(false);
            }
        });

        loadMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                loadSchedule();
            }
        });
        saveMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                // With closeOnSave false, the application keeps running after the save.
                saveProfile("Please select the file to save", false);
            }
        });

        closeMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                // A dirty profile leads to the save prompt; with no unsaved changes the window closes.
                if (programmerProfileDirtyHash != programmerProfile.hashCode()) {
                    promptToSave();
                } else {
                    ((Stage) getScene().getWindow()).close();
                }
            }
        });

        helpMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                try {
                    // getDesktop is reached only when desktop support exists, because it throws
                    // otherwise. If browsing is unsupported, the menu item does nothing.
                    Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
                    if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
                        // On Linux, Desktop.browse never returns on the JavaFX Application Thread.
                        new Thread(() -> {
                            try {
                                LOGGER.info("Launching Manual Page");
                                // Failures inside the browser thread are printed there and never
                                // reach the outer catch, which only covers the Desktop lookup.
                                desktop.browse(new URI("http://www.manual-pages.example"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }, "Manual page").start();
                    }

                } catch (Exception ex) {
                    LOGGER.error("Exception caught launching manual", ex);
                }


            }
        });


        updateFirmwareItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                LOGGER.debug("BOOTLOADER");

                // Each COMService is created per action. The port test runs first, so a missing
                // programmer leads to the search dialog and not to an open error.
                COMService comService = new COMService();
                if (!comService.testCOMPort(settings.getLastComPort())) {
                    findCOMPort(false);
                } else {
                    try {
                        SerialPort serialPort = comService.openSerialPort(settings.getLastComPort());
                        LOGGER.debug("GET VERSION");
                        // The version is read with the programmer powered only as far as the open
                        // port provides. The port is powered down and closed before the bootloader
                        // dialog takes over.
                        int version = comService.getProgrammerVersion(serialPort);
                        LOGGER.debug("VERSION: {}", version);
                        comService.powerDown(serialPort);

                        comService.closeSerialPort(serialPort);
                        BootloaderDialogController.show(settings, version);
                    } catch (Exception ex) {
                        LOGGER.error(ex.getMessage(), ex);
                        SimpleDialogController.show("Error", "Error Reading EE Device:" + ex.getMessage());
                    }
                }
            }
        });

        dumpEEItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                LOGGER.debug("Dumping EE");

                COMService comService = new COMService();
                if (!comService.testCOMPort(settings.getLastComPort())) {
                    findCOMPort(false);
                } else {
                    try {
                        SerialPort serialPort = comService.openSerialPort(settings.getLastComPort());
                        LOGGER.debug("Powering up");
                        // The device is powered before the enquiry, so a false answer from
                        // enquireGPS means no device responded on a live programmer.
                        comService.powerUp(serialPort);
                        if (!comService.enquireGPS(serialPort)) {
                            comService.powerDown(serialPort);

                            comService.closeSerialPort(serialPort);
                            SimpleDialogController.show("Error", "Error Reading EE Device: Device not attached");
                        } else {
                            // The dump is read fully and the port released before the PDF is
                            // generated, so a failure while reading or printing does not leave the
                            // device powered.
                            byte[] data;
                            try {
                                data = comService.readEE(serialPort);
                            } finally {
                                comService.powerDown(serialPort);

                                comService.closeSerialPort(serialPort);
                            }

                            PDFGeneratorService pdfGeneratorService = PDFGeneratorService.getInstance();
                            // The raw EE bytes are handed to the PDF service only after the port
                            // is closed.
                            pdfGeneratorService.printEE(data);
                        }
                    } catch (Exception ex) {
                        LOGGER.error(ex.getMessage(), ex);
                        SimpleDialogController.show("Error", "Error Reading EE Device:" + ex.getMessage());
                    }
                }
            }
        });


        programmerSettingsItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                Stage dialog = new Stage();
                dialog.initStyle(StageStyle.UTILITY);
                dialog.setTitle("Ripley PhotoClock II Programmer Settings");
                dialog.initModality(Modality.APPLICATION_MODAL);
                // The settings dialog edits the shared settings object in place. On a title-bar
                // close request the changes are written out, and a failed save is shown to the
                // user.
                Scene scene = new Scene(new ProgrammerSettingsController(settings, false));
                dialog.setScene(scene);
                dialog.show();
                dialog.setOnCloseRequest(new EventHandler<WindowEvent>() {
                    public void handle(WindowEvent windowEvent) {
                        try {
                            SerializationUtil.saveSettings(settings);
                        } catch (Exception ex){
                            LOGGER.error("Error saving settings", ex);
                            SimpleDialogController.showError("Error", ex.getMessage());
                        }
                    }
                });
            }
        });

        readMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                COMService comService = new COMService();
                // An unreachable port opens the search with redirect to a new schedule, because a
                // read is often the first action in a session.
                if (!comService.testCOMPort(settings.getLastComPort())) {
                    findCOMPort(true);
                } else {
                    readDevice();
                }
            }
        });

        writeMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                COMService comService = new COMService();
                if (!comService.testCOMPort(settings.getLastComPort())) {
                    findCOMPort(false);
                } else {
                    writeDevice();
                }
            }
        });

        aboutMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                AboutDialogController.show();
            }
        });

        printMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                try {
                    // The boolean selects preview: false here for direct printing, true in the
                    // preview item below. Errors are only logged.
                    PDFGeneratorService.getInstance().printPDF(programmerProfile, false);
                } catch (Exception ex) {
                    LOGGER.error("Exception printing pdf", ex);
                }
            }
        });

        printPreviewMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                try {
                    PDFGeneratorService.getInstance().printPDF(programmerProfile, true);
                } catch (Exception ex) {
                    LOGGER.error("Exception printing pdf", ex);
                }
            }
        });

    }

    /**
     * Marks the supplied profile as clean and rebuilds the main page. When a device dialog passes
     * back the same instance, its current contents become the new saved state.
     */
    private void updateProfile(ProgrammerProfile programmerProfile) {
        LOGGER.info("Updating profile: {}", programmerProfile);
        this.programmerProfile = programmerProfile;
        programmerProfileDirtyHash = programmerProfile.hashCode();
        contentBox.getChildren().clear();
        displayPage(PageType.MAIN_PAGE);
    }

    /**
     * Compares hash values only. A profile edited and then edited back to equal contents reports
     * clean again.
     */
    public boolean isDirty() {
        return programmerProfileDirtyHash != programmerProfile.hashCode();
    }

    public void saveProfile(String title, boolean closeOnSave) {
        LOGGER.debug("Showing save dialog");
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(title);
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Ripley PhotoClock II Schedule", "*.rps"));


        // The chooser starts in the user's home folder. If that folder can't be read, it falls
        // back to the root of the C drive.
        String userDirectoryString = System.getProperty("user.home");
        File userDirectory = new File(userDirectoryString);
        if (!userDirectory.canRead()) {
            userDirectory = new File("c:/");
        }
        fileChooser.setInitialDirectory(userDirectory);


        File file = fileChooser.showSaveDialog(null);
        if (file != null) {
            try {
                String fn = file.getAbsolutePath();
                // Adds the extension without regard to case: "plan" is saved as "plan.rps", while
                // "PLAN.RPS" stays as it is.
                if (!fn.toLowerCase().endsWith(".rps")) {
                    fn += ".rps";
                }
                SerializationUtil.saveProfile(fn, programmerProfile);
                // The snapshot is reset only after a successful write, so a failed save leaves the
                // profile dirty.
                programmerProfileDirtyHash = programmerProfile.hashCode();
            } catch (Exception ex) {
                LOGGER.error("Error saving profile", ex);
                SimpleDialogController.showError("Error", ex.getMessage());
                return;
            }
            // A failed save is shown and skips the exit, so the unsaved schedule is kept.
            // Cancelling the file chooser skips both the save and the exit.
            if (closeOnSave) {
                LOGGER.debug("CLOSING");
                System.exit(0);
            }
        }

    }

    public VBox getContentBox() {
        return contentBox;
    }

    /**
     * Every page switch discards the old page and builds a new controller bound to the current
     * profile. Handlers are attached each time, because the previous page and its listeners are
     * gone.
     */
    public void displayPage(PageType pageType) {
        getContentBox().getChildren().clear();
        if (pageType == PageType.MAIN_PAGE) {
            LOGGER.debug("Loading main page");
            MainPageController mainPageController = new MainPageController(programmerProfile);
            mainPageController.addEventHandler(PageTypeEvent.TYPE, pageTypeEventEventHandler);
            mainPageController.addEventHandler(ReadDeviceEvent.TYPE, readDeviceEventEventHandler);
            mainPageController.addEventHandler(WriteDeviceEvent.TYPE, writeDeviceEventEventHandler);

            getContentBox().getChildren().addAll(mainPageController);
        } else {
            // Schedule pages map to the profile's schedule array by ordinal minus one: a page type
            // whose ordinal is 3 shows schedules[2].
            int scheduleIndex = pageType.ordinal() - 1;

            LOGGER.debug("Loading schedule {} for {}", scheduleIndex, pageType);
            // The dimmable flag and the settings go to the schedule page along with the schedule
            // itself.
            SchedulePageController schedulePageController = new SchedulePageController(programmerProfile, scheduleIndex, programmerProfile.getSchedules()[scheduleIndex],
                    programmerProfile.isDimmable(), settings);
            schedulePageController.addEventHandler(PageTypeEvent.TYPE, pageTypeEventEventHandler);

            getContentBox().getChildren().addAll(schedulePageController);
        }
    }

    private void loadSchedule() {
        LOGGER.debug("Showing load dialog");
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open Schedule File");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Ripley PhotoClock II Schedule", "*.rps"));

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
                // The extension rule is the same as in saveProfile, so choosing "plan" opens
                // "plan.rps". Any load error is only logged and leaves the current profile in
                // place.
                if (!fn.toLowerCase().endsWith(".rps")) {
                    fn += ".rps";
                }
                updateProfile(SerializationUtil.loadProfile(fn));
            } catch (Exception ex) {
                LOGGER.error("Error loading file", ex);
            }
        }
    }

    public void appStart() {
        // The start dialog's choice comes back through appStartEventHandler.
        AppStartDialogController appStartDialogController = AppStartDialogController.show();
        appStartDialogController.addEventHandler(AppStartEvent.TYPE, appStartEventHandler);
    }

    /**
     * redirectToNew is handed to the search controller and comes back on COMPortNotFoundEvent,
     * choosing between the new-schedule prompt and an error. Settings are saved on a title-bar
     * close request, which JavaFX does not fire for a programmatic close().
     */
    public void findCOMPort(final boolean redirectToNew) {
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
            public void handle(WindowEvent windowEvent) {
                try {
                    LOGGER.info("Serializing file");
                    SerializationUtil.saveSettings(settings);
                } catch (Exception ex){
                    LOGGER.error("Error saving settings", ex);
                }

            }
        });
        dialog.show();
    }

    /**
     * Replaced in the constructor by the stored settings when they load. The same object is then
     * shared with every dialog, so their edits are seen here.
     */
    ProgrammerSettings settings = new ProgrammerSettings();
    /**
     * Runs after a successful port search. The getting-started dialog appears only when the
     * settings allow it and it has not yet appeared. Settings are saved each time, so whatever the
     * search recorded in them is written out.
     */
    EventHandler<COMPortFoundEvent> comPortFoundEventHandler = new EventHandler<COMPortFoundEvent>() {
        public void handle(COMPortFoundEvent comPortFoundEvent) {
            if (!hasShownGettingStarted && settings.isShowGettingStarted()) {
                GettingStartedController gettingStartedController = GettingStartedController.show(settings);
                gettingStartedController.addEventHandler(GettingStartedEvent.TYPE, gettingStartedEventHandler);
            }
            hasShownGettingStarted = true;
            try {
                SerializationUtil.saveSettings(settings);
            } catch (Exception ex){
                LOGGER.error("Error saving settings", ex);
            }
        }
    };

    public void readDevice() {
        Stage dialog = new Stage();

        dialog.initStyle(StageStyle.UTILITY);
        dialog.setTitle("Ripley PhotoClock II Programmer");
        dialog.initModality(Modality.APPLICATION_MODAL);
        // The dialog receives the shared profile. Whether it finishes through a ReadWriteEvent or
        // a title-bar close, the main page is rebuilt from that profile.
        DeviceReadController deviceReadController = new DeviceReadController(settings, programmerProfile, false);
        Scene scene = new Scene(deviceReadController);
        dialog.setScene(scene);
        deviceReadController.addEventHandler(ReadWriteEvent.TYPE, readWriteEventEventHandler);
        dialog.setOnCloseRequest(new EventHandler<WindowEvent>() {
            public void handle(WindowEvent windowEvent) {
                updateProfile(programmerProfile);
            }
        });
        dialog.show();
    }

    public void writeDevice() {
        Stage dialog = new Stage();

        dialog.initStyle(StageStyle.UTILITY);
        dialog.setTitle("Ripley PhotoClock II Programmer");
        dialog.initModality(Modality.APPLICATION_MODAL);

        // The write dialog also uses the shared profile. On completion or close, updateProfile
        // resets the clean snapshot to the profile's current contents.
        DeviceWriteController deviceWriteController = new DeviceWriteController(settings, programmerProfile);
        Scene scene = new Scene(deviceWriteController);
        dialog.setScene(scene);

        deviceWriteController.addEventHandler(ReadWriteEvent.TYPE, readWriteEventEventHandler);

        dialog.setOnCloseRequest(new EventHandler<WindowEvent>() {
            public void handle(WindowEvent windowEvent) {
                updateProfile(programmerProfile);
            }
        });
        dialog.show();
    }

    private void dumpEE() {

    }

    public void promptToSave() {
        Stage dialog = new Stage();

        dialog.initStyle(StageStyle.UTILITY);
        dialog.setTitle("Ripley PhotoClock II Programmer");
        dialog.initModality(Modality.APPLICATION_MODAL);
        // The answer comes back through changeDialogEventHandler, which either saves and exits or
        // exits at once.
        ChangeDialogController changeDialogController = new ChangeDialogController();
        Scene scene = new Scene(changeDialogController);
        dialog.setScene(scene);
        changeDialogController.addEventHandler(ChangeDialogEvent.TYPE, changeDialogEventHandler);
        dialog.show();

    }

    public void promptNewSchedule(boolean onComError) {
        Stage dialog = new Stage();

        dialog.initStyle(StageStyle.UTILITY);
        dialog.setTitle("Ripley PhotoClock II Programmer");
        dialog.initModality(Modality.APPLICATION_MODAL);
        // onComError is passed to the dialog so it can tell apart a prompt reached after a failed
        // port search. Its New and Load choices return through the two handlers registered below.
        NewScheduleController newScheduleController = new NewScheduleController(settings, onComError);
        Scene scene = new Scene(newScheduleController);
        dialog.setScene(scene);
        newScheduleController.addEventHandler(NewScheduleEvent.TYPE, newScheduleEventHandler);
        newScheduleController.addEventHandler(LoadScheduleEvent.TYPE, loadScheduleEventHandler);
        dialog.show();

    }

}
