package merlin.actions.floorextract;

import static merlin.EditorTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.OccJobsModel;
import merlin.actions.IgnoreImportedGeom;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.geomops.CleanupRooms;
import merlin.builders.FloorExtractor3D;
import merlin.builders.GeomJobs;
import merlin.builders.ToolNames;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.units.UnitPoint3D;

/** Rooms made from imported geometry (the Extract tool, Generate Model from BIM) and the clean-up of their vertices. */
class RoomsFromImportsTest {

    /**
     * The selection is changed only under the model's write lock.
     */
    private static void select(MerlinData md, Object... objs) {
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            md.selection.set(objs);
        }
    }

    /** A closed box of imported geometry from (x0, y0, z0) to (x1, y1, z1). */
    private static ImportedGeom box(String name, double x0, double y0, double z0, double x1, double y1, double z1) {
        // The bits of i pick the corner: bit 0 picks x, bit 1 picks y and bit 2 picks z. For
        // example, i = 5 (binary 101) gives (x1, y0, z1).
        Point3d[] p = new Point3d[8];
        for (int i = 0; i < 8; i++)
            p[i] = new Point3d((i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? z0 : z1);
        // There are twelve triangles, two per face, in this order: z0, z1, y0, y1, x0, x1.
        int[] tris = { 0, 2, 3, 0, 3, 1, 4, 5, 7, 4, 7, 6, 0, 1, 5, 0, 5, 4, 2, 6, 7, 2, 7, 3, 0, 4, 6, 0, 6, 2, 1, 3, 7, 1, 7, 5 };
        Mesh mesh = new Mesh(p, tris, (byte) 2);
        ImportedGeom ig = new ImportedGeom(name, new DisplayGeom(GeomNodeUtil.newNode(mesh), new UniformProps(new IPrimProps.Face(Color.GRAY, null, 0))));
        // Every box starts as an obstruction; a test that needs another type sets it afterwards.
        ig.setImportedType(ImportType.OBSTRUCTION);
        return ig;
    }

    /** Picks the point with the model view's Extract tool and extracts the room there; returns the area of the rooms. */
    private static double extractAt(MerlinApp app, ImportedGeom floor, double x, double y) throws Exception {
        // This runs on the event thread. The area returned is the total of all rooms in the model,
        // not only the new one.
        return onEdt(() -> {
            FloorExtractor3D tool = GeomJobs.useTool(app, ToolNames.EXTRACT_ROOM, FloorExtractor3D.class);
            tool.setPickPoint(new UnitPoint3D(x, y, 0, SI.METER), floor);
            tool.extractFloor(app.getModelView().getRenderComp());
            return GeomJobs.totalArea(app.getData());
        });
    }

    @Test
    void extractedRoomLeavesOutAColumnUnlessItIsExcludedFromRoomExtraction() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        // The top of the slab lies at z = 0, where the pick is made.
        ImportedGeom slab = box("Slab", 0, 0, -0.2, 10, 6, 0);
        ImportedGeom column = box("Column", 4, 2, 0, 6, 4, 3);
        onEdt(() -> {
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                md.sceneGeom.add(slab);
                md.sceneGeom.add(column);
            }
            return null;
        });
        // The slab is 10 x 6 = 60, less the 2 x 2 column footprint, giving 56.
        assertEquals(56.0, extractAt(app, slab, 1, 1), 1e-6);
        onEdt(() -> {
            // Undo takes the first room away, so the second extraction is measured on its own.
            Undo.undo(md);
            select(md, column);
            IgnoreImportedGeom.UI_HOOK.run(app.getModelView().getRenderComp());
            return null;
        });
        assertEquals(ImportType.IGNORED, column.getImportedType());
        // Once the column is ignored, the room covers the whole slab: 10 x 6 = 60.
        assertEquals(60.0, extractAt(app, slab, 1, 1), 1e-6);
    }

    @Test
    void generateModelFromBimMakesARoomOfAnImportedFloorSlab() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        onEdt(() -> {
            ImportedGeom slab = box("Lobby", 0, 0, -0.2, 10, 6, 0); // a solid slab, as a BIM floor is
            // Typing the slab as a floor is what the generator looks for.
            slab.setImportedType(ImportType.FLOOR);
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                md.sceneGeom.add(slab);
            }
            return null;
        });
        assertTrue(GenerateModelFromBIM.UI_HOOK_GLOBAL.isEnabled(), "enabled once there is imported geometry");
        List<String> dialogs = OccJobsModel.runAnswering(
                () -> UIHook.run(app.getMainFrame(), "test", GenerateModelFromBIM.UI_HOOK_GLOBAL.getMerOp(), 0));
        // Only the options dialog comes up; success shows no further message.
        assertEquals(1, dialogs.size(), "the options dialog only: " + dialogs);
        List<EgressRoom> rooms = GeomJobs.rooms(md);
        assertEquals(1, rooms.size());
        // The room takes the slab's name, and its area is the 10 x 6 slab top.
        assertEquals("Lobby", rooms.get(0).getName());
        assertEquals(60.0, rooms.get(0).getRoomArea(), 1e-6);
        onEdt(() -> {
            Undo.undo(md);
            return null;
        });
        assertTrue(GeomJobs.rooms(md).isEmpty(), "undo removes the generated room");
    }

    @Test
    void removeExtraVerticesJoinsTheWallPiecesInLineAndUndoRestoresThem() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        // two 4 x 4 faces side by side: the room keeps the two vertices of their shared edge on its walls
        EgressRoom room = onEdt(() -> {
            // The arguments read as x, y, width, height: the faces span 0..4 and 4..8.
            EgressRoom r = GeomJobs.roomOfRects(md, 0, 0, 4, 4, 4, 0, 4, 4);
            select(md, r);
            return r;
        });
        // There are 6 vertices: 4 corners plus the two ends of the shared edge.
        assertEquals(6, room.getModel().getVerts().size());
        String[] message = new String[1];
        List<String> dialogs = OccJobsModel.runAnswering(
                () -> UIHook.run(app.getMainFrame(), "test", CleanupRooms.UI_HOOK.getMerOp(), 0),
                (JDialog d) -> {
                    // This reads the message of the result dialog and closes it with OK.
                    message[0] = String.valueOf(OccJobsModel.find(d, JOptionPane.class).getMessage());
                    OccJobsModel.ok(d);
                });
        assertEquals(List.of("Removed Vertices"), dialogs);
        assertEquals("Vertices removed: 2", message[0]);
        // The two vertices on the straight walls are gone, leaving the 4 corners.
        assertEquals(4, room.getModel().getVerts().size());
        // The area is unchanged at 16 + 16 = 32.
        assertEquals(32.0, GeomJobs.totalArea(md), 1e-6);
        onEdt(() -> {
            Undo.undo(md);
            return null;
        });
        assertEquals(6, room.getModel().getVerts().size());
    }
}
