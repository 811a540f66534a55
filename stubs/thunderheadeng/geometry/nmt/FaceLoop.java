// Small replacement of the vendor class thunderheadeng.geometry.nmt.FaceLoop, written from its callers.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/** A closed loop of edge uses bounding a face (outer loop counter-clockwise about the face normal,
 *  holes clockwise). */
public class FaceLoop implements Serializable {
    private static final long serialVersionUID = 1L;

    public final List<EdgeUse> edges = new ArrayList<>();

    /** The loop's vertices in order (each edge use's start). */
    public List<Vertex> getVerts() {
        List<Vertex> verts = new ArrayList<>(edges.size());
        for (EdgeUse eu : edges) verts.add(eu.v1());
        return verts;
    }

    public Point3d[] getPoints() {
        Point3d[] pts = new Point3d[edges.size()];
        for (int m = 0; m < pts.length; m++) pts[m] = edges.get(m).v1().loc;
        return pts;
    }
}
