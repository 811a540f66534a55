// Small replacement of the vendor class thunderheadeng.scene3d.tools.AdvancedTool, written from its callers.
package thunderheadeng.scene3d.tools;

import java.awt.event.KeyEvent;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.IToolFunction;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.units.IUnitSrc;

/**
 * A cursor tool with application hooks: points go to the application's working plane, keys run
 * undo/redo of the tool's mouse history, and angles snap about the tool's basis.
 */
public class AdvancedTool extends CursorTool implements IAdvancedTool {
    /** What the application supplies to advanced tools. */
    public interface IAppHook {
        void init(AdvancedTool tool);

        boolean isToolUndoEvent(AdvancedTool tool, KeyEvent evt, MouseHistory mouseHistory);

        boolean isToolRedoEvent(AdvancedTool tool, KeyEvent evt, MouseHistory mouseHistory);

        /** The height of the working plane, in the native length unit. */
        double getWorkingZLocation(AdvancedTool tool);

        Unit getNativeLengthUnit();

        IUnitSrc getLengthUnitSrc();

        Unit getNativeAngleUnit();
    }

    private final IAppHook d_hooks;
    private final MouseHistory d_history = new MouseHistory();
    private Matrix4d d_snapBasis;

    public AdvancedTool(IToolController controller, IToolFunction<?> func, IAppHook hooks) {
        super(controller, func);
        d_hooks = hooks;
        if (hooks != null)
            hooks.init(this);
    }

    @Override
    public Matrix4d getAngledSnapBasis() {
        return d_snapBasis == null ? null : new Matrix4d(d_snapBasis);
    }

    /** Sets the frame angles snap in (null: no angle snapping). */
    public void setAngledSnapBasis(Matrix4d basis) {
        d_snapBasis = basis == null ? null : new Matrix4d(basis);
    }

    /** The working plane of the application (its reference plane in parallel side views). */
    @Override
    public ISnapConstraint getDefaultConstraint() {
        Camera cam = getView() == null ? null : getView().getCamera();
        if (d_hooks == null)
            return super.getDefaultConstraint();
        if (cam instanceof OrthoCamera && Math.abs(cam.getViewVector().z) < 1e-6)
            return super.getDefaultConstraint();
        double z = d_hooks.getWorkingZLocation(this);
        return new PlanarConstraint(new Plane3d(new Vector3d(0, 0, 1), new Point3d(0, 0, z)));
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (d_hooks != null && d_hooks.isToolUndoEvent(this, e, d_history)) {
            d_history.undo();
            e.consume();
            repaintSurface();
            return;
        }
        if (d_hooks != null && d_hooks.isToolRedoEvent(this, e, d_history)) {
            d_history.redo();
            e.consume();
            repaintSurface();
            return;
        }
        super.keyPressed(e);
    }
}
