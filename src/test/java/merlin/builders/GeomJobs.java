package merlin.builders;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.EditorTestSupport;
import merlin.MerlinApp;
import merlin.actions.New;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.mv.ModelView;
import merlin.util.MerlinProps;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.gui.CrashCatcher;
import thunderheadeng.gui.tool.Tool;

/** Test support for the geometry jobs: a fresh model in the running editor, its tools and rooms. */
public final class GeomJobs {

    private GeomJobs() {
    }

    /** The editor with a new, empty model (the New action's work), crash reports without a dialog. */
    public static MerlinApp freshApp() throws Exception {
        MerlinApp app = EditorTestSupport.app();
        EditorTestSupport.onEdt(() -> {
            // The crash prompt is turned off before the new model is made, so a crash there is
            // reported without a dialog that would wait for a click and stall the test.
            app.getPrefs().set(CrashCatcher.PROP_INFO_NAG, false);
            return New.newModel(app, app.getData());
        });
        return app;
    }

    /** Makes the tool of that name current, as its toolbar button does, and hands it back. */
    public static Tool useTool(MerlinApp app, String name) {
        ModelView mv = app.getModelView();
        for (Tool t : mv.getTools().getTools()) {
            // Tools are matched by their action's NAME, the label shown on the toolbar button. The
            // names must be exactly equal, and the first match wins.
            if (name.equals(mv.getTools().getProps(t).action.getValue(Action.NAME))) {
                mv.getTools().setCurrentTool(t);
                return t;
            }
        }
        // An unknown name fails here and does not leave the previous tool current.
        throw new IllegalArgumentException("no tool " + name);
    }

    /** Makes the tool of that name current, as its toolbar button does, and hands back its builder. */
    public static <T extends MerlinProps> T useTool(MerlinApp app, String name, Class<T> type) {
        // Throws NoSuchElementException when the tool's props are not of the given type.
        return app.getModelView().findToolProps(useTool(app, name), type).orElseThrow();
    }

    /** A rectangle room drawn with the rectangle tool from (x1, y1) to (x2, y2). */
    public static void rectRoom(MerlinApp app, double x1, double y1, double x2, double y2) {
        RectBuilder b = useTool(app, ToolNames.NEW_RECT_ROOM, RectBuilder.class);
        b.setPoint1(new Point2d(x1, y1));
        b.setPoint2(new Point2d(x2, y2));
        b.finish(app.getModelView().getRenderComp());
    }

    /** A polygon room drawn with the polygon tool through the points (x0, y0, x1, y1, ...). */
    public static void polyRoom(MerlinApp app, double... xy) {
        PolyBuilder b = useTool(app, ToolNames.NEW_POLY_ROOM, PolyBuilder.class);
        // The array must have an even length. An odd count throws ArrayIndexOutOfBoundsException
        // at the last x.
        for (int i = 0; i < xy.length; i += 2)
            b.addPoint(new Point2d(xy[i], xy[i + 1]));
        b.closePoly(app.getModelView().getRenderComp());
    }

    /** Answers the next option dialog with the option (JOptionPane.YES_OPTION, NO_OPTION...). */
    public static void answerNextDialog(int option) {
        // Swing timers fire on the event thread, so this can reach a modal dialog that is blocking
        // the caller. Call it before the step that opens the dialog. It polls every 100 ms until
        // an option pane is visible.
        javax.swing.Timer timer = new javax.swing.Timer(100, null);
        timer.addActionListener(e -> {
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w.isVisible() && w instanceof javax.swing.JDialog) {
                    for (java.awt.Component c : ((javax.swing.JDialog) w).getContentPane().getComponents()) {
                        if (c instanceof javax.swing.JOptionPane) {
                            // The timer is stopped before the answer is given, so only one dialog
                            // is answered.
                            timer.stop();
                            ((javax.swing.JOptionPane) c).setValue(option);
                            return;
                        }
                    }
                }
            }
        });
        timer.start();
    }

    /**
     * A room of the rectangles (x, y, w, h, ...) on z = 0, each a face of its model, added to the
     * working group of the active floor as an imported room would be.
     */
    public static EgressRoom roomOfRects(MerlinData md, double... xywh) {
        Model model = new Model();
        for (int i = 0; i < xywh.length; i += 4) {
            double x = xywh[i], y = xywh[i + 1], w = xywh[i + 2], h = xywh[i + 3];
            List<IParametric3D> segs = new ArrayList<>();
            // For w, h > 0 the corners run counterclockwise seen from +z, the normal of the plane
            // below.
            Point3d[] c = { new Point3d(x, y, 0), new Point3d(x + w, y, 0), new Point3d(x + w, y + h, 0), new Point3d(x, y + h, 0) };
            for (int k = 0; k < 4; k++)
                segs.add(new LineSeg3D(c[k], c[(k + 1) % 4]));
            merlin.geom.GeomUtil.addFaceToModel(model, 0, new Plane3d(0, 0, 1, 0), segs);
        }
        for (Edge edge : model.getEdges())
            edge.groups = new int[] { 1 };
        // The current name is taken first and then the generator is advanced, so the next room
        // gets a different name.
        EgressRoom room = new EgressRoom(md.roomNameGen.getCurrentName(), model);
        md.roomNameGen.nextName();
        // The room is added under the write lock. Try-with-resources releases the lock even when
        // add throws.
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            md.activeFloor().getWorkingGeomGroup().add(room);
        }
        return room;
    }

    public static List<EgressRoom> rooms(MerlinData md) {
        // A copy, so callers can keep it while the model changes.
        return new ArrayList<>(md.floors.getDeepMembers(EgressRoom.class));
    }

    public static double totalArea(MerlinData md) {
        // 0 with no rooms. Overlapping rooms would count their overlap twice.
        double a = 0;
        for (EgressRoom r : rooms(md))
            a += r.getRoomArea();
        return a;
    }
}
