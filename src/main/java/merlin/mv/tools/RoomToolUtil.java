/*
 * Turns picks and straight lines into room geometry. findRoomIsects converts ray hits on rooms
 * into face intersections. project traces a path between two points across the faces of room
 * models. The search starts at one point and finds rooms under it through the data's spatial
 * locator. Inside each room's model it runs along a face, following its slope or going straight up
 * or down on a vertical face, until it crosses a face edge or reaches the target. A depth-first
 * stack of ProjectionNodes chains these segments, and convertToMap groups the resulting segments
 * by room.
 */
package merlin.mv.tools;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.GeomUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSegRTreeTest;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.theUtil;

public class RoomToolUtil {
    /**
     * Casts an unbounded ray and converts each room hit into a face intersection that carries the
     * room, the hit point and the face normal. validateProgress is passed to the search and is
     * also run before each conversion.
     */
    public static Collection<IsectInfo> findRoomIsects(MerlinData md, Runnable validateProgress,
                                                       Point3d rayBegin, Vector3d rayDir) {
        Collection<GeomUtil.FindResult> rooms;
        rooms = GeomUtil.findRooms(md, validateProgress, rayBegin, rayDir, Double.POSITIVE_INFINITY, 0);
        if (rooms.isEmpty())
            return Collections.emptyList();

        List<IsectInfo> iis = new ArrayList<>(rooms.size());
        for (GeomUtil.FindResult fr : rooms) {
            validateProgress.run();
            Vector3d normal = fr.faceNormal;
            iis.add(new IsectInfo(GeomType.FACE, fr.room, fr.p, null, () -> normal, IPrimElements.NONE, null,
                    null));
        }

        return iis;
    }

    /**
     * Tries p1 to p2 first and, if that never reaches its target, p2 to p1. The result list is not
     * cleared in between, so a partial path written by the first attempt stays ahead of whatever
     * the second attempt appends.
     */
    public static void project(MerlinData md, Point3d p1, Point3d p2, List<Projection> result) {
        // try from each to the other
        Point3d[][] attempts = { { p1, p2 }, { p2, p1 } };
        for (Point3d[] attempt : attempts) {
            if (projectOneWay(md, attempt[0], attempt[1], result))
                return;
        }
    }

    /**
     * One straight piece of the path, lying on a face of the given room's model.
     */
    public static class Projection {
        public final EgressRoom room;
        public final LineSeg seg;

        public Projection(EgressRoom room, LineSeg seg) {
            this.room = room;
            this.seg = seg;
        }
    }

    /**
     * Links each projection back to the one before it, so each stack entry stands for a whole path
     * without copying lists.
     */
    public static class ProjectionNode {
        public final ProjectionNode parent;
        public final Projection projection;

        public ProjectionNode(ProjectionNode parent, Projection projection) {
            this.parent = parent;
            this.projection = projection;
        }

        /**
         * Recurses to the root first, so segments are appended in path order, from the start point
         * to this node.
         */
        public void flatten(List<Projection> result) {
            if (parent != null)
                parent.flatten(result);
            result.add(projection);
        }
    }

    /**
     * Depth-first search: nodes are added and removed at the tail, so the most recently found
     * continuation is explored first. It returns true once a segment ends within 1e-6 of p2 and
     * writes that chain. If the last open node has no continuation, its chain is written as the
     * best partial path and false is returned. If nothing is found at p1, result is left
     * untouched.
     */
    private static boolean projectOneWay(MerlinData md, Point3d p1, Point3d p2, List<Projection> result) {
        Vector3d dir = Util3D.vector(p1, p2);

        Deque<ProjectionNode> open = new ArrayDeque<>();
        List<Projection> tProjections = new ArrayList<>();
        findProjections(md, null, p1, p2, dir, tProjections);
        for (Projection proj : tProjections) {
            open.addLast(new ProjectionNode(null, proj));
        }

        while (!open.isEmpty()) {
            ProjectionNode node = open.pollLast();
            // first check if end point reached
            if (node.projection.seg.p2.epsilonEquals(p2, 1e-6)) {
                node.flatten(result);
                return true;
            }
            Point3d newP1 = node.projection.seg.p2;
            tProjections.clear();
            // Each step restarts at the current segment's end and aims at p2 again. It passes that
            // segment along so that a vertical face can keep going in the same vertical direction.
            findProjections(md, node.projection.seg, newP1, p2, Util3D.vector(newP1, p2), tProjections);
            // A dead end while other nodes are still open just drops this node; this chain is kept
            // only when nothing else remains.
            if (tProjections.isEmpty() && open.isEmpty()) {
                // no more hits anywhere
                node.flatten(result); // take the best one so far
                return false;
            }
            for (Projection proj : tProjections) {
                open.addLast(new ProjectionNode(node, proj));
            }
        }
        return false;
    }

    /**
     * Queries the spatial locator with a zero-size box at p1, using a 1e-6 tolerance, and runs the
     * model-level search on each room found. Segments that end at p2 replace everything collected
     * so far and throw CancellationException to stop the locator; catching that exception is how
     * true gets returned.
     */
    private static boolean findProjections(MerlinData md, final LineSeg prevSeg, final Point3d p1,
                                           final Point3d p2, final Vector3d dir, final List<Projection> result) {
        final List<LineSeg> tsegs = new ArrayList<>();
        try {
            md.geomLocation.getLocator().find((ITest) new AABoxTest(new AABox(p1, p1), 1e-6),
                    new IResult<IDisplayableGeomSrc>() {
                        @Override
                        public void mark(IDisplayableGeomSrc obj, Containment ctmt) {
                            if (!(obj instanceof EgressRoom)) {
                                return;
                            }
                            EgressRoom er = (EgressRoom) obj;
                            // Shared scratch list, emptied for each room before that room's model
                            // is searched.
                            tsegs.clear();
                            boolean endFound = findProjections(er.getModel(), prevSeg, p1, p2, dir, tsegs);
                            if (endFound) {
                                result.clear(); // an end point projection takes precedence over everything
                            }
                            for (LineSeg ls : tsegs) {
                                result.add(new Projection(er, ls));
                            }
                            // if we hit the end point, there's no need to search further
                            if (endFound)
                                throw new CancellationException();
                        }
                    }, 0);
        } catch (CancellationException e) {
            return true;
        }
        return false;
    }

    /**
     * For each face of the model that contains p1, picks one or two test directions. For each
     * direction it adds a segment from p1 either to the nearest crossed edge of that face, or
     * straight to endPt when no edge is crossed and endPt lies on the face. It returns true as
     * soon as a segment reaches endPt, with result reduced to that one segment.
     */
    private static boolean findProjections(Model model, LineSeg prevSeg, Point3d p1, Point3d endPt, Vector3d dir,
                                           List<LineSeg> result) {
        List<Face> faces = findFaces(model, p1);
        if (faces.isEmpty())
            return false;
        Point3d midPoint = Util3D.getMidPoint(p1, endPt);

        for (Face face : faces) {
            Vector3d[] testDirs;
            // A face whose normal has zero z is vertical, so movement over it can only go up or
            // down. The probe is 1.1 times the face's bounding height, so it reaches past the
            // face's far edge.
            if (theUtil.eq0(face.plane.z, 1e-6)) {
                // vertical face: if the incoming seg runs along Z we keep going in its direction,
                // otherwise we have to test both up and down
                double zScale = face.getBounds().getHeight() * 1.1;
                // Example: a prevSeg from (2,3,0) to (2,3,5) has equal x and y, so the only probe
                // is (0,0,1) scaled by zScale. The path keeps going upward instead of also testing
                // downward.
                if (prevSeg != null && eq2d(prevSeg.p1, prevSeg.p2, 1e-6)) {
                    Vector3d tdir = Util3D.vectorN(prevSeg.p1, prevSeg.p2);
                    tdir.scale(zScale);
                    testDirs = new Vector3d[] { tdir };
                } else {
                    testDirs = new Vector3d[] { new Vector3d(0, 0, zScale), new Vector3d(0, 0, -zScale) };
                }
            } else {
                // On a sloped face, dir keeps its x and y and gets the z that keeps it in the
                // plane. Because dir runs from p1 toward endPt, p1 + fdir lands at endPt's x and
                // y.
                testDirs = new Vector3d[] { projectAlongZ(face.plane, dir) };
            }
            for (Vector3d fdir : testDirs) {
                Point3d p2 = Util3D.add(p1, fdir);
                // Candidates come from an R-tree segment test; the exact intersection below
                // filters them.
                List<Edge> edges = model.findEdge((ITest) new LineSegRTreeTest(p1, p2));
                double mint = Double.MAX_VALUE;
                Point3d minIsect = null;
                for (Edge edge : edges) {
                    if (!edge.faces.contains(face))
                        continue; // only want edges in the same plane we're looking at, not adjacent
                    // isect[0] is the parameter along p1..p2, and isect[1] is the parameter along
                    // the edge, which is used to get the hit point on the edge.
                    double[] isect = Inter3D.getLineSegLineSegIntersection(p1, p2, edge.curve.get(0),
                            edge.curve.get(1), 1e-6, 1e-6);
                    // isect will be null on parallel segments
                    if (isect != null && !(isect[0] >= mint) && !theUtil.eq0(isect[0], 1e-6)) {
                        // Keeps the nearest crossing and skips one at a parameter of about 0,
                        // which is p1 itself lying on an edge, such as the end of the previous
                        // segment.
                        mint = isect[0];
                        minIsect = edge.curve.get(isect[1]);
                    }
                }

                // When no edge is crossed, the segment goes straight to endPt, but only if both
                // endPt and the midpoint to it are on this face.
                if (minIsect == null && pointInFace(model, face, endPt) && pointInFace(model, face, midPoint)) {
                    mint = 1.0;
                    minIsect = endPt;
                }

                // The midpoint test rejects segments that leave the face between p1 and the hit,
                // which can happen on a non-convex face.
                if (minIsect != null && pointInFace(model, face, Util3D.getMidPoint(p1, minIsect))) {
                    boolean endReached = minIsect.epsilonEquals(endPt, 1e-6);
                    if (endReached) {
                        result.clear(); // reaching the end point takes precedence over everything
                    }
                    result.add(new LineSeg(p1, minIsect));
                    if (endReached)
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * A point counts only if projecting it onto the face plane leaves it unchanged by
     * Model.compare, and the model then reports the projected point as on the face.
     */
    private static boolean pointInFace(Model model, Face face, Point3d p) {
        Point3d projp = face.plane.projectOntoPlane(p);
        if (!Model.compare(projp, p)) {
            // snap point must be on the plane to be on the face
            return false;
        }
        return model.testPointOnFace(face, projp).on;
    }

    /**
     * Compares only x and y, by the larger of the two axis differences. For example, (0,0,z) and
     * (1e-7,5e-7,z') are equal at 1e-6 whatever their z values are.
     */
    private static boolean eq2d(Point3d p1, Point3d p2, double tol) {
        double maxDiff = Math.max(Math.abs(p1.x - p2.x), Math.abs(p1.y - p2.y));
        return maxDiff <= tol;
    }

    /**
     * Bounding-box hits at p are narrowed to the faces that actually contain p.
     */
    private static List<Face> findFaces(Model model, Point3d p) {
        List<Face> faces = new ArrayList<>();
        for (Face face : model.findFaces(new AABox(p, p))) {
            if (pointInFace(model, face, p)) {
                faces.add(face);
            }
        }
        return faces;
    }

    private static Point3d projectAlongZ(Plane3d plane, Point3d p) {
        if (plane.z == 0) {
            return p;
        }
        double newz = -(plane.w + plane.x * p.x + plane.y * p.y) / plane.z;
        if (theUtil.eq(newz, p.z, 0)) {
            return p;
        }
        return new Point3d(p.x, p.y, newz);
    }

    /**
     * Example: for the plane z = x with normal (-a,0,a), dir (1,0,0) gives dirz = (a*1 - 0)/a = 1,
     * so the result is (1,0,1), which rises along the slope.
     */
    private static Vector3d projectAlongZ(Plane3d plane, Vector3d dir) {
        // The same instance is returned when dir is vertical, when the plane is vertical, or when
        // dir already lies in the plane (its dot product with the normal is exactly zero).
        if ((dir.x == 0 && dir.y == 0) // already on the level
                || plane.z == 0
                // keep the original vector if already on the plane
                || plane.x * dir.x + plane.y * dir.y + plane.z * dir.z == 0) {
            return dir;
        }
        double dirz = (-plane.x * dir.x - plane.y * dir.y) / plane.z;
        // keep the original vector if it already matches our projection
        if (theUtil.eq(dirz, dir.z, 0)) {
            return dir;
        }
        return new Vector3d(dir.x, dir.y, dirz);
    }

    /**
     * Groups segments per room; each room's list keeps the order its projections had in the input.
     */
    public static Map<EgressRoom, List<LineSeg>> convertToMap(Collection<Projection> projections) {
        Map<EgressRoom, List<LineSeg>> projMap = new LinkedIdentityHashMap<>();
        for (Projection proj : projections) {
            List<LineSeg> segs = projMap.get(proj.room);
            if (segs == null) {
                segs = new ArrayList<>();
                projMap.put(proj.room, segs);
            }
            segs.add(proj.seg);
        }
        return projMap;
    }
}
