package merlin.gui;

import static merlin.EditorTestSupport.app;
import static merlin.EditorTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import merlin.MerlinApp;
import merlin.data.SimParams;

/** Simulation > Simulation Parameters: confirming the dialog keeps what the model had. */
class EditSimParamsDlgTest {

    @Test
    void savedFdsFileNameIsKeptWhileFdsDataIsDisabled() throws Exception {
        MerlinApp app = app();
        SimParams saved = new SimParams();
        // Disabled but with a file name set, the case where storing could drop the name.
        saved.smvDataEnable = false;
        saved.smvDataFileName = "fire.smv";
        // The dialog is built, used and disposed on the event thread.
        SimParams stored = onEdt(() -> {
            EditSimParamsDlg dlg = new EditSimParamsDlg(app.getMainFrame());
            dlg.load(saved);
            SimParams out = new SimParams();
            dlg.store(out); // as OK does
            dlg.dispose();
            return out;
        });
        assertFalse(stored.smvDataEnable);
        assertEquals("fire.smv", stored.smvDataFileName);
    }
}
