/*
 * Saves the model to a file and returns whether it was saved. run calls saveToFile without forcing
 * a prompt. saveToFile opens a save dialog when the model has no filename or a prompt is forced,
 * by argument or by the static flag. It then writes the model through MerlinIO and, under the
 * write lock, records the filename, clears the modified flag and fires the recent-file, modified
 * and saved events. It returns false when the user cancels the dialog or the write throws.
 */
package merlin.actions;

import java.io.File;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.RecentFilesEntry;
import merlin.gui.guiUtil;
import merlin.io.MerlinIO;

import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.util.FileFilters;

public class Save extends AMerlinOp {
    public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Save16.gif");
    public static final UIHook UI_HOOK = new UIHook(
        new Save(),
        Intl.intl("&Save,S,Save model,Save the current model"),
        ICON);

    /**
     * Shared by every caller of saveToFile and set through setForceSavePrompt. It is cleared only
     * after a successful write, so a cancelled or failed save still forces the dialog on the next
     * attempt.
     */
    private static boolean s_forceSavePrompt = false;

    public static void setForceSavePrompt(boolean force) {
        s_forceSavePrompt = force;
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        saveToFile(app, md, false);
    }


    private static String promptForSaveFile(MerlinApp app, MerlinData md, String fn) {
        // With no current filename, the chooser opens with a localized default name.
        if (fn == null)
            fn = Intl.intl("untitled.pth");
        // prompt for file location
        guiJFXFileChooser chooser = new guiJFXFileChooser(fn,
            MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
            null,
            false, false, false,
            FileFilters.EXT_FILTER_PATHFINDER);
        File saveFile = chooser.showSaveDialog();
        if (saveFile == null) {
            return null;
        }
        // The folder of the chosen file becomes the open-directory preference, which later
        // choosers start from.
        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, saveFile.getParent());
        return saveFile.getAbsolutePath();
    }

    public static boolean saveToFile(MerlinApp app, MerlinData md, boolean forcePrompt) {
        // Either source forces the dialog. For example, forcePrompt false with the flag true still
        // prompts.
        forcePrompt |= s_forceSavePrompt;
        String filename = md.filename;

        if (forcePrompt || filename == null) {
            String result = promptForSaveFile(app, md, filename);
            if (result == null)
                return false;
            filename = result;
            // The working directory changes only when a new path came from the dialog.
            app.setWorkingDir(filename);
        }

        app.beginWaitCursor();
        try {
            // The wait cursor goes on only after any dialog has closed, so a cancel returns before
            // it and needs no matching endWaitCursor.
            try {
                // write model
                MerlinIO.writeModel(filename, md);
            } catch (Throwable e) {
                // Any Throwable, errors included, is reported here. The method then returns false,
                // leaving md.filename and md.modified as they were.
                guiUtil.showError(app,
                    Intl.intl("File Error"),
                    String.format(Intl.intl("Could not save %s"), filename),
                    e);
                return false;
            }
            s_forceSavePrompt = false;
            // write file properties
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                // The filename and modified flag are set only after the write has succeeded, and
                // the events fire inside the same lock.
                md.filename = filename;
                md.modified = false;
                md.getEvents().added(new RecentFilesEntry(md.filename));
                md.getEvents().changed(md, MerlinData.MODIFIED_CHANGED);
                md.getEvents().changed(md, MerlinData.MODEL_SAVED);
            }
            return true;
        } finally {
            // turn the wait cursor off
            app.endWaitCursor();
        }
    }


}
