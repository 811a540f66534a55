// Small replacement of the vendor class thunderheadeng.scene3d.nativebuffered.PerspectiveCamera, written from its callers: the camera math is done in Java.
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A camera with a perspective lens (vertical field of view). */
public class PerspectiveCamera extends Camera {
    /** The field of view, in radians. */
    public static class FrustumRecord implements CameraRecord.IFrustumRecord {
        private static final long serialVersionUID = 1L;
        public final double fov;

        public FrustumRecord(double fov) {
            this.fov = fov;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof FrustumRecord && ((FrustumRecord) o).fov == fov;
        }

        @Override
        public int hashCode() {
            return Double.hashCode(fov);
        }
    }

    private double d_fov;

    /** fovDegrees: the vertical field of view in degrees. */
    public PerspectiveCamera(Point3d loc, Point3d ref, Vector3d up, double near, double far, double fovDegrees) {
        super(loc, ref, up, near, far);
        d_fov = Math.toRadians(fovDegrees);
    }

    @Override
    protected Matrix4d getProjection(double aspect) {
        double f = 1 / Math.tan(d_fov / 2);
        double n = d_near > 0 ? d_near : 1e-3;
        double a, b;
        if (Double.isInfinite(d_far)) {
            a = -1;
            b = -2 * n;
        } else {
            a = (d_far + n) / (n - d_far);
            b = 2 * d_far * n / (n - d_far);
        }
        return new Matrix4d(f / aspect, 0, 0, 0, 0, f, 0, 0, 0, 0, a, b, 0, 0, -1, 0);
    }

    @Override
    public CameraRecord.IFrustumRecord captureFrustum() {
        return new FrustumRecord(d_fov);
    }

    @Override
    public void applyFrustum(CameraRecord.IFrustumRecord frustum) {
        if (frustum instanceof FrustumRecord)
            d_fov = ((FrustumRecord) frustum).fov;
    }

    @Override
    protected void fit(Point3d center, double radius, double halfWidth, double halfHeight, double depth) {
        double tanY = Math.tan(d_fov / 2), tanX = tanY * aspect();
        double dist = Math.max(halfWidth / tanX, halfHeight / tanY) + depth;
        Vector3d v = getViewVector();
        Point3d loc = new Point3d();
        loc.scaleAdd(-dist, v, center);
        set(loc, center, getUp());
    }

    @Override
    protected void scaleView(double factor) {
        Vector3d off = new Vector3d();
        off.sub(d_loc, d_ref);
        off.scale(1 / factor);
        Point3d loc = new Point3d(d_ref);
        loc.add(off);
        set(loc, d_ref, getUp());
    }

    @Override
    public Camera createCopyCam() {
        return copyTo(new PerspectiveCamera(d_loc, d_ref, d_up, d_near, d_far, Math.toDegrees(d_fov)));
    }
}
