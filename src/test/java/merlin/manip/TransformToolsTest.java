package merlin.manip;

import static merlin.EditorTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.actions.copypaste.Copy;
import merlin.actions.copypaste.Paste;
import merlin.builders.AgentDropper;
import merlin.builders.GeomJobs;
import merlin.builders.ToolNames;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;
import merlin.gui.MerlinUDF;
import merlin.mv.gui.LocationPanel;
import merlin.mv.gui.RotatePanel;
import merlin.mv.gui.SelectionEditorPanelTest;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/** Move, copy, rotate and mirror with the transform tools and their panels, and copy/paste of rooms. */
class TransformToolsTest {

    /** A 4 x 2 room at the origin, selected. */
    private static EgressRoom selectedRoom(MerlinApp app, MerlinData md) {
        // Spans (0, 0) to (4, 2), so the area is 8.
        GeomJobs.rectRoom(app, 0, 0, 4, 2);
        EgressRoom room = GeomJobs.rooms(md).get(0);
        // Changing the selection needs the write lock.
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            md.selection.set(room);
        }
        return room;
    }

    /**
     * Checks only the x and y extents, to within 1e-6.
     */
    private static void assertBox(double x0, double y0, double x1, double y1, AABox b) {
        assertEquals(x0, b.getMinX(), 1e-6);
        assertEquals(y0, b.getMinY(), 1e-6);
        assertEquals(x1, b.getMaxX(), 1e-6);
        assertEquals(y1, b.getMaxY(), 1e-6);
    }

    @Test
    void moveShiftsTheSelectedRoomAndUndoPutsItBack() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        onEdt(() -> {
            selectedRoom(app, md);
            TranslateManip m = GeomJobs.useTool(app, ToolNames.MOVE, TranslateManip.class);
            // Moving by (10, 5) takes the bounds from (0, 0)-(4, 2) to (10, 5)-(14, 7).
            m.setMoveVec(new UnitPoint3D(10, 5, 0, SI.METER));
            m.transform(app.getModelView().getRenderComp(), () -> {
            });
            return null;
        });
        List<EgressRoom> rooms = GeomJobs.rooms(md);
        assertEquals(1, rooms.size());
        assertBox(10, 5, 14, 7, rooms.get(0).getBounds());
        onEdt(() -> {
            Undo.undo(md);
            return null;
        });
        assertBox(0, 0, 4, 2, GeomJobs.rooms(md).get(0).getBounds());
    }

    @Test
    void moveShiftsTheSelectedOccupant() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        EgressAgent agent = onEdt(() -> {
            GeomJobs.rectRoom(app, 0, 0, 10, 4);
            AgentDropper dropper = GeomJobs.useTool(app, ToolNames.DRAW_OCCUPANT, AgentDropper.class);
            dropper.setLocation(new UnitPoint3D(1, 2, 0, SI.METER));
            dropper.createAndAddAgent(app.getMainFrame());
            // The only agent in the model is the one just dropped.
            EgressAgent a = md.agents.getDeepMembers(EgressAgent.class).iterator().next();
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                md.selection.set(a);
            }
            TranslateManip m = GeomJobs.useTool(app, ToolNames.MOVE, TranslateManip.class);
            m.setMoveVec(new UnitPoint3D(6, 0, 0, SI.METER));
            m.transform(app.getModelView().getRenderComp(), () -> {
            });
            return a;
        });
        // Dropped at x = 1 and moved 6 along x gives 7. The move has no y part, so y stays 2.
        assertEquals(7, agent.getLocation().x, 1e-6);
        assertEquals(2, agent.getLocation().y, 1e-6);
    }

    @Test
    void copyModeMakesMovedCopiesAndKeepsTheOriginal() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        onEdt(() -> {
            selectedRoom(app, md);
            TranslateManip m = GeomJobs.useTool(app, ToolNames.MOVE, TranslateManip.class);
            // Two copies at +5 and +10 plus the original make 3 rooms with a total area of 3 × 8 =
            // 24. The farthest max x is 4 + 10 = 14.
            m.setCopyMode(true);
            m.setNumCopies(2);
            m.setMoveVec(new UnitPoint3D(5, 0, 0, SI.METER));
            m.transform(app.getModelView().getRenderComp(), () -> {
            });
            return null;
        });
        assertEquals(3, GeomJobs.rooms(md).size());
        assertEquals(24.0, GeomJobs.totalArea(md), 1e-6);
        // Starting from 0 is enough because every room here has a positive max x.
        double maxX = 0;
        for (EgressRoom r : GeomJobs.rooms(md))
            maxX = Math.max(maxX, r.getBounds().getMaxX());
        assertEquals(14.0, maxX, 1e-6);
    }

    @Test
    void rotateTurnsTheRoomAboutItsBase() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        onEdt(() -> {
            selectedRoom(app, md);
            RotateManip m = GeomJobs.useTool(app, ToolNames.ROTATE, RotateManip.class);
            // A 90 degree turn about z through the origin maps (x, y) to (-y, x). So (4, 2) goes
            // to (-2, 4), giving bounds (-2, 0)-(0, 4).
            m.setRotateAxis(new Vector3d(0, 0, 1));
            m.setBase(new UnitPoint3D(0, 0, 0, SI.METER));
            m.setAngle(new UnitDouble(90, NonSI.DEGREE_ANGLE));
            m.transform(app.getModelView().getRenderComp(), () -> {
            });
            return null;
        });
        assertBox(-2, 0, 0, 4, GeomJobs.rooms(md).get(0).getBounds());
    }

    /**
     * Walks depth first and collects every component of the given type. found is filled and also
     * returned.
     */
    private static <T extends Component> List<T> all(Container c, Class<T> type, List<T> found) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k))
                found.add(type.cast(k));
            if (k instanceof Container)
                all((Container) k, type, found);
        }
        return found;
    }

    @Test
    void rotateTakesTheAngleTypedInItsPanel() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        RotatePanel panel = onEdt(() -> {
            selectedRoom(app, md);
            GeomJobs.useTool(app, ToolNames.ROTATE, RotateManip.class);
            return all(app.getModelView().getToolPropsPanel(), RotatePanel.class, new ArrayList<>()).get(0);
        });
        // the angle is the panel's last unit field; the room turns about its center (2, 1)
        List<MerlinUDF> fields = onEdt(() -> all(panel, MerlinUDF.class, new ArrayList<>()));
        MerlinUDF angle = fields.get(fields.size() - 1);
        SelectionEditorPanelTest.focus(app, angle);
        onEdt(() -> {
            angle.selectAll();
            return null;
        });
        // The typed "90" replaces the selected text.
        SelectionEditorPanelTest.press(angle, KeyEvent.VK_9, '9');
        SelectionEditorPanelTest.press(angle, KeyEvent.VK_0, '0');
        onEdt(() -> {
            // Matches buttons by their label, so every button labelled Rotate is clicked.
            for (JButton b : all(panel, JButton.class, new ArrayList<>()))
                if ("Rotate".equals(b.getText()))
                    b.doClick();
            return null;
        });
        // Half extents of 2 by 1 about the center (2, 1) swap to 1 by 2, giving (1, -1)-(3, 3).
        assertBox(1, -1, 3, 3, GeomJobs.rooms(md).get(0).getBounds());
    }

    @Test
    void mirrorReflectsTheRoomInThePlane() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        onEdt(() -> {
            selectedRoom(app, md);
            MirrorManip m = GeomJobs.useTool(app, ToolNames.MIRROR, MirrorManip.class);
            // This is the plane x = 10. Reflecting maps x to 20 - x, so 0..4 becomes 16..20, and
            // the area stays 8.
            m.setPlane(new Plane3d(1, 0, 0, -10));
            m.transform(app.getModelView().getRenderComp(), () -> {
            });
            return null;
        });
        EgressRoom room = GeomJobs.rooms(md).get(0);
        assertBox(16, 0, 20, 2, room.getBounds());
        assertEquals(8.0, room.getRoomArea(), 1e-6);
    }

    @Test
    void copyThenPasteAddsASecondRoom() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        onEdt(() -> {
            selectedRoom(app, md);
            Copy.UI_HOOK.run(app.getModelView().getRenderComp());
            // the paste overlaps the room: yes to an offset, then 10 m along x in the offset dialog
            GeomJobs.answerNextDialog(JOptionPane.YES_OPTION);
            // The offset dialog appears only while Paste runs, so a timer started beforehand looks
            // for it every 200 ms and fills it in.
            Timer timer = new Timer(200, null);
            timer.addActionListener(e -> {
                for (Window w : Window.getWindows()) {
                    if (w.isVisible() && w instanceof guiDialog && ((guiDialog) w).getDialogPane().getComponentCount() > 0
                            && ((guiDialog) w).getDialogPane().getComponent(0) instanceof LocationPanel) {
                        // The timer is stopped before OK is pressed, so a later tick cannot answer
                        // again.
                        timer.stop();
                        ((LocationPanel<?>) ((guiDialog) w).getDialogPane().getComponent(0)).setValue(new UnitPoint3D(10, 0, 0, SI.METER));
                        ((guiDialog) w).getButton(guiDialog.OK).doClick();
                    }
                }
            });
            timer.start();
            Paste.UI_HOOK.run(app.getModelView().getRenderComp());
            return null;
        });
        // The original spans x 0 to 4 and the paste, offset by 10, spans 10 to 14. That gives an
        // area of 2 × 8 = 16 and a max x of 14.
        assertEquals(2, GeomJobs.rooms(md).size());
        assertEquals(16.0, GeomJobs.totalArea(md), 1e-6);
        double maxX = 0;
        for (EgressRoom r : GeomJobs.rooms(md))
            maxX = Math.max(maxX, r.getBounds().getMaxX());
        assertEquals(14.0, maxX, 1e-6);
    }
}
