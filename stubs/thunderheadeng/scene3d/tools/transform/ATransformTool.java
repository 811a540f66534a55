// Helper of the small replacement of the vendor package thunderheadeng.scene3d.tools.transform: the click sequence shared by the transform tools.
package thunderheadeng.scene3d.tools.transform;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.scene3d.nativebuffered.GenericActor;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.NavtoolUtil;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.tools.AdvancedTool;
import thunderheadeng.util.Pair;

/**
 * A transform tool placed by clicks (or a drag): each click fixes one point; between clicks the
 * cursor's point updates the preview; the last point commits the transform.
 */
abstract class ATransformTool extends AdvancedTool {
    protected final ITransformMgr d_xform;
    protected final ModelScene d_toolScene;
    protected final INativeDisplayProps d_dispProps;
    protected final List<Point3d> d_points = new ArrayList<>();
    private final GenericActor d_guides = new GenericActor();

    ATransformTool(IToolController controller, ITransformMgr xform, ModelScene toolScene,
            INativeDisplayProps dispProps, IAppHook hooks) {
        super(controller, NavtoolUtil.newPannableDrawTool(new Func()), hooks);
        d_xform = xform;
        d_toolScene = toolScene;
        d_dispProps = dispProps;
        d_guides.setColor(Color.YELLOW);
    }

    /** Points needed: after this many clicks the transform is committed. */
    protected abstract int pointCount();

    /** Shows the transform given by the fixed points and the cursor's point. */
    protected abstract void update(List<Point3d> points, Point3d cursor);

    @Override
    public void activate() {
        d_points.clear();
        if (d_toolScene != null)
            d_toolScene.addRenderableObjects(d_guides);
        super.activate();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        if (d_toolScene != null)
            d_toolScene.removeRenderableObjects(d_guides);
        d_points.clear();
    }

    @Override
    public boolean cancel() {
        boolean had = !d_points.isEmpty();
        d_points.clear();
        setAngledSnapBasis(null);
        d_guides.resetData();
        d_xform.cancel();
        super.cancel();
        return had;
    }

    void moved(Point3d p) {
        if (p == null || d_points.isEmpty())
            return;
        d_guides.resetData();
        Point3d prev = d_points.get(0);
        for (Point3d q : d_points.subList(1, d_points.size())) {
            d_guides.addLine(prev, q);
            prev = q;
        }
        d_guides.addLine(prev, p);
        d_guides.finalizeData();
        update(new ArrayList<>(d_points), p);
        repaintSurface();
    }

    void clicked(Point3d p) {
        if (p == null)
            return;
        d_points.add(new Point3d(p));
        // later points snap to the angle guides through the last point
        javax.vecmath.Matrix4d basis = new javax.vecmath.Matrix4d();
        basis.setIdentity();
        basis.setTranslation(new javax.vecmath.Vector3d(p));
        setAngledSnapBasis(basis);
        if (d_points.size() >= pointCount()) {
            update(new ArrayList<>(d_points.subList(0, d_points.size() - 1)), p);
            d_points.clear();
            setAngledSnapBasis(null);
            d_guides.resetData();
            if (d_xform.isTransformValid())
                d_xform.commit(() -> {
                });
            else
                d_xform.cancel();
        }
        repaintSurface();
    }

    private static class Func extends AToolFunction<ATransformTool> {
        @Override
        public Cursor getCursor(ATransformTool tool) {
            return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        }

        @Override
        public Pair<SnapMode, IIsectFilter> getSnapInfo(ATransformTool tool) {
            return new Pair<>(SnapMode.ANY, null);
        }

        @Override
        public void mouseMoved(ATransformTool tool, MouseEvent e) {
            tool.moved(tool.getP1().getFinalSnapLocation());
        }

        @Override
        public void mouseDragged(ATransformTool tool, MouseEvent e) {
            if (tool.isDragging(MouseEvent.BUTTON1))
                tool.moved(tool.getP1().getFinalSnapLocation());
        }

        @Override
        public void mousePressed(ATransformTool tool, MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1)
                tool.clicked(tool.getP1().getFinalSnapLocation());
        }

        @Override
        public void mouseReleased(ATransformTool tool, MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1 && tool.dragAboveTolerance(0) && !tool.d_points.isEmpty())
                tool.clicked(tool.getP1().getFinalSnapLocation());
            else if (e.getButton() == MouseEvent.BUTTON3)
                tool.cancel();
        }
    }
}
