// Small replacement of the vendor class thunderheadeng.scene3d.nativebuffered.OrthoCamera, written from its callers: the camera math is done in Java.
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A camera with a parallel projection: it shows worldHeight world units from bottom to top. */
public class OrthoCamera extends Camera {
    /** The height of the view, in world units. */
    public static class FrustumRecord implements CameraRecord.IFrustumRecord {
        private static final long serialVersionUID = 1L;
        public final double worldHeight;

        public FrustumRecord(double worldHeight) {
            this.worldHeight = worldHeight;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof FrustumRecord && ((FrustumRecord) o).worldHeight == worldHeight;
        }

        @Override
        public int hashCode() {
            return Double.hashCode(worldHeight);
        }
    }

    private double d_worldHeight;

    public OrthoCamera(Point3d loc, Point3d ref, Vector3d up, double near, double far, double worldHeight) {
        super(loc, ref, up, near, far);
        d_worldHeight = worldHeight;
    }

    @Override
    protected Matrix4d getProjection(double aspect) {
        double h = d_worldHeight / 2, w = h * aspect;
        double n = d_near, f = Double.isInfinite(d_far) ? 1e9 : d_far;
        return new Matrix4d(1 / w, 0, 0, 0, 0, 1 / h, 0, 0, 0, 0, -2 / (f - n), -(f + n) / (f - n), 0, 0, 0, 1);
    }

    @Override
    public CameraRecord.IFrustumRecord captureFrustum() {
        return new FrustumRecord(d_worldHeight);
    }

    @Override
    public void applyFrustum(CameraRecord.IFrustumRecord frustum) {
        if (frustum instanceof FrustumRecord)
            d_worldHeight = ((FrustumRecord) frustum).worldHeight;
    }

    @Override
    protected void fit(Point3d center, double radius, double halfWidth, double halfHeight, double depth) {
        d_worldHeight = 2 * Math.max(halfHeight, halfWidth / aspect()) * 1.05;
        Point3d loc = new Point3d();
        loc.scaleAdd(-(depth + radius), getViewVector(), center);
        set(loc, center, getUp());
    }

    @Override
    protected void scaleView(double factor) {
        d_worldHeight /= factor;
    }

    @Override
    public Camera createCopyCam() {
        return copyTo(new OrthoCamera(d_loc, d_ref, d_up, d_near, d_far, d_worldHeight));
    }
}
