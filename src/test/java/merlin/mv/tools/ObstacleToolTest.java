package merlin.mv.tools;

import static merlin.EditorTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.builders.GeomJobs;
import merlin.builders.ToolNames;
import merlin.data.MerlinData;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.mv.ModelView;

import org.junit.jupiter.api.Test;

import thunderheadeng.geometry.AABox;

/** An obstacle dragged out with the obstacle tool over a room. */
class ObstacleToolTest {

    /**
     * Converts a world point to component pixels, rounded to the nearest pixel, so the tool gets
     * the same kind of event a real mouse would send.
     */
    private static MouseEvent mouse(ModelView mv, int id, Point3d world, int button, int mods) {
        Point2d p = mv.getMainView().worldToComponent(world);
        return new MouseEvent(mv.getRenderComp(), id, 0, mods, (int) Math.round(p.x), (int) Math.round(p.y), 1, false, button);
    }

    @Test
    void aDragOverARoomMakesABlockObstacle() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        onEdt(() -> {
            ModelView mv = ToolClicks.roomInView(app);
            NewBlockageTool tool = (NewBlockageTool) GeomJobs.useTool(app, ToolNames.ADD_BLOCKAGE);
            // The drag runs from a (2, 3) to b (5, 7), so the box should span x 2..5 and y 3..7.
            Point3d a = new Point3d(2, 3, 0), b = new Point3d(5, 7, 0);
            // The events follow the order AWT sends them for a drag: a move, a press, drags with
            // button 1 held, then the release.
            tool.mouseMoved(mouse(mv, MouseEvent.MOUSE_MOVED, a, MouseEvent.NOBUTTON, 0));
            tool.mousePressed(mouse(mv, MouseEvent.MOUSE_PRESSED, a, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK));
            // The drag through (3, 5) must not set a corner; only the press point and the last
            // point bound the box.
            tool.mouseDragged(mouse(mv, MouseEvent.MOUSE_DRAGGED, new Point3d(3, 5, 0), MouseEvent.NOBUTTON, InputEvent.BUTTON1_DOWN_MASK));
            tool.mouseDragged(mouse(mv, MouseEvent.MOUSE_DRAGGED, b, MouseEvent.NOBUTTON, InputEvent.BUTTON1_DOWN_MASK));
            tool.mouseReleased(mouse(mv, MouseEvent.MOUSE_RELEASED, b, MouseEvent.BUTTON1, 0));
            return null;
        });
        // Copied into a list so the single blockage can be read by index.
        List<EgressBlockage> blocks = new ArrayList<>(md.blockages.getDeepMembers(EgressBlockage.class));
        assertEquals(1, blocks.size());
        AABox box = blocks.get(0).getBounds();
        // Rounding each corner to a whole pixel can shift it by up to half a pixel in world units,
        // hence the 0.05 tolerance.
        assertEquals(2, box.getMinX(), 0.05);
        assertEquals(3, box.getMinY(), 0.05);
        assertEquals(5, box.getMaxX(), 0.05);
        assertEquals(7, box.getMaxY(), 0.05);
    }
}
