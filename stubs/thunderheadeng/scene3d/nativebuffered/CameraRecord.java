// Small replacement of the vendor class thunderheadeng.scene3d.nativebuffered.CameraRecord, written from its callers: the camera math is done in Java.
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** The state of a camera, saved in models. Immutable. */
public class CameraRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The lens part of a camera record (field of view or view height). */
    public interface IFrustumRecord extends Serializable {
    }

    public final Point3d loc;
    public final Point3d ref;
    public final Vector3d up;
    public final double zoom;
    public final Point2d zoomLoc;
    public final double near;
    public final double far;
    public final IFrustumRecord frustum;

    public CameraRecord(Point3d loc, Point3d ref, Vector3d up, double zoom, Point2d zoomLoc, double near, double far,
            IFrustumRecord frustum) {
        this.loc = new Point3d(loc);
        this.ref = new Point3d(ref);
        this.up = new Vector3d(up);
        this.zoom = zoom;
        this.zoomLoc = new Point2d(zoomLoc);
        this.near = near;
        this.far = far;
        this.frustum = frustum;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CameraRecord))
            return false;
        CameraRecord r = (CameraRecord) o;
        return loc.equals(r.loc) && ref.equals(r.ref) && up.equals(r.up) && zoom == r.zoom
                && zoomLoc.equals(r.zoomLoc) && near == r.near && far == r.far
                && java.util.Objects.equals(frustum, r.frustum);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(loc, ref, up, zoom, zoomLoc, near, far, frustum);
    }
}
