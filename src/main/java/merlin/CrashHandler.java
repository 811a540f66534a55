/*
 * Supplies crash handling for the application: the folder of the open model file as the log
 * directory, and cleanup that cancels autosave, reports the autosave path in the crash messages
 * and calls closeLM.
 */
package merlin;

import common.PathfinderLM;

import java.io.File;
import java.util.List;

import merlin.data.MerlinData;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.ICrashHandler;

/**
 * Helper class for handling crash information for Merlin
 */
public class CrashHandler implements ICrashHandler
{
    public static final CrashHandler INSTANCE = new CrashHandler();

    @Override
    public String getLogFileDir()
    {
        MerlinApp app = MerlinApp.getApp();
        // Null is returned when there is no app, no model data, or the model has never been saved.
        if (app == null)
            return null;

        MerlinData md = app.getData();
        if (md == null)
            return null;

        String filename = md.filename;
        if (filename != null)
            return new File(filename).getParent();

        return null;
    }

    @Override
    public void cleanup(Application app, List<String> messages)
    {
        // Returning here also skips closeLM, so it only runs while model data exists.
        if (MerlinApp.getApp() == null || MerlinApp.getApp().getData() == null)
            return;

        String autosavePath = MerlinApp.getApp().getData().backup.cancelAutosave();
        if (autosavePath != null)
            messages.add(Intl.intl("Autosave File") + ": " + autosavePath);

        PathfinderLM.getInstance().closeLM();
    }

}
