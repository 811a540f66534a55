package merlin.mv.tools;

import static merlin.EditorTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.text.JTextComponent;
import javax.vecmath.Point3d;

import merlin.EditorTestSupport;
import merlin.MerlinApp;
import merlin.OccJobsModel;
import merlin.builders.GeomJobs;
import merlin.builders.OccTargetBuilder;
import merlin.builders.RectBuilder;
import merlin.builders.ToolNames;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.mv.ModelView;
import merlin.mv.gui.SelectionEditorPanelTest;

import org.junit.jupiter.api.Test;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.scene3d.navtools.CursorTool;

/** Clicks in the model view and on the buttons that start its tools, as a user makes them. */
class ModelViewClicksTest {

    /** The popup menu open after the user's clicks in the shown main window, or null; it is closed after. */
    private static JPopupMenu menuAfter(MerlinApp app, EditorTestSupport.EdtCall<?> clicks) throws Exception {
        // The finally block closes any menu and hides the window even when a click fails, so no
        // open menu carries into the next test.
        try {
            return onEdt(() -> {
                app.getMainFrame().setVisible(true); // menus open over a shown window
                clicks.call();
                MenuElement[] open = MenuSelectionManager.defaultManager().getSelectedPath();
                // The first element of the selected path is the top popup. The result is null when
                // no menu is open or it is hidden.
                return open.length > 0 && open[0].getComponent().isVisible() ? (JPopupMenu) open[0] : null;
            });
        } finally {
            onEdt(() -> {
                MenuSelectionManager.defaultManager().clearSelectedPath();
                app.getMainFrame().setVisible(false);
                return null;
            });
        }
    }

    @Test
    void eachClickOfTheOccupantTargetToolInARoomMakesATarget() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        onEdt(() -> {
            ModelView mv = ToolClicks.roomInView(app);
            GeomJobs.useTool(app, ToolNames.ADD_SINGLE_OCC_LOC, OccTargetBuilder.class);
            for (Point3d p : new Point3d[] { new Point3d(2, 2, 0), new Point3d(5, 5, 0), new Point3d(8, 3, 0) })
                ToolClicks.click((CursorTool) mv.getTools().getCurrentTool(), mv, p, MouseEvent.BUTTON1);
            return null;
        });
        // One target per click, three clicks.
        assertEquals(3, md.occTargets.getDeepMembers(OccTarget.class).size());
    }

    @Test
    void aRightClickOnARoomWithTheSelectToolShowsTheContextMenu() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        JPopupMenu menu = menuAfter(app, () -> {
            ModelView mv = ToolClicks.roomInView(app);
            GeomJobs.useTool(app, ToolNames.SELECT); // the 3D view's select tool
            ToolClicks.click((CursorTool) mv.getTools().getCurrentTool(), mv, new Point3d(4, 4, 0), MouseEvent.BUTTON3);
            return null;
        });
        assertNotNull(menu);
        // The right click also selects the room under it, and that room is the only one.
        assertEquals(GeomJobs.rooms(md), new ArrayList<>(md.selection.getDeepSelected(EgressRoom.class)));
    }

    @Test
    void theArrowOfABehavioursAddActionButtonOpensItsListWithoutStartingATool() throws Exception {
        MerlinApp app = OccJobsModel.fresh();
        MerlinData md = app.getData();
        // The current tool beforehand, to show later that the arrow did not change it.
        Tool before = onEdt(() -> {
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                md.selection.set(md.behaviors.getDeepMembers(Behavior.class).iterator().next());
            }
            return app.getModelView().getTools().getCurrentTool();
        });
        JPopupMenu menu = menuAfter(app, () -> {
            DropDownButton add = OccJobsModel.find(app.getMainFrame(), DropDownButton.class);
            // Four pixels in from the right edge is on the arrow, halfway down.
            int x = add.getWidth() - 4, y = add.getHeight() / 2;
            // The press carries the button-down mask and the release has none, as in a real click.
            add.dispatchEvent(new MouseEvent(add, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
            add.dispatchEvent(new MouseEvent(add, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        assertNotNull(menu);
        assertSame(before, onEdt(() -> app.getModelView().getTools().getCurrentTool()));
    }

    @Test
    void aRectangularRoomDrawnAtATypedZInThePerspectiveViewLiesUnderTheClicks() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        JTextComponent z = onEdt(() -> {
            ToolClicks.roomInView(app);
            GeomJobs.useTool(app, ToolNames.NEW_RECT_ROOM, RectBuilder.class);
            return OccJobsModel.find(app.getModelView().getToolPropsPanel(), guiUnitDoubleField.class);
        });
        // The rooms already present, so the drawn one is found by removing them.
        List<EgressRoom> before = onEdt(() -> GeomJobs.rooms(md)); // the room on z = 0 below
        SelectionEditorPanelTest.focus(app, z);
        onEdt(() -> {
            z.selectAll();
            return null;
        });
        // The tool must take z = 3 from the field while the typed text is still uncommitted.
        SelectionEditorPanelTest.press(z, KeyEvent.VK_3, '3'); // no Enter
        AABox box = onEdt(() -> {
            ModelView mv = app.getModelView();
            // Opposite corners at z = 3.
            for (Point3d p : new Point3d[] { new Point3d(2, 2, 3), new Point3d(8, 6, 3) })
                ToolClicks.click((CursorTool) mv.getTools().getCurrentTool(), mv, p, MouseEvent.BUTTON1);
            app.getMainFrame().setVisible(false);
            List<EgressRoom> drawn = GeomJobs.rooms(md);
            drawn.removeAll(before);
            return drawn.get(0).getGeom().getBoundingBox(new AABox());
        });
        assertArrayEquals(new double[] { 2, 2, 3, 8, 6, 3 },
                new double[] { box.getMinX(), box.getMinY(), box.getMinZ(), box.getMaxX(), box.getMaxY(), box.getMaxZ() }, 0.05); // a click is on a whole pixel
    }
}
