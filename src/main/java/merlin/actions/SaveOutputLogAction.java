/*
 * Copies the application's output log file, OutputLog.logFile, to a location the user picks in a
 * save dialog. The suggested name is derived from the model's filename, and the chosen folder
 * becomes the open-directory preference. A copy failure prints its stack trace and shows the error
 * message in a dialog scheduled through md.ui.
 */
package merlin.actions;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;

import thunderheadeng.gui.OutputLog;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.io.CopyFile;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.FileFilters;

public class SaveOutputLogAction extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(
        new SaveOutputLogAction(),
        Intl.intl("Save Output &Log..."),
        KeyEvent.VK_T);

    @Override
    public void run(MerlinApp app, MerlinData md) {
        String filename = md.filename;
        if (filename == null) {
            // An unsaved model has no filename, so a fixed default name is offered.
            filename = "log.txt";
        } else {
            String[] fn = FilenameManager.splitFilename(filename);
            // The first element returned by splitFilename gets the "_log.txt" suffix to form the
            // suggested name.
            filename = fn[0] + "_log.txt";
        }
        guiJFXFileChooser chooser = new guiJFXFileChooser(filename,
            MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
            null,
            false, false, false,
            FileFilters.EXT_FILTER_TEXT);
        // get a filename
        File f = chooser.showSaveDialog();
        if (f == null) {
            // Cancelling leaves the preference unchanged and copies nothing.
            return;
        }
        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());
        try {
            System.out.printf("Copying log file to: %s%n", f.getAbsolutePath());
            CopyFile.copy(OutputLog.logFile, f);
        } catch (IOException e) {
            e.printStackTrace();
            // The error dialog is passed to md.ui to run instead of being shown directly from this
            // handler.
            md.ui(() -> {
                JOptionPane.showMessageDialog(app.getMainFrame(), e.getLocalizedMessage());
            });
        }
    }
}
