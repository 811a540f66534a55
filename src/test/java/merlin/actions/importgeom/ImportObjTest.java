package merlin.actions.importgeom;

import static merlin.EditorTestSupport.app;
import static merlin.EditorTestSupport.onEdt;
import static merlin.actions.RunInfernoTest.answerFileChooser;
import static merlin.actions.RunInfernoTest.button;
import static merlin.actions.RunInfernoTest.waitFor;
import static merlin.actions.RunInfernoTest.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.builders.FloorExtractor3D;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import thunderheadeng.gui.wizard.WizardDlg;
import thunderheadeng.units.UnitPoint3D;

/** Import a small OBJ through File > Import, then extract a room from its floor slab. */
class ImportObjTest {

    @TempDir
    Path dir;

    /** A 10 m x 6 m floor slab, and a 3 m wall standing on its north edge. */
    static File writeObj(Path dir) throws Exception {
        Path obj = dir.resolve("room.obj");
        Files.writeString(obj, String.join("\n",
                "o Floor", "v 0 0 0", "v 10 0 0", "v 10 6 0", "v 0 6 0", "f 1 2 3 4",
                "o Wall", "v 0 6 0", "v 10 6 0", "v 10 6 3", "v 0 6 3", "f 5 6 7 8", ""));
        return obj.toFile();
    }

    /** Runs File > Import on the OBJ into a new model and returns the imported objects. */
    static Collection<ImportedGeom> importObj(File obj) throws Exception {
        MerlinApp app = app();
        // The hook runs later on the event thread because it opens a modal file chooser.
        EventQueue.invokeLater(() -> Import.UI_HOOK.run(app.getMainFrame()));
        answerFileChooser(obj);
        WizardDlg<?> wizard = waitForWindow(WizardDlg.class);
        onEdt(() -> {
            // Importing into a new model keeps exactly the two OBJ objects, which the wait below
            // counts on.
            button(wizard, "Into a new model").doClick();
            button(wizard, "Finish").doClick();
            return null;
        });
        MerlinData md = app.getData();
        // Both objects, Floor and Wall, must arrive before the geometry is read.
        waitFor("the imported geometry", () -> md.sceneGeom.flatten(ImportedGeom.class).size() == 2);
        return onEdt(() -> md.sceneGeom.flatten(ImportedGeom.class));
    }

    @Test
    void importedObjExtractsToARoomAndUndoRemovesIt() throws Exception {
        MerlinApp app = app();
        MerlinData md = app.getData();
        Collection<ImportedGeom> geoms = importObj(writeObj(dir));
        // The object is found by the name given on its "o" line.
        ImportedGeom floor = geoms.stream().filter(g -> g.getName().equals("Floor")).findFirst().orElse(null);
        assertNotNull(floor, "the OBJ's Floor object");

        // the room extraction tool, picked in the middle of the slab
        List<EgressRoom> rooms = onEdt(() -> {
            // The tool is built directly here, not picked from the tool bar, and picks the middle
            // of the slab at (5, 3).
            FloorExtractor3D tool = new FloorExtractor3D();
            tool.setPickPoint(new UnitPoint3D(5, 3, 0, SI.METER), floor);
            tool.extractFloor(app.getMainFrame());
            return List.copyOf(md.floors.getDeepMembers(EgressRoom.class));
        });
        assertEquals(1, rooms.size());
        // The area is 10 x 6 = 60 square metres; the wall on the edge takes nothing from it.
        assertEquals(60.0, rooms.get(0).getArea().getValue(SI.METER.pow(2)), 1e-6);

        onEdt(() -> {
            // Undo goes through the menu hook here, as a user would run it.
            Undo.UI_HOOK_UNDO.run(app.getMainFrame());
            return null;
        });
        assertTrue(onEdt(() -> md.floors.getDeepMembers(EgressRoom.class).isEmpty()), "undo removes the room");
    }
}
