// Small replacement of the vendor class thunderheadeng.scene3d.picking.GeomPicker, written from its callers.
package thunderheadeng.scene3d.picking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.RayAABoxTest;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.util.Pair;

/**
 * Picks the objects of a pick root under a point or inside a rectangle of a view: rays and
 * regions are built from the view's camera and tested against the geometry held in Java.
 */
public class GeomPicker {
    private final IPickRoot d_root;
    private final View d_view;
    private boolean d_occlusionFiltering = true;

    public GeomPicker(IPickRoot root, View view) {
        d_root = root;
        d_view = view;
    }

    /** When enabled, hits hidden behind the nearest face are dropped. */
    public void setOcclusionFilteringEnabled(boolean enabled) {
        d_occlusionFiltering = enabled;
    }

    /** The hits under a component point (pixels from the top-left), nearest and preferred first. */
    public List<IsectInfo> pick(Point2d componentPoint, IIsectFilter filter) {
        Pair<Point3d, Vector3d> ray = d_view.getPickRay(componentPoint);
        return pickRay(ray.v1, ray.v2, maxDist(), filter);
    }

    private double maxDist() {
        Camera cam = d_view.getCamera();
        double far = cam == null ? Double.POSITIVE_INFINITY : cam.getFar() - Math.min(0, cam.getNear());
        return Double.isInfinite(far) ? 1e12 : far;
    }

    /** The hits along a ray, nearest and preferred first. */
    public List<IsectInfo> pickRay(Point3d rayBegin, Vector3d rayDirN, double maxDist, IIsectFilter filter) {
        IIsectFilter f = filter != null ? filter : new DefaultFilter();
        IPickSession session = d_root.beginPicking();
        List<IsectInfo> hits = new ArrayList<>();
        session.begin();
        try {
            ITest<AABox> test = new RayAABoxTest(rayBegin, rayDirN, maxDist, 1e-6);
            for (IPickConfig config : session.getPickConfigs()) {
                Set<IPickable> objs = new LinkedHashSet<>();
                config.find(test, (obj, ctmt) -> objs.add(obj), false);
                ConvexHull clip = config.getClippingRegion();
                IIsectCollector collector = new IIsectCollector() {
                    private void add(IsectInfo ii) {
                        if (!session.isVisible(config, ii.obj))
                            return;
                        Point3d p = ii.isectPoint;
                        if (clip != null && !clip.acceptsAll()
                                && clip.test(new AABox(p.x, p.y, p.z, p.x, p.y, p.z), 1e-6) == Containment.OUTSIDE)
                            return;
                        hits.add(ii);
                    }

                    @Override
                    public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim,
                            Supplier<Vector3d> getNormal, IPrimElements faceElements, IPrimProps faceProps) {
                        add(new IsectInfo(GeomType.FACE, obj, p, getPrim, getNormal, faceElements, faceProps, config));
                    }

                    @Override
                    public void addNonFace(Object obj, Point3d p, GeomType type, int primIx,
                            IPrimElements primElements) {
                        add(new IsectInfo(type, obj, p, null, null, primElements, null, config));
                    }

                    @Override
                    public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim) {
                        add(new IsectInfo(type, obj, p, () -> prim, null, IPrimElements.NONE, null, config));
                    }
                };
                for (IPickable obj : objs)
                    session.pickPoints(obj, collector, f, rayBegin, rayDirN, maxDist, test);
            }
            sort(hits, rayBegin, session);
            if (d_occlusionFiltering)
                filterOccluded(hits, rayBegin, session);
        } finally {
            session.end();
        }
        return hits;
    }

    private static void sort(List<IsectInfo> hits, Point3d from, IPickSession session) {
        double tol = 1e-6;
        hits.sort((a, b) -> {
            double da = a.isectPoint.distance(from), db = b.isectPoint.distance(from);
            if (Math.abs(da - db) > tol * Math.max(1, Math.max(da, db)))
                return Double.compare(da, db);
            int c = session.compare(a.obj, b.obj);
            if (c != 0)
                return c;
            // at one place, a vertex or an edge beats a face
            return Boolean.compare(a.searchType == GeomType.FACE, b.searchType == GeomType.FACE);
        });
    }

    /** Drops the occlusion targets lying behind the nearest face of an occlusion source. */
    private static void filterOccluded(List<IsectInfo> hits, Point3d from, IPickSession session) {
        double nearest = Double.POSITIVE_INFINITY;
        for (IsectInfo ii : hits)
            if (ii.searchType == GeomType.FACE && session.isOcclusionSource(ii.obj)) {
                nearest = ii.isectPoint.distance(from);
                break;
            }
        if (Double.isInfinite(nearest))
            return;
        double limit = nearest + 1e-6 * Math.max(1, nearest);
        hits.removeIf(ii -> ii.isectPoint.distance(from) > limit && session.isOcclusionTarget(ii.obj, false));
    }

    /** The objects with geometry inside the rectangle between two component points. */
    public List<Object> pickBox(Point2d p1, Point2d p2, IIsectFilter filter) {
        IIsectFilter f = filter != null ? filter : new DefaultFilter();
        ConvexHull hull = getBoxHull(p1, p2);
        if (hull == null)
            return Collections.emptyList();
        IPickSession session = d_root.beginPicking();
        Set<Object> found = new LinkedHashSet<>();
        session.begin();
        try {
            for (IPickConfig config : session.getPickConfigs()) {
                Set<IPickable> objs = new LinkedHashSet<>();
                config.find(hull, (obj, ctmt) -> objs.add(obj), false);
                IBoxCollector collector = new IBoxCollector() {
                    @Override
                    public void addFace(Object obj, int primIx, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal,
                            IPrimElements faceElements, IPrimProps faceProps) {
                        if (session.isVisible(config, obj))
                            found.add(obj);
                    }

                    @Override
                    public void addNonFace(Object obj, int primIx, IPrimElements primElements) {
                        if (session.isVisible(config, obj))
                            found.add(obj);
                    }
                };
                for (IPickable obj : objs)
                    session.pickBox(obj, collector, f, hull);
            }
        } finally {
            session.end();
        }
        return new ArrayList<>(found);
    }

    /**
     * The region seen through the rectangle between two component points: four planes through the
     * camera rays at its sides, normals outward. Null for an empty rectangle.
     */
    public ConvexHull getBoxHull(Point2d p1, Point2d p2) {
        double x1 = Math.min(p1.x, p2.x), x2 = Math.max(p1.x, p2.x);
        double y1 = Math.min(p1.y, p2.y), y2 = Math.max(p1.y, p2.y);
        if (x2 - x1 < 1 || y2 - y1 < 1)
            return null;
        Point2d[] corners = { new Point2d(x1, y1), new Point2d(x2, y1), new Point2d(x2, y2), new Point2d(x1, y2) };
        Point3d[] near = new Point3d[4], far = new Point3d[4];
        for (int m = 0; m < 4; m++) {
            Pair<Point3d, Vector3d> r = d_view.getPickRay(corners[m]);
            near[m] = r.v1;
            far[m] = new Point3d(r.v1);
            far[m].add(r.v2);
        }
        Pair<Point3d, Vector3d> c = d_view.getPickRay(new Point2d((x1 + x2) / 2, (y1 + y2) / 2));
        Point3d inside = new Point3d(c.v1);
        inside.add(c.v2);
        Plane3d[] planes = new Plane3d[4];
        for (int m = 0; m < 4; m++) {
            int n = (m + 1) % 4;
            Vector3d a = new Vector3d(), b = new Vector3d(), normal = new Vector3d();
            a.sub(near[n], near[m]);
            b.sub(far[m], near[m]);
            normal.cross(a, b);
            normal.normalize();
            Vector3d toInside = new Vector3d();
            toInside.sub(inside, near[m]);
            if (normal.dot(toInside) > 0)
                normal.negate();
            planes[m] = new Plane3d(normal, near[m]);
        }
        return new ConvexHull(planes);
    }
}
