package merlin.mv.tools;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.builders.GeomJobs;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.navtools.CursorTool;

/** Test support for the model view's tools: a room in view and mouse clicks on world points. */
final class ToolClicks {

    private ToolClicks() {
    }

    /** A 10 m square room at the origin, framed by the model view's camera; call on the event thread. */
    static ModelView roomInView(MerlinApp app) {
        ModelView mv = app.getModelView();
        GeomJobs.rectRoom(app, 0, 0, 10, 10);
        // Only a component that was never given a size gets 800 x 600, so a component that has
        // already been laid out keeps its size.
        if (mv.getRenderComp().getWidth() == 0)
            mv.getRenderComp().setSize(800, 600); // the tests do not show the main window
        // The camera is reset after the room exists and the component has a size, so the view
        // frames the new room at that size.
        mv.resetCurrentCamera();
        return mv;
    }

    /** A click of the button at the world point, as the tool hears it: a move there, a press and a release. */
    static void click(CursorTool t, ModelView mv, Point3d world, int button) {
        Point2d p = mv.getMainView().worldToComponent(world);
        // Rounded once, so the move, press and release all land on the same pixel.
        int x = (int) Math.round(p.x), y = (int) Math.round(p.y);
        // The move carries no button and a click count of 0. The press sets the button's mask, and
        // the release clears it.
        t.mouseMoved(new MouseEvent(mv.getRenderComp(), MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false, MouseEvent.NOBUTTON));
        // a right press is the popup trigger, as on X11
        t.mousePressed(new MouseEvent(mv.getRenderComp(), MouseEvent.MOUSE_PRESSED, 0, InputEvent.getMaskForButton(button),
                x, y, 1, button == MouseEvent.BUTTON3, button));
        t.mouseReleased(new MouseEvent(mv.getRenderComp(), MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, button));
    }
}
