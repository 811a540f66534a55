package merlin.actions;

import static merlin.EditorTestSupport.app;
import static merlin.EditorTestSupport.onEdt;
import static merlin.actions.RunInfernoTest.find;
import static merlin.actions.RunInfernoTest.button;
import static merlin.actions.RunInfernoTest.openSmallModel;
import static merlin.actions.RunInfernoTest.waitFor;
import static merlin.actions.RunInfernoTest.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.gui.MaterialDlg;

/** Model > Manage Material Database: New... adds a named material to the model. */
class ManageMaterialsTest {

    @TempDir
    Path dir;

    private static boolean hasMaterial(MerlinData md, String name) {
        return md.materials.flatten(Material.class).stream().anyMatch(m -> name.equals(m.getName()));
    }

    @Test
    void newMaterialIsAddedToTheModel() throws Exception {
        MerlinApp app = app();
        MerlinData md = openSmallModel(dir);
        assertTrue(!onEdt(() -> hasMaterial(md, "Brick")));
        EventQueue.invokeLater(() -> ManageMaterials.UI_HOOK.run(app.getMainFrame()));
        MaterialDlg dlg = waitForWindow(MaterialDlg.class);
        EventQueue.invokeLater(() -> button(dlg, "New...").doClick());
        JDialog ask = waitForWindow(JDialog.class, d -> find(d, JOptionPane.class) != null);
        onEdt(() -> {
            find(ask, JTextField.class).setText("Brick");
            button(ask, "OK").doClick();
            return null;
        });
        waitFor("the new material", () -> hasMaterial(md, "Brick"));
        onEdt(() -> {
            button(dlg, "Close").doClick();
            return null;
        });
        waitFor("the dialog to close", () -> !dlg.isShowing());
        assertEquals(1, (long) onEdt(() -> md.materials.flatten(Material.class).stream()
                .filter(m -> "Brick".equals(m.getName())).count()));
    }
}
