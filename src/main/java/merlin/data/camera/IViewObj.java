/*
 * Lets an object with a camera record act as mutable geometry: the default getGeom exposes the
 * camera location as a point. The default setGeom moves the camera to a new point while keeping
 * its view direction.
 */
package merlin.data.camera;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;

public interface IViewObj extends IMutableGeomSrc {
    public CameraRecord getCameraState();

    public void setCameraState(CameraRecord cs);

    @Override
    default public void setGeom(IGeomNode node) {
        // Any geometry other than a single point is ignored.
        IGeom geom = node.flatten().getLocalGeom();
        if (!(geom instanceof Point)) {
            return;
        } else {
            final Point p = (Point) geom;
            CameraRecord cr = getCameraState();
            // An unchanged location returns early, so no new record is set.
            if (p.loc.equals(cr.loc)) {
                return;
            }
            // For example, moving a camera at loc (0,0,1) with ref (0,0,0) to (5,0,1) gives a new
            // ref of (5,0,0).
            Vector3d oldRefDir = Util3D.vector(cr.loc, cr.ref);
            Point3d newRef = Util3D.add(p.loc, oldRefDir);
            // Every field except loc and ref is carried over from the old record.
            cr = new CameraRecord(p.loc, newRef, cr.up, cr.zoom, cr.zoomLoc, cr.near, cr.far, cr.frustum);
            setCameraState(cr);
        }
    }

    @Override
    default public IGeomNode getGeom() {
        return GeomNodeUtil.newNode(new Point(getCameraState().loc));
    }
}
