package merlin.actions.floorextract;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.geom.GeomUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.Quad;

public class ExtractFloor2DSel {
    /**
     * Generates the model for the boundary face based on the global bounding box, Z level argument, and face ID.
     *
     * @param bounds the bounds to enclose, padded by 5% of their XY diagonal
     * @param zLoc the Z level of the face
     * @param faceid the group ID given to the face
     * @return the model, or null if the bounds are invalid or have no XY extent
     */
    public static Model getStartModel(AABox bounds, double zLoc, int faceid) {
        if (!bounds.isValid()) return null;

        Point3d min = bounds.getMin();
        Point3d max = bounds.getMax();

        // This is the XY diagonal. Zero means there is no horizontal extent, so no polygon can be
        // built.
        double dist = new Point2d(min.x, min.y).distance(new Point2d(max.x, max.y));
        if (dist == 0) return null;

        // The padding is 5% of the diagonal on every side. For example, a 30 by 40 box has
        // diagonal 50, so each edge moves out by 2.5.
        dist *= 0.05;

        Quad poly = new Quad(new Point3d(min.x - dist, min.y - dist, zLoc),
                             new Point3d(max.x + dist, min.y - dist, zLoc),
                             new Point3d(max.x + dist, max.y + dist, zLoc),
                             new Point3d(min.x - dist, max.y + dist, zLoc));

        Model model = new Model();
        GeomUtil.addFaceToModel(poly, model, faceid, 0, 0);

        return model;
    }
}
