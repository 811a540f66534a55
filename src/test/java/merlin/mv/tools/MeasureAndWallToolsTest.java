package merlin.mv.tools;

import static merlin.EditorTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.builders.GeomJobs;
import merlin.builders.RectBuilder;
import merlin.builders.ToolNames;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.mv.ModelView;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitDouble;

/** The measure tool, measurement regions and the thin wall tool. */
class MeasureAndWallToolsTest {

    /**
     * Finds the tool by its action's name and makes it the current one. An unknown name throws.
     */
    private static Tool tool(MerlinApp app, String name) {
        ModelView mv = app.getModelView();
        for (Tool t : mv.getTools().getTools())
            if (name.equals(mv.getTools().getProps(t).action.getValue(javax.swing.Action.NAME))) {
                mv.getTools().setCurrentTool(t);
                return t;
            }
        throw new IllegalArgumentException(name);
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses.
     */
    private static void set(Object o, String field, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, value);
    }

    private static Object get(Object o, String field) throws Exception {
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * A single left-button-style event at pixel (10, 10) with click count 1 and no popup trigger.
     */
    private static MouseEvent mouse(MerlinApp app, int id, int button) {
        return new MouseEvent(app.getModelView().getRenderComp(), id, 0, 0, 10, 10, 1, false, button);
    }


    @Test
    void theMeasureToolReportsTheLengthOfTheClickedPathOnARightClick() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        AtomicReference<UnitDouble> length = new AtomicReference<>();
        onEdt(() -> {
            ModelView mv = ToolClicks.roomInView(app);
            MeasureTool t = (MeasureTool) tool(app, ToolNames.MEASURE);
            // The editor's listener is put back in finally, even when a click throws.
            Object editorListener = get(t, "d_measureListener");
            t.setListener(length::set);
            try {
                // left clicks on the room at three points, then a right click ends the path
                for (Point3d p : new Point3d[] { new Point3d(1, 1, 0), new Point3d(4, 1, 0), new Point3d(4, 5, 0) })
                    ToolClicks.click(t, mv, p, MouseEvent.BUTTON1);
                // A right click on the last point ends the path without adding a leg.
                ToolClicks.click(t, mv, new Point3d(4, 5, 0), MouseEvent.BUTTON3);
                return null;
            } finally {
                t.setListener((MeasureTool.IMeasureListener) editorListener);
            }
        });
        // The legs are (1, 1) to (4, 1), which is 3, and (4, 1) to (4, 5), which is 4, for a total
        // of 7 m. The tolerance allows for clicks landing on whole pixels.
        assertEquals(7.0, length.get().getValue(SI.METER), 0.05);
    }

    @Test
    void aMeasurementRegionDrawnWithItsToolBoundsTheRectangle() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        onEdt(() -> {
            RectBuilder b = GeomJobs.useTool(app, ToolNames.DRAW_MEASURE_REGION, RectBuilder.class);
            // The two opposite corners become the region's bounding box.
            b.setPoint1(new Point2d(1, 2));
            b.setPoint2(new Point2d(4, 6));
            b.finish(app.getModelView().getRenderComp());
            return null;
        });
        List<MeasurementRegionObj> regions = new ArrayList<>(md.regions.getMembers(MeasurementRegionObj.class));
        assertEquals(1, regions.size());
        AABox box = regions.get(0).getGeom().getBoundingBox(new AABox());
        assertEquals(1, box.getMinX(), 1e-9);
        assertEquals(2, box.getMinY(), 1e-9);
        assertEquals(4, box.getMaxX(), 1e-9);
        assertEquals(6, box.getMaxY(), 1e-9);
        onEdt(() -> {
            Undo.undo(md);
            return null;
        });
        // Undo removes the region it added.
        assertEquals(0, md.regions.getMembers(MeasurementRegionObj.class).size());
    }

    @Test
    void aThinWallAcrossARoomSplitsItInTwoOfTheSameArea() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        onEdt(() -> {
            GeomJobs.rectRoom(app, 0, 0, 10, 4);
            Object room = GeomJobs.rooms(md).get(0);
            ThinWallTool t = (ThinWallTool) tool(app, ToolNames.ADD_THIN_WALL);
            // the picks of its two clicks, snapped onto the room's long edges (the stand-in picker
            // does not snap onto edges), then the commit its second click runs
            set(t, "d_p0Isects", List.of(new IsectInfo(GeomType.FACE, room, new Point3d(4, 0, 0))));
            set(t, "d_p1Isects", List.of(new IsectInfo(GeomType.FACE, room, new Point3d(4, 4, 0))));
            // The method is private, so it is called by reflection. Renaming it makes this throw
            // NoSuchMethodException.
            Method commit = ThinWallTool.class.getDeclaredMethod("commitPickPoints", MouseEvent.class);
            commit.setAccessible(true);
            commit.invoke(t, mouse(app, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1));
            return null;
        });
        // A wall at x = 4 splits the 10 x 4 room into 4 x 4 and 6 x 4 rooms, 16 + 24 = 40.
        assertEquals(2, GeomJobs.rooms(md).size());
        assertEquals(40.0, GeomJobs.totalArea(md), 1e-6);
    }
}
