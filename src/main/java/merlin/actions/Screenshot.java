/*
 * Builds a SnapshotDialog over the main frame from the application's model view and shows it
 * through doModal. No enable logic or model change happens here.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.SnapshotDialog;

public class Screenshot extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(
        new Screenshot(),
        Intl.intl("Screenshot...,-,Take a screenshot of the current model"),
        0);

    @Override
    public void run(MerlinApp app, MerlinData md) {
        SnapshotDialog dlg = new SnapshotDialog(app.getMainFrame(), app.getModelView());
        dlg.doModal();
    }

}
