// Small replacement of the vendor class thunderheadeng.geometry.ConvexHull, written from its callers.
package thunderheadeng.geometry;

import java.io.Serializable;
import java.util.Collection;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Intersection of half spaces: a point is inside when plane.dot(p) <= 0 for every plane (normals face out).
 *  With no planes it holds everything. */
public class ConvexHull implements ITest<AABox>, GeomConstants, Serializable {
    private static final long serialVersionUID = 1L;

    /** A hull that holds nothing. */
    public static final ConvexHull ACCEPT_NONE = new ConvexHull(new Plane3d[] { new Plane3d(0, 0, 0, 1) });

    private final Plane3d[] d_planes;

    public ConvexHull(Plane3d[] planes) {
        d_planes = planes.clone();
    }

    public ConvexHull(Collection<Plane3d> planes) {
        d_planes = planes.toArray(new Plane3d[planes.size()]);
    }

    public Plane3d[] getPlanes() {
        return d_planes.clone();
    }

    /** True when there are no planes, so everything is inside. */
    public boolean acceptsAll() {
        return d_planes.length == 0;
    }

    public PointClassify classify(Point3d p, double eps) {
        boolean onBoundary = false;
        for (Plane3d plane : d_planes) {
            double d = plane.distance(p);
            if (d > eps) return PointClassify.OUTSIDE;
            if (d >= -eps) onBoundary = true;
        }
        return onBoundary ? PointClassify.ON_BOUNDARY : PointClassify.INSIDE;
    }

    public boolean contains(Point3d p) {
        return classify(p, 0).positive;
    }

    @Override
    public Containment test(AABox box) {
        return test(box, 0);
    }

    /** OUTSIDE when the box lies wholly beyond one plane, INSIDE when it lies wholly within all. */
    public Containment test(AABox box, double eps) {
        if (!box.isValid()) return Containment.OUTSIDE;
        boolean inside = true;
        Point3d[] corners = box.getVerts();
        for (Plane3d plane : d_planes) {
            int out = 0;
            for (Point3d c : corners) {
                double d = plane.distance(c);
                if (d > eps) out++;
            }
            if (out == corners.length) return Containment.OUTSIDE;
            if (out > 0) inside = false;
        }
        return inside ? Containment.INSIDE : Containment.INTERSECTS;
    }

    public boolean containsAtLeastPart(AABox box) {
        return test(box) != Containment.OUTSIDE;
    }
}
