package merlin.actions.importinferno;

import static merlin.EditorTestSupport.app;
import static merlin.EditorTestSupport.onEdt;
import static merlin.actions.RunInfernoTest.answerFileChooser;
import static merlin.actions.RunInfernoTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import inferno.sim.Param;
import merlin.MerlinApp;
import merlin.actions.InfernoUtil;
import merlin.actions.WriteMesh;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;
import merlin.io.SmallModel;

import thunderheadeng.util.EmptyTaskProgress;

/** File > Import Simulator Input on the simulator input of the small model: its rooms, doors and occupants come back. */
class ImportInfernoTxtTest {

    @TempDir
    Path dir;

    @Test
    void simulatorInputOfTheSmallModelImportsItsRoomsDoorsAndOccupants() throws Exception {
        MerlinData small = SmallModel.build();
        // The input is written from the small model without the app, as small.txt in dir.
        Param p = InfernoUtil.mkInfernoParam(null, small, dir.toFile(), "small", false);
        WriteMesh.writeInputFile(small, dir.toFile(), "small",
                InfernoUtil.mkInfernoKB(small, p, new ArrayList<>(), EmptyTaskProgress.INSTANCE), p,
                EmptyTaskProgress.INSTANCE);
        File txt = dir.resolve("small.txt").toFile();
        assertTrue(txt.isFile());

        MerlinApp app = app();
        // The hook runs later on the event thread because of the modal file chooser; this importer
        // shows no wizard.
        EventQueue.invokeLater(() -> ImportInfernoTxt.UI_HOOK.run(app.getMainFrame()));
        answerFileChooser(txt);
        MerlinData md = app.getData();
        // The third occupant marks the end of the import.
        waitFor("the imported occupants", () -> md.agents.flatten(EgressAgent.class).size() == 3);

        onEdt(() -> {
            List<EgressRoom> rooms = new ArrayList<>(md.floors.flatten(EgressRoom.class));
            assertEquals(2, rooms.size());
            double area = 0;
            for (EgressRoom room : rooms)
                area += room.getArea().getValue(Geometry.AREA_UNIT);
            // The two rooms together cover 32 square metres.
            assertEquals(32, area, 1e-6);
            Set<String> doors = new TreeSet<>();
            for (EgressDoor door : md.floors.flatten(EgressDoor.class)) {
                assertEquals(1, door.getWidth(), 1e-6);
                // A null side means no room. An exit joins one room; an inner door joins two.
                long sides = Arrays.stream(door.getConnectedComps()).filter(r -> r != null).count();
                assertEquals(door.isExit() ? 1 : 2, sides, door.getName());
                doors.add(door.getName() + (door.isExit() ? " exit" : ""));
            }
            assertEquals(2, doors.size());
            // One door is an inner door and one is an exit.
            assertEquals(1, doors.stream().filter(d -> d.endsWith(" exit")).count());
            Set<String> locs = new TreeSet<>();
            for (EgressAgent a : md.agents.flatten(EgressAgent.class)) {
                Point3d l = a.getLocation();
                // The locations are rounded to one decimal, so small differences after the round
                // trip still match.
                locs.add(String.format("%.1f %.1f", l.x, l.y));
            }
            assertEquals(Set.of("1.0 1.0", "2.0 3.0", "5.0 2.5"), locs);
            return null;
        });
    }
}
