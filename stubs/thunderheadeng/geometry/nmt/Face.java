// Small replacement of the vendor class thunderheadeng.geometry.nmt.Face, written from its callers.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.PolyUtil;

/** A planar model face: its plane and its loops of edge uses, the first the outer loop (counter-clockwise about the
 *  plane normal), the others holes. */
public class Face extends AModelObj {
    private static final long serialVersionUID = 1L;

    /** How finely a face is triangulated: a largest triangle area (0 for none) and a smallest angle in degrees
     *  (0 for none). */
    public static class RefinementOptions implements Serializable {
        private static final long serialVersionUID = 1L;

        public final double maxArea;
        public final double minAngle;

        public RefinementOptions(double minAngle) {
            this(0, minAngle);
        }

        public RefinementOptions(double maxArea, double minAngle) {
            this.maxArea = maxArea;
            this.minAngle = minAngle;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof RefinementOptions && ((RefinementOptions) o).maxArea == maxArea
                    && ((RefinementOptions) o).minAngle == minAngle;
        }

        @Override
        public int hashCode() {
            return Double.hashCode(maxArea) * 31 + Double.hashCode(minAngle);
        }
    }

    /** Triangulate the boundary only, adding no points. */
    public static final RefinementOptions NO_REFINEMENT = new RefinementOptions(0, 0);

    public Plane3d plane;
    public final List<FaceLoop> edgeLoops = new ArrayList<>();

    public Face(Plane3d plane) {
        this.plane = plane;
    }

    /** The outer loop, or null when there is none. */
    public FaceLoop outerLoop() {
        return edgeLoops.isEmpty() ? null : edgeLoops.get(0);
    }

    /** Corner points of every loop. */
    public List<Point3d[]> getLoopPoints() {
        List<Point3d[]> loops = new ArrayList<>(edgeLoops.size());
        for (FaceLoop l : edgeLoops) loops.add(l.getPoints());
        return loops;
    }

    public AABox getBounds() {
        AABox b = new AABox();
        for (FaceLoop l : edgeLoops) for (EdgeUse eu : l.edges) b.add(eu.edge.v1.loc).add(eu.edge.v2.loc);
        return b;
    }

    /** Area of the outer loop less the holes. */
    public double getArea() {
        Vector3d n = plane.getNormal();
        if (n.lengthSquared() > 0) n.normalize();
        double area = 0;
        for (Point3d[] loop : getLoopPoints()) area += Util3D.newellNormal(java.util.Arrays.asList(loop)).dot(n) * 0.5;
        return Math.abs(area);
    }

    /** The uses of the edge in this face's loops. */
    public List<EdgeUse> getUses(Edge edge) {
        List<EdgeUse> uses = new ArrayList<>(2);
        for (FaceLoop l : edgeLoops) for (EdgeUse eu : l.edges) if (eu.edge == edge) uses.add(eu);
        return uses;
    }

    /** True when the face uses the edge on both of its sides (an edge lying inside the face). */
    public boolean isInternalEdge(Edge edge) {
        return getUses(edge).size() > 1;
    }

    /** Sets the plane from the outer loop (keeping the loop counter-clockwise about the normal). */
    public void calcPlane() {
        FaceLoop outer = outerLoop();
        if (outer == null || outer.edges.size() < 3) return;
        Plane3d p = Util3D.simplePolygonPlane(java.util.Arrays.asList(outer.getPoints()), true);
        if (p != null) plane = p;
    }

    /** Turns the face over: negated plane, loops run the other way. */
    public void flipOrient() {
        plane = plane.negate();
        for (FaceLoop l : edgeLoops) {
            List<EdgeUse> rev = new ArrayList<>(l.edges.size());
            for (EdgeUse eu : l.edges) rev.add(eu.reverse());
            Collections.reverse(rev);
            l.edges.clear();
            l.edges.addAll(rev);
        }
    }

    /** The face as a polygon (null when it has no loop of 3 or more edges). */
    public IFace toGeomFace() {
        List<Point3d[]> loops = new ArrayList<>();
        for (Point3d[] l : getLoopPoints()) if (l.length >= 3) loops.add(l);
        if (loops.isEmpty()) return null;
        return PolyUtil.newPoly(loops.toArray(new Point3d[loops.size()][]));
    }

    public Triangulation triangulate(RefinementOptions options) {
        return Triangulation.triangulate(plane, getLoopPoints(), options);
    }

    /** Triangulates into shared lists: points get indices from pointIxMap (new points appended), triangles go to
     *  resultTris as index triples. False when the triangulation fails. */
    public boolean triangulate(RefinementOptions options, Map<Point3d, Integer> pointIxMap, List<Integer> resultTris) {
        Triangulation t = triangulate(options);
        if (t.tris.length == 0) return false;
        int[] ix = new int[t.verts.length];
        for (int m = 0; m < ix.length; m++) {
            Integer i = pointIxMap.get(t.verts[m]);
            if (i == null) {
                i = pointIxMap.size();
                pointIxMap.put(t.verts[m], i);
            }
            ix[m] = i;
        }
        for (int v : t.tris) resultTris.add(ix[v]);
        return true;
    }

    @Override
    public String toString() {
        return "Face" + java.util.Arrays.toString(groups) + getBounds();
    }
}
