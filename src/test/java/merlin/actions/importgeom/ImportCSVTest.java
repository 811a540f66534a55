package merlin.actions.importgeom;

import static merlin.EditorTestSupport.app;
import static merlin.EditorTestSupport.onEdt;
import static merlin.actions.RunInfernoTest.answerFileChooser;
import static merlin.actions.RunInfernoTest.openSmallModel;
import static merlin.actions.RunInfernoTest.waitFor;
import static merlin.actions.RunInfernoTest.waitForWindow;
import static merlin.actions.RunInfernoTest.button;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import thunderheadeng.gui.wizard.WizardDlg;

/** File > Import of an occupant CSV places its occupants in the current model. */
class ImportCSVTest {

    @TempDir
    Path dir;

    @Test
    void csvRowsBecomeOccupantsAtTheirLocations() throws Exception {
        MerlinApp app = app();
        MerlinData md = openSmallModel(dir);
        // The small model already has occupants, so only the increase is checked.
        int before = onEdt(() -> md.agents.flatten(EgressAgent.class).size());
        Path csv = dir.resolve("occupants.csv");
        // Each row holds x, y and z of one occupant.
        Files.writeString(csv, "1.5,2.5,0\n6.5,1.0,0\n");

        // The hook runs later on the event thread because it opens a modal file chooser.
        EventQueue.invokeLater(() -> Import.UI_HOOK.run(app.getMainFrame()));
        answerFileChooser(csv.toFile());
        // Finish is pressed without choosing a new model, so the rows land in the open model.
        WizardDlg<?> wizard = waitForWindow(WizardDlg.class);
        onEdt(() -> {
            button(wizard, "Finish").doClick();
            return null;
        });
        // The occupants appear only after the import completes, so this polls until they do.
        waitFor("the imported occupants", () -> md.agents.flatten(EgressAgent.class).size() == before + 2);
        // The list is copied on the event thread, so it can be read here.
        List<EgressAgent> agents = onEdt(() -> List.copyOf(md.agents.flatten(EgressAgent.class)));
        assertEquals(before + 2, agents.size());
        assertTrue(agents.stream().anyMatch(a -> Math.abs(a.getLocation().x - 6.5) < 1e-6
                && Math.abs(a.getLocation().y - 1.0) < 1e-6), "an occupant at (6.5, 1)");
    }
}
