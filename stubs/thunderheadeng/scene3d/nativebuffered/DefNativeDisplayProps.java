// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.DefNativeDisplayProps): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.util.function.Predicate;

import thunderheadeng.scene3d.geom.IMaterial;

/** Display settings: tessellation errors and which objects are drawn as wireframe. */
public class DefNativeDisplayProps implements INativeDisplayProps {
    /** Colors of a 0..1 intensity: blue (0) through green to red (1). */
    public static class IntensityColorMap {
        private IntensityColorMap() {
        }

        public static java.awt.Color color(double intensity, float alpha) {
            double i = Double.isNaN(intensity) ? 0 : Math.max(0, Math.min(1, intensity));
            java.awt.Color c = java.awt.Color.getHSBColor((float) ((1 - i) * 2 / 3), 1f, 1f);
            return new java.awt.Color(c.getRed(), c.getGreen(), c.getBlue(), Math.round(Math.max(0, Math.min(1, alpha)) * 255));
        }
    }

    private final Predicate<Object> d_isWireframe;
    private double d_curveError = 0.01;
    private double d_faceError = 0.01;
    /** Materials handed to the renderer, with how often each was updated. */
    private final java.util.Map<IMaterial, Integer> d_materials = new java.util.IdentityHashMap<>();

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

    /** Hands a material (its textures) to the renderer. */
    public synchronized void registerMat(IMaterial mat) {
        d_materials.putIfAbsent(mat, 0);
    }

    public synchronized void removeMat(IMaterial mat) {
        d_materials.remove(mat);
    }

    /** The material's attributes changed. */
    public synchronized void updateMat(IMaterial mat) {
        d_materials.merge(mat, 1, Integer::sum);
    }

    @Override
    public boolean isWireframe(Object context) {
        return d_isWireframe != null && d_isWireframe.test(context);
    }
}
