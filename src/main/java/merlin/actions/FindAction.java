package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.PthFindDlg;

/**
 * Opens the find dialog over the objects of the model.
 */
public class FindAction extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(new FindAction(),
        Intl.intl("&Find...,-,Find objects,Find objects by name"));

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // The dialog is modeless, so the main window stays usable while it is open.
        new PthFindDlg(app.getMainFrame(), md).doModeless();
    }
}
