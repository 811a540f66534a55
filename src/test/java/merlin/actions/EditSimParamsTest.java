package merlin.actions;

import static merlin.EditorTestSupport.app;
import static merlin.EditorTestSupport.onEdt;
import static merlin.actions.RunInfernoTest.openSmallModel;
import static merlin.actions.RunInfernoTest.waitFor;
import static merlin.actions.RunInfernoTest.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import inferno.sim.Param;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.EditSimParamsDlg;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;

/** Simulation > Simulation Parameters: an edited time limit is kept and reaches the simulator's parameters. */
class EditSimParamsTest {

    @TempDir
    Path dir;

    /**
     * Depth-first, so every nested component is collected, not only direct children.
     */
    private static List<Component> all(Container c, List<Component> out) {
        for (Component k : c.getComponents()) {
            out.add(k);
            if (k instanceof Container)
                all((Container) k, out);
        }
        return out;
    }

    @Test
    void editedTimeLimitIsStoredAndWritten() throws Exception {
        MerlinApp app = app();
        MerlinData md = openSmallModel(dir);
        UnitDouble old = md.simParams.runTimeMax;
        // The dialog is modal, so the hook is queued rather than run through onEdt; onEdt would
        // not return until the dialog closed.
        EventQueue.invokeLater(() -> EditSimParams.UI_HOOK.run(app.getMainFrame()));
        EditSimParamsDlg dlg = waitForWindow(EditSimParamsDlg.class);
        onEdt(() -> {
            List<Component> comps = all(dlg, new ArrayList<>());
            AbstractButton limit = (AbstractButton) comps.stream()
                    .filter(k -> k instanceof AbstractButton && "Time Limit:".equals(((AbstractButton) k).getText()))
                    .findFirst().orElseThrow();
            // doClick toggles the box, so it is clicked only when unselected; clicking a selected
            // box would turn the limit off.
            if (!limit.isSelected())
                limit.doClick();
            // The limit's field is recognised by still holding the old limit; the first field with
            // that value is taken.
            guiUnitDoubleField field = (guiUnitDoubleField) comps.stream()
                    .filter(k -> k instanceof guiUnitDoubleField && old.equals(((guiUnitDoubleField) k).getValue()))
                    .findFirst().orElseThrow();
            // typed, then committed by the OK button
            field.selectAll();
            // The unit is typed with the value and parsed by the field, as a user would enter it.
            field.replaceSelection("120 s");
            ((AbstractButton) comps.stream()
                    .filter(k -> k instanceof AbstractButton && "OK".equals(((AbstractButton) k).getText()))
                    .findFirst().orElseThrow()).doClick();
            return null;
        });
        waitFor("the dialog to close", () -> !dlg.isShowing());
        assertEquals(120.0, md.simParams.runTimeMax.getValue(SI.SECOND), 1e-9);
        assertTrue(md.simParams.runTimeMaxFlag);
        // The stored 120 s must also come out as the simulator's max_time.
        Param p = onEdt(() -> merlin.actions.InfernoUtil.mkInfernoParam(app, md, dir.toFile(), "small", false));
        assertEquals(120.0, p.max_time, 1e-9);
    }
}
