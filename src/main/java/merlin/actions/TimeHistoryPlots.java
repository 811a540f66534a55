package merlin.actions;

import common.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.function.BiFunction;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.Plot2dDlg;
import merlin.gui.guiUtil;

/**
 * Plots the time history of the door flow or room usage results of the current model, read from
 * the CSV file the simulation wrote next to the model.
 */
public class TimeHistoryPlots extends AMerlinOp {
    /**
     * The two hooks differ only in how the results file name is derived from the model's folder
     * and root name.
     */
    public static final UIHook UI_HOOK_DOOR_FLOW = new UIHook(new TimeHistoryPlots(FileUtil::getDoorsFn),
        Intl.intl("&Door Flow Rates...,-,Plot door flow rates over time"));
    public static final UIHook UI_HOOK_ROOM_USAGE = new UIHook(new TimeHistoryPlots(FileUtil::getNodesFn),
        Intl.intl("&Room Usage...,-,Plot room usage over time"));

    /** The results file from the model's folder and root name. */
    private final BiFunction<File, String, File> d_file;

    public TimeHistoryPlots(BiFunction<File, String, File> file) {
        d_file = file;
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // An unsaved model has no filename and so no results file. f stays null and the user gets
        // the same message as for a missing file.
        File f = md.filename == null ? null
            : d_file.apply(new File(md.filename).getAbsoluteFile().getParentFile(), InfernoUtil.rootFn(new File(md.filename).getName()));
        if (f == null || !f.exists()) {
            JOptionPane.showMessageDialog(app.getMainFrame(),
                Intl.intl("Unable to locate file. Have you run the simulation?"));
            return;
        }
        Plot2dDlg dlg = new Plot2dDlg(file -> Optional.empty());
        try {
            // A read failure shows an error and returns, so no empty dialog is opened.
            dlg.loadDataFile(md, f, dlg.getCountMode(), Optional.empty());
        } catch (IOException e) {
            guiUtil.showError(app.getMainFrame(), Intl.intl("File Error"),
                String.format(Intl.intl("Could not read %s"), f.getPath()), e);
            return;
        }
        // Sized and placed over the main frame before it is shown.
        dlg.setSize(900, 600);
        dlg.setLocationRelativeTo(app.getMainFrame());
        dlg.setVisible(true);
    }
}
