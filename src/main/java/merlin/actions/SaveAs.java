package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * Menu action that writes the current model to a file the user chooses.
 */
public class SaveAs extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(new SaveAs(),
        Intl.intl("Save &As...,-,Save model as,Save the current model to a new file"));

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // All writing is left to Save.saveToFile; the true argument is this action's only
        // difference.
        Save.saveToFile(app, md, true);
    }
}
