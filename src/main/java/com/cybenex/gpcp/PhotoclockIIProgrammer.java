/*
 * Starts the desktop programmer and decides what the user sees first. launch passes control to
 * start, which reads an optional "advanced" argument. If no settings are saved yet, start shows a
 * modal settings dialog and opens the main window from that dialog, either on its yes/no event or
 * when it is closed. Otherwise it opens the main window at once. showMainFrame builds a fixed 640
 * by 640 window around a MainFrameController. It also hooks a close handler that offers to save
 * unsaved changes.
 */
package com.cybenex.gpcp;

import com.cybenex.gpcp.fx.MainFrameController;
import com.cybenex.gpcp.fx.ProgrammerSettingsController;
import com.cybenex.gpcp.fx.dialog.SimpleDialogController;
import com.cybenex.gpcp.fx.events.YesNoDialogEvent;
import com.cybenex.gpcp.model.ProgrammerSettings;
import com.cybenex.gpcp.util.SerializationUtil;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Photoclock II Programmer
 */
public class PhotoclockIIProgrammer extends Application
{
    private static final Logger LOGGER = LoggerFactory.getLogger(PhotoclockIIProgrammer.class);

    /**
     * Main method.
     *
     * @param args not used
     * @throws Exception on unhandled error
     */
    public static void main(String[] args) throws Exception
    {
        // Application.launch creates an instance of this class and calls start on the JavaFX
        // application thread; it returns only when the application exits.
        launch(args); 
    }

    /**
     * The flag is handed to the MainFrameController constructor, so it decides the advanced view
     * once per window build.
     */
    public void showMainFrame(Stage stage, boolean showAdvanced)
    {
        final MainFrameController mainFrameController = new MainFrameController(showAdvanced);

        Scene scene = new Scene(mainFrameController, 640, 640);
        scene.getStylesheets().add("/styles/styles.css");
        stage.getIcons().add(new Image("images/r5.png"));
        stage.setScene(scene);
        stage.setResizable(false);
        // The event is not consumed here, so the window close goes ahead once promptToSave
        // returns.
        stage.setOnCloseRequest(new EventHandler<WindowEvent>(){
            public void handle(WindowEvent windowEvent)
            {
                if(mainFrameController.isDirty())
                {
                    mainFrameController.promptToSave();
                }
            }
        });
        stage.show();
        // Runs after stage.show(), so appStart works with the window already on screen.
        mainFrameController.appStart();
    }

    @Override
    public void start(final Stage stage) throws Exception
    {
        stage.setTitle("Ripley PhotoClock II Programmer");

        LOGGER.info("Starting Ripley PhotoClock II Programmer:$Rev: 867$");

        boolean showAdvanced = false;
        // Advanced mode needs exactly one unnamed argument equal to ADVANCED after trimming, in
        // any case: " advanced " gives true, while no arguments or two arguments give false.
        if(getParameters().getUnnamed() != null && getParameters().getUnnamed().size() == 1)
        {
            showAdvanced = getParameters().getUnnamed().get(0).toUpperCase().trim().equals("ADVANCED");
        }

        //if there were no settings, prompt for settings first
        if(!SerializationUtil.settingsExist())
        {
            LOGGER.info("PROMPTING FOR NEW SETTINGS");

            // showAdvanced is reassigned above, so the anonymous handlers below need this final
            // copy to capture it.
            final boolean finalShowAdvanced = showAdvanced;

            // This one object is edited by the settings controller and later written by
            // saveSettings when the dialog closes.
            final ProgrammerSettings programmerSettings = new ProgrammerSettings();
            Stage dialog = new Stage();
            dialog.initStyle(StageStyle.UTILITY);
            dialog.setTitle("Ripley PhotoClock II Programmer Settings");
            dialog.initModality(Modality.APPLICATION_MODAL);
            ProgrammerSettingsController programmerSettingsController = new ProgrammerSettingsController(programmerSettings, true);
            // The yes/no event opens the main window directly; this path does not call
            // saveSettings itself.
            programmerSettingsController.addEventHandler(YesNoDialogEvent.TYPE, new EventHandler<YesNoDialogEvent>(){
                public void handle(YesNoDialogEvent yesNoDialogEvent)
                {
                    showMainFrame(stage, finalShowAdvanced);
                }
            });
            Scene scene = new Scene(programmerSettingsController);
            dialog.setScene(scene);
            dialog.show();

            dialog.setOnCloseRequest(new EventHandler<WindowEvent>(){
                public void handle(WindowEvent windowEvent)
                {
                    // Closing the dialog saves the settings and then opens the main frame. If
                    // saving throws, the main frame still opens, with the error shown over it.
                    try
                    {
                        SerializationUtil.saveSettings(programmerSettings);
                        LOGGER.info("SETTINGS SAVED.");
                        showMainFrame(stage, finalShowAdvanced);
                    }
                    catch (Exception ex)
                    {
                        LOGGER.error("Error saving settings", ex);
                        showMainFrame(stage, finalShowAdvanced);
                        SimpleDialogController.showError("Error", ex.getMessage());
                    }
                }
            });
        }
        else
        {
            // Saved settings exist, so the settings dialog is skipped.
            showMainFrame(stage, showAdvanced);
        }
    }
}
