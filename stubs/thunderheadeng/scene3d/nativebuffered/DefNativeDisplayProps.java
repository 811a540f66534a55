// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.DefNativeDisplayProps): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.util.function.Predicate;

/** Display settings: tessellation errors and which objects are drawn as wireframe. */
public class DefNativeDisplayProps implements INativeDisplayProps {
    private final Predicate<Object> d_isWireframe;
    private double d_curveError = 0.01;
    private double d_faceError = 0.01;

    public DefNativeDisplayProps(Predicate<Object> isWireframe) {
        d_isWireframe = isWireframe;
    }

    @Override
    public double getCurveError() {
        return d_curveError;
    }

    public void setCurveError(double err) {
        d_curveError = err;
    }

    @Override
    public double getFaceError() {
        return d_faceError;
    }

    public void setFaceError(double err) {
        d_faceError = err;
    }

    @Override
    public boolean isWireframe(Object context) {
        return d_isWireframe != null && d_isWireframe.test(context);
    }
}
