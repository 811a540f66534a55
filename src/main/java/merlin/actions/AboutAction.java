package merlin.actions;

import common.PathfinderLM;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.AboutDlg;

/**
 * Shows the about dialog: version, licence and graphics information.
 */
public class AboutAction extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(new AboutAction(), Intl.intl("&About...,-,About"));

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // Graphics information is handed over as a lambda, so the render component is only queried
        // when the dialog calls it.
        new AboutDlg(app.getMainFrame(), PathfinderLM.getInstance(),
            () -> app.getModelView().getRenderComp().getOpenGLInfo()).doModal();
    }
}
