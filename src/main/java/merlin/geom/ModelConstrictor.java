/*
 * Finds straight cuts in XY from model vertices where boundary edges enclose an opening wider than
 * a half turn, reaching nearby edges or other such vertices, and returns each cut as a polyline
 * traced across the model's faces. The public findConstrictionEdges first classifies every vertex
 * with getConstrictionEdges and groups faces into regions separated by boundary edges with
 * constructAdjacencyMap. It then runs either a search limited by an XY distance or, when that
 * distance exceeds the bounding box diagonal, an unlimited search over boundary edges. Each
 * candidate is walked face by face in traceToBoundary, which stops at boundary edges and fails on
 * edges that may not be split. cullLineSegs then drops polylines that cross shorter ones. The
 * caller's IEdgeClassifier decides every edge role, and the progress object is checked between
 * steps.
 */
package merlin.geom;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.ITaskProgress;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TaskValidator;
import thunderheadeng.util.theUtil;

public class ModelConstrictor {
    /**
     * Edge roles used here: isBoundary edges stop traces, separate face regions and mark candidate
     * vertices; internal edges with fewer than two faces are never crossed; canSplit decides
     * whether a trace may cross an edge at an interior point; isSplitTarget selects the edges a
     * distance-limited trace may end on.
     */
    public interface IEdgeClassifier {
        boolean isBoundary(Edge e);
        boolean isInternal(Edge e);
        boolean canSplit(Edge e);
        boolean isSplitTarget(Edge e);
    }

    /**
     * Returns an empty list for a zero search distance or when no vertex qualifies. Otherwise each
     * list is one polyline that runs from its far end back to the starting vertex. The adjacency
     * map is built only after at least one candidate vertex is found.
     */
    public static List<List<Point3d>> findConstrictionEdges(ITaskProgress progress, Model model, IEdgeClassifier ecfr, double searchDist) {
        if(searchDist == 0.0) {
            return Collections.EMPTY_LIST;
        }
        progress.setMessage(Intl.intl("Finding constriction edges"));
        TaskValidator prog = progress.validateOnly();

        // Keyed by identity; the linked order keeps candidates in the order model.getVerts
        // returned them, and null results are not stored.
        Map<Vertex,EdgeUse[]> constEdges = new LinkedIdentityHashMap();

        for(Vertex v : model.getVerts()) {
            prog.check();
            EdgeUse[] constriction = getConstrictionEdges(prog, v, ecfr);
            if(constriction != null) {
                constEdges.put(v, constriction);
            }
        }

        if(constEdges.isEmpty()) {
            return Collections.EMPTY_LIST;
        }

        Map<Face,Set<Face>> faceAdjMap = constructAdjacencyMap(prog, model, ecfr);

        List<List<Point3d>> constrictionEdges;
        // A distance beyond the box diagonal covers the whole model, so the unlimited search
        // replaces the box queries. For example, a 10 x 10 x 0 box has a diagonal of about 14.14,
        // so a distance of 15 takes the first branch.
        if(searchDist > getExtents(model.getBoundingBox())) {
            constrictionEdges = findMaxConstrictionEdges(prog, model, faceAdjMap, constEdges, ecfr);
        } else {
            constrictionEdges = findConstrictionEdges(prog, model, faceAdjMap, constEdges, searchDist, ecfr);
        }
        // Culling runs after either branch, so crossing polylines are removed the same way in both
        // cases.
        constrictionEdges = cullLineSegs(prog, constrictionEdges);

        return constrictionEdges;
    }

    /**
     * Length of the box diagonal, used as the model's largest extent.
     */
    private static double getExtents(AABox bounds) {
        return bounds.getMin().distance(bounds.getMax());
    }
    
    /**
     * Unordered point pair that keeps v->p and p->v from being traced twice.
     */
    private static class Trace {
        public final Point3d p1;
        public final Point3d p2;
        
        public Trace(Point3d p1, Point3d p2) {
            this.p1 = p1;
            this.p2 = p2;
        }
        
        @Override
        public boolean equals(Object obj) {
            if(!(obj instanceof Trace)) {
                return false;
            }
            
            Trace trace = (Trace)obj;
            // Endpoints match in either order, within 1e-9 per coordinate.
            return (p1.epsilonEquals(trace.p1, 1.0e-9) && p2.epsilonEquals(trace.p2, 1.0e-9)) ||
             (p1.epsilonEquals(trace.p2, 1.0e-9) && p2.epsilonEquals(trace.p1, 1.0e-9));
        }
        
        @Override
        public int hashCode() {
            // A sum of per-point hashes does not depend on order, which matches the unordered
            // equals.
            return Util3D.round(p1, 6).hashCode() + Util3D.round(p2, 6).hashCode();
        }
    }

    private static List<List<Point3d>> findConstrictionEdges(ITaskProgress progress, Model model, Map<Face,Set<Face>> faceAdjMap, Map<Vertex,EdgeUse[]> constVerts, double searchDist, IEdgeClassifier ecfr) {
        // Comparing squared distances lets the XY check skip a square root.
        double searchDistSq = searchDist*searchDist;
        // The box must reach as high in z as any sloped face could climb over the XY radius.
        double zSearchDist = calcMaxZSearchDist(model.getFaces(), searchDist);
        Set<Trace> traces = new HashSet<>();
        List<List<Point3d>> constrictionEdges = new ArrayList<>();
        for(Vertex v : constVerts.keySet()) {
            progress.check();
            // Query box: an XY square of half-width searchDist, with the z range widened by the
            // slope-derived zSearchDist.
            AABox bb = new AABox(
               v.loc.x-searchDist, v.loc.y-searchDist, v.loc.z-zSearchDist,
               v.loc.x+searchDist, v.loc.y+searchDist, v.loc.z+zSearchDist);

            List<Edge> nearEdges = model.findEdges(bb);
            List<Vertex> nearVerts = model.findVerts(bb);

            if(nearEdges.isEmpty() && nearVerts.isEmpty()) {
                continue;
            }

            EdgeUse[] edges = constVerts.get(v);
            // An empty pair allows any direction. A pair whose leaving tangent equals the reversed
            // arriving tangent encloses a full turn, so the angle test is skipped in that case
            // too.
            boolean is360 = (edges.length == 0);
            if(!is360) {
                Vector2d tan1 = getXYTangent(edges[0], 0.0);
                Vector2d tan2 = getXYTangent(edges[1], 1.0);
                is360 = tan1.epsilonEquals(tan2, 1.0e-9);
            }

            Point2d v2d = to2d(v.loc);

            for(Edge edge : nearEdges) {
                progress.check();
                // The vertex's own two bounding edges are excluded; edges is only indexed when it
                // is non-empty.
                if(!ecfr.isSplitTarget(edge) || (edges.length > 0 && (edge == edges[0].edge || edge == edges[1].edge))) { // Check if we can split 'edge'
                    continue;
                } else if(!areConnected(edge, v, faceAdjMap)) { // Check if vert & edge are connected via some face
                    continue;
                } else if(theUtil.eq(edge.v1.loc.x, edge.v2.loc.x, 1.0e-9) && theUtil.eq(edge.v1.loc.y, edge.v2.loc.y, 1.0e-9)) { // Check if z-axis parallel edge
                    continue;
                }

                // Foot of the perpendicular from v onto the edge's XY line, as a parameter of the
                // v1->v2 vector. Values just outside [0, 1] are clamped, and a NaN result drops
                // the edge.
                Point3d startPt = edge.curve.get(0.0);
                Vector3d dir = Util3D.vector(edge.v1.loc, edge.v2.loc);
                double neart = thunderheadeng.geometry.Inter2D.nearestTOnLine(to2d(startPt), new Vector2d(dir.x,dir.y), v2d);
                neart = Util.clampTIfValid(neart, 0, 1, 1.0e-9);
                if(Double.isNaN(neart)) {
                    continue;
                }

                Point3d p = Util3D.linePoint(startPt, dir, neart);
                // Squared XY distance from v to the foot. For example, v at (0,0) and p at (3,4)
                // give 25, which is accepted for searchDist 5 and rejected for 4.9 (24.01).
                double dist2d = length2dsq(Arrays.asList(v.loc, p));
                if(!theUtil.le(dist2d, searchDistSq, 1.0e-6) || (!is360 && !isBetween(v, edges[0], edges[1], p))) {
                    continue;
                }
                Trace trace = new Trace(v.loc, p);
                // The same point pair reached from its other end is not traced again.
                if(!traces.add(trace)) {
                    continue;
                }
                // An empty result means the trace never reached this edge, so nothing is added.
                List<Point3d> linesegs = traceToBoundary(progress.validateOnly(), model, v, edge, p, ecfr);
                if(!linesegs.isEmpty()) { constrictionEdges.add(linesegs); }
            }

            for(Vertex vert: nearVerts) {
                progress.check();
                // Only other candidate vertices may be end points.
                if(vert == v || !constVerts.containsKey(vert)) { // Check if 'vert' is a valid constriction endpoint.
                    continue;
                } else if(!areConnected(v, vert, faceAdjMap)) { // Check if verts are connected via some face
                    continue;
                }

                double dist2d = length2dsq(Arrays.asList(v.loc, vert.loc));
                if(!theUtil.le(dist2d, searchDistSq, 1.0e-6) || (!is360 && !isBetween(v, edges[0], edges[1], vert.loc))) {
                    continue;
                }
                Trace trace = new Trace(v.loc, vert.loc);
                if(!traces.add(trace)) {
                    continue;
                }
                // With a null edge, the trace ends only at a crossing that lands on vert.loc
                // within 1e-9.
                List<Point3d> linesegs = traceToBoundary(progress.validateOnly(), model, v, null, vert.loc, ecfr);
                if(!linesegs.isEmpty()) { constrictionEdges.add(linesegs); }
            }
        }

        return constrictionEdges;
    }

    /**
     * For a sloped face with normal n, moving an XY distance d raises z by at most d*|n_xy|/n_z.
     * For example, normal (0.6, 0, 0.8) with d 4 gives 3. Faces with negative n_z give negative
     * values and never raise the result, which starts at 0. Vertical faces use the height of their
     * connected vertical wall instead.
     */
    private static double calcMaxZSearchDist(Collection<Face> faces, double xySearchDist) {
        double maxZDist = 0;
        for(Face face : faces) {
            Vector3d normal = face.plane.getNormal();
            double dist;
            if(theUtil.eq0(normal.z, 1.0e-9)) {
                dist = calcVerticalZSearchDist(face);
            } else {
                dist = xySearchDist*Math.sqrt(normal.x*normal.x + normal.y*normal.y) / normal.z;
            }
            if(dist > maxZDist) {
                maxZDist = dist;
            }
        }

        return maxZDist;
    }

    /**
     * Floods from the given face through edge-adjacent faces whose plane z coefficient is within
     * 1e-9 of zero. Returns the z span of all their bounds combined, or 0 when that span is empty.
     */
    private static double calcVerticalZSearchDist(Face vertFace) {
        Deque<Face> open = new ArrayDeque<>();
        Set<Face> closed = new IdentityHashSet();
        open.push(vertFace);
        closed.add(vertFace);

        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        while(!open.isEmpty()) {
            Face f = open.pop();
            AABox bounds = f.getBounds();
            if(bounds.getMinZ() < minZ) {
                minZ = bounds.getMinZ();
            }
            if(bounds.getMaxZ() > maxZ) {
                maxZ = bounds.getMaxZ();
            }

            for(FaceLoop loop: f.edgeLoops) {
                for(EdgeUse eu : loop.edges) {
                    for(Face adjFace : eu.edge.faces) {
                        if(closed.add(adjFace)) {
                            if(theUtil.eq0(adjFace.plane.z, 1.0e-9)) {
                                open.push(adjFace);
                            }
                        }
                    }
                }
            }
        }

        return minZ < maxZ ? maxZ - minZ : 0.0d;
    }

    /**
     * Search with no distance limit. Each boundary edge is paired with every candidate vertex in
     * the same face region whose XY position falls within the edge's span, and the trace then
     * heads toward the foot of the perpendicular. This path has no Trace deduplication and no
     * distance check; cullLineSegs removes the crossings afterwards.
     */
    private static List<List<Point3d>> findMaxConstrictionEdges(ITaskProgress progress, Model model, Map<Face,Set<Face>> faceAdjMap, Map<Vertex,EdgeUse[]> constrictionVerts, IEdgeClassifier ecfr) {
        // An R-tree of point boxes lets each edge query only the vertices inside its slab.
        RTree<Vertex> constVertTree = new RTree<>();
        for(Vertex v : constrictionVerts.keySet()) {
            progress.check();
            constVertTree.insert(new AABox(v.loc), v);
        }

        progress.check();

        List<Vertex> foundVerts = new ArrayList<>();
        IResult<Vertex> findResult = new CollResult<>(foundVerts);
        Map<Vertex,List<Edge>> vertNearEdgeMap = new LinkedIdentityHashMap<>();
        for(Edge edge : model.getEdges()) {
            progress.check();

            if(!ecfr.isBoundary(edge)) {
                continue;
            }

            double dx = edge.v2.loc.x - edge.v1.loc.x;
            double dy = edge.v2.loc.y - edge.v1.loc.y;
            boolean dx0 = theUtil.eq0(dx, 1.0e-9);
            boolean dy0 = theUtil.eq0(dy, 1.0e-9);
            // Edges vertical in z have no XY direction and are skipped.
            if(dx0 && dy0) {
                continue;
            }

            ITest<AABox> test;
            // An edge parallel to the y axis (dx0) uses the model box limited to the edge's y
            // range; an edge parallel to the x axis uses the box limited to its x range.
            if(dx0 || dy0) {
                AABox modelbb = model.getBoundingBox();
                AABox testbb;
                if(dx0) {
                    testbb = new AABox(modelbb.getMinX(), Math.min(edge.v1.loc.y, edge.v2.loc.y), modelbb.getMinZ(), modelbb.getMaxX(), Math.max(edge.v1.loc.y, edge.v2.loc.y), modelbb.getMaxZ());
                } else {
                    testbb = new AABox(Math.min(edge.v1.loc.x, edge.v2.loc.x), modelbb.getMinY(), modelbb.getMinZ(), Math.max(edge.v1.loc.x, edge.v2.loc.x), modelbb.getMaxY(), modelbb.getMaxZ());
                }

                test = new AABoxTest(testbb, 1.0e-6);
            } else {
                // Other edges use the hull of two planes perpendicular to the edge in XY, through
                // v1 and v2, each offset 1e-9 along its own normal. This selects vertices whose
                // projection onto the edge's line falls between its ends.
                Vector3d vec = new Vector3d(-dx, -dy, 0);
                vec.normalize();
                Vector3d tolvec = new Vector3d(vec.x*1.0e-9, vec.y*1.0e-9, 0);
                Plane3d plane1 = new Plane3d(vec, Util3D.add(edge.v1.loc, tolvec));
                vec.negate();
                tolvec.negate();
                Plane3d plane2 = new Plane3d(vec, Util3D.add(edge.v2.loc, tolvec));
                test = new ConvexHull(new Plane3d[] { plane1, plane2 });
            }

            progress.check();
            // foundVerts backs findResult, so it is cleared before each query.
            foundVerts.clear();
            constVertTree.find(test, findResult);
            for(Vertex vert : foundVerts) {
                progress.check();
                // An edge is recorded for a vertex only when the two share a face region.
                if(areConnected(edge, vert, faceAdjMap)) {
                    List<Edge> nearEdges = vertNearEdgeMap.get(vert);
                    if(nearEdges == null) {
                        nearEdges = new ArrayList<>(2);
                        vertNearEdgeMap.put(vert,  nearEdges);
                    }
                    nearEdges.add(edge);
                }
            }
        }

        List<List<Point3d>> constrictionEdges = new ArrayList<>();
        for(Map.Entry<Vertex,List<Edge>> entry : vertNearEdgeMap.entrySet()) {
            progress.check();
            Vertex v = entry.getKey();
            List<Edge> nearEdges = entry.getValue();
            EdgeUse[] edges = constrictionVerts.get(v);
            boolean is360 = (edges.length == 0);
            if(!is360) {
                Vector2d tan1 = getXYTangent(edges[0], 0.0);
                Vector2d tan2 = getXYTangent(edges[1], 1.0);
                is360 = tan1.epsilonEquals(tan2, 1.0e-9);
            }

            Point2d v2d = to2d(v.loc);
            for(Edge edge : nearEdges) {
                progress.check();
                Point3d startPt = edge.curve.get(0.0);
                // Here the direction is the curve tangent at 0 and the foot parameter is not
                // clamped, so p lies on the edge's line and is not limited to its ends.
                Vector3d dir = edge.curve.getTangent(0.0);
                double neart = thunderheadeng.geometry.Inter2D.nearestTOnLine(to2d(startPt), new Vector2d(dir.x,dir.y), v2d);
                Point3d p = Util3D.linePoint(startPt, dir, neart);
                if(!is360 && !isBetween(v, edges[0], edges[1], p)) {
                    continue;
                } else {
                    List<Point3d> linesegs = traceToBoundary(progress.validateOnly(), model, v, edge, p, ecfr);
                    if(!linesegs.isEmpty()) { constrictionEdges.add(linesegs); }
                }
            }
        }

        return constrictionEdges;
    }

    /**
     * True when some face of the edge equals, or lies in the same region as, some face at the
     * vertex. Expects every face of the edge to be a key in adjMap, as constructAdjacencyMap makes
     * each model face one.
     */
    private static boolean areConnected(Edge edge, Vertex vert, Map<Face,Set<Face>> adjMap) {
        for(Face face1 : edge.faces) {
            Set<Face> adjFaces = adjMap.get(face1);
            for(Edge e2 : vert.edges) {
                for(Face face2 : e2.faces) {
                    if(face1 == face2 || adjFaces.contains(face2)) { // Check if vert & edge are connected via some face
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * True when any edge at vert1 connects to vert2.
     */
    private static boolean areConnected(Vertex vert1, Vertex vert2, Map<Face,Set<Face>> adjMap) {
        for(Edge e1 : vert1.edges) {
            if(areConnected(e1, vert2, adjMap)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Splits the faces into regions. A depth-first flood from each unmapped face crosses only
     * non-boundary edges, and every face in the region maps to the same shared set, which includes
     * the face itself. For example, faces A and B joined by an interior edge, and cut off from C
     * by a boundary edge, give {A, B} and {C}.
     */
    private static Map<Face,Set<Face>> constructAdjacencyMap(ITaskProgress progress, Model model, IEdgeClassifier ecfr) {
        // No faces gives an immutable empty map.
        if(model.getFaces().isEmpty()) {
            return Collections.EMPTY_MAP;
        }

        Map<Face,Set<Face>> result = new LinkedIdentityHashMap<>();

        for(Face face : model.getFaces()) {
            progress.check();
            if(result.containsKey(face)) {
                continue;
            }

            Deque<Face> open = new ArrayDeque<>();
            Set<Face> closed = new LinkedIdentityHashSet<>();
            open.push(face);
            closed.add(face);
            while(!open.isEmpty()) {
                progress.check();
                Face curr = open.pop();
                for(FaceLoop loop: curr.edgeLoops) {
                    for(EdgeUse eu : loop.edges) {
                        if(ecfr.isBoundary(eu.edge)) {
                            continue;
                        }
                        for(Face adj : eu.edge.faces) {
                            if(!closed.add(adj)) {
                                continue;
                            }
                            open.push(adj);
                        }
                    }
                }
            }

            progress.check();
            // All faces of the region share one set object, so a later face finds itself already
            // mapped.
            for(Face closedFace : closed) {
                result.put(closedFace, closed);
            }
        }

        return result;
    }

    /**
     * Keeps polylines shortest first. Each kept polyline removes every polyline not yet kept whose
     * bounds overlap its own and that crosses it away from their outer ends. Length is the squared
     * XY distance between end points, so the straight chord decides the rank, not the traced
     * length. For example, crossing polylines of squared length 4 and 9 keep the first and drop
     * the second.
     */
    private static List<List<Point3d>> cullLineSegs(ITaskProgress progress, List<List<Point3d>> allLineSegs) {
        RTree<List<Point3d>> lsTree = new RTree<>();
        for(List<Point3d> ls: allLineSegs) {
            AABox bounds = bounds(ls);
            lsTree.insert(bounds, ls);
        }

        List<List<Point3d>> lsSearchList = new ArrayList<>();
        IResult<List<Point3d>> searchResult = new CollResult<>(lsSearchList);
        Pair<Double, List<Point3d>>[] sortedLines = new Pair[allLineSegs.size()];
        for(int i=0; i < allLineSegs.size(); i++) {
            double len = length2dsq(allLineSegs.get(i));
            sortedLines[i] = new Pair(len, allLineSegs.get(i));
        }

        // Sorts ascending by squared length; Arrays.sort on objects is stable, so equal lengths
        // keep their input order.
        Arrays.sort(sortedLines, new Comparator<Pair<Double,List<Point3d>>>() {
            @Override
            public int compare(Pair<Double, List<Point3d>> o1, Pair<Double, List<Point3d>> o2) {
                return o1.v1.compareTo(o2.v1);
            }
        });

        Set<List<Point3d>> culledLS = new IdentityHashSet();
        List<List<Point3d>> result = new ArrayList<>(allLineSegs.size());
        for(int i=0; i < sortedLines.length; i++) {
            Pair<Double, List<Point3d>> ls1 = sortedLines[i];
            // add returns false for a polyline already culled by a shorter one, which is then
            // neither kept nor used to cull.
            if(culledLS.add(ls1.v2)) {
                lsSearchList.clear();
                // Candidates are the polylines whose bounds touch this one's within 1e-6.
                lsTree.find(new AABoxTest(bounds(ls1.v2), 1.0e-6), searchResult);
                for(List<Point3d> ls2 : lsSearchList) {
                    if(ls2 != ls1.v2) {
                        if(intersect(ls1.v2, ls2)) {
                            culledLS.add(ls2);
                        }
                    }
                }

                result.add(ls1.v2);
            }
        }

        return result;
    }

    /**
     * Starts from an empty box and grows it to include every point.
     */
    private static AABox bounds(List<Point3d> ls) {
        AABox bounds = new AABox();
        for(int i=0; i < ls.size(); i++) {
            bounds.add(ls.get(i));
        }

        return bounds;
    }

    /**
     * Tests every pair of segments. A hit within 1e-6 of the start of either polyline's first
     * segment, or of the end of its last segment, is ignored. Polylines that only share an end
     * point, such as two from the same vertex, therefore do not cull each other, while a crossing
     * at an inner joint still counts.
     */
    private static boolean intersect(List<Point3d> ls1, List<Point3d> ls2) {
        for(int i=0; i < ls1.size()-1; i++) {
            Point3d l1a = ls1.get(i);
            Point3d l1b = ls1.get(i+1);
            for(int j=0; j < ls2.size()-1; j++) {
                Point3d l2a = ls2.get(j);
                Point3d l2b = ls2.get(j+1);

                double[] isect = Inter3D.getLineSegLineSegIntersection(l1a, l1b, l2a, l2b, 1.0e-6, 1.0e-6);
                if(isect != null) {
                    if((i != 0 || !theUtil.eq0(isect[0], 1.0e-6)) &&
                            (i != ls1.size()-2 || !theUtil.eq(isect[0], 1.0, 1.0e-6)) &&
                            (j != 0 || !theUtil.eq0(isect[1], 1.0e-6)) &&
                            (j != ls2.size()-2 || !theUtil.eq(isect[1], 1.0, 1.0e-6))) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Uses only the first and last points, and only x and y; fewer than two points gives 0. For
     * example, (0,0,5) to (3,4,0) gives 25, whatever the middle points are.
     */
    private static double length2dsq(List<Point3d> ls) {
        if(ls.size() < 2) {
            return 0.0;
        }

        Point3d p1 = ls.get(0);
        Point3d p2 = ls.get(ls.size()-1);
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        return dx*dx+dy*dy;
    }

    /**
     * Measures the signed angle from the leaving tangent to v->p, and from the leaving tangent to
     * the reversed arriving tangent, folding both into [0, 2π). p is accepted only when the first
     * angle is nonzero and smaller than the second within 1e-9. For example, an opening of 4
     * radians accepts a direction at 1 radian and rejects one at 5 or at 0.
     */
    private static boolean isBetween(Vertex v, EdgeUse eu1, EdgeUse eu2, Point3d p) {
        double dx = p.x - v.loc.x;
        double dy = p.y - v.loc.y;

        Vector2d tan1 = getXYTangent(eu1, 0);
        double angle1 = Util2D.sAngle(tan1.x, tan1.y, dx, dy);
        if(angle1 < 0) {
            angle1 += Math.PI*2;
        }

        if(theUtil.eq0(angle1, 1.0e-9)) {
            return false;
        }

        Vector2d tan2 = getXYTangent(eu2, 1);
        double angle2 = Util2D.sAngle(tan1.x, tan1.y, tan2.x, tan2.y);
        if(angle2 < 0) {
            angle2 += Math.PI*2;
        }

        return theUtil.lt(angle1, angle2, 1.0e-9);
    }

    /**
     * At t = 1 the tangent is negated so that it points away from the edge use's end vertex; the
     * result keeps only the XY components. The callers pass exactly 0 or 1.
     */
    private static Vector2d getXYTangent(EdgeUse eu, double t) {
        Vector3d tan = eu.getTangent(t);
        if(t == 1.0) {
            tan.negate();
        }
        return new Vector2d(tan.x, tan.y);
    }

    /**
     * Text for debugging: each edge use as start->end, comma separated, in braces.
     */
    private static String toString(EdgeUse[] eu) {
        String result = "{";
        for(int i=0; i < eu.length; i++) {
            result += "EdgeUse: " + eu[i].v1().toString() + "->" + eu[i].v2().toString();
            if(i != eu.length-1) {
                result += ", ";
            }
        }
        result += "}";
        return result;
    }

    // Determines whether the boundary edges attached to a particular vertex
    // enclose an opening wider than 180 degrees.  If so, the edge use leaving
    // the vertex and the edge use arriving at it that bound this opening are
    // returned.  An empty array means any direction from the vertex is allowed;
    // null means the vertex is not a constriction candidate.
    private static EdgeUse[] getConstrictionEdges(ITaskProgress progress, Vertex v, IEdgeClassifier ecfr) {
        // Only vertices on at least one boundary edge are candidates.
        if(!isBoundaryVert(v, ecfr)) {
            return null;
        }

        // Faces around the vertex count as vertical (plane z coefficient within 1e-9 of zero) or
        // not; the scan stops once both kinds are seen.
        boolean verticalFaces = false;
        boolean planarFaces = false;
        for(Edge edge : v.edges) {
            for(Face f : edge.faces) {
                if(theUtil.eq0(f.plane.z, 1.0e-9)) {
                    verticalFaces = true;
                } else {
                    planarFaces = true;
                }

                if(verticalFaces && planarFaces) {
                    break;
                }
            }

            if(verticalFaces && planarFaces) {
                break;
            }
        }

        // A vertex with only vertical faces gives null; a mix of vertical and non-vertical faces
        // allows any direction.
        if(!planarFaces) {
            return null;
        } else if(verticalFaces) {
            return new EdgeUse[0];
        }

        progress.check();

        // Each boundary edge adds one use for every time it appears in the loops of each of its
        // faces.
        List<EdgeUse> eus = new ArrayList<>();
        for(Edge edge : v.edges) {
            if(!ecfr.isBoundary(edge)) {
                continue;
            }

            for(Face f : edge.faces) {
                getEdgeUses(f, edge, eus);
            }
        }

        // An odd count cannot pair leaving uses with arriving ones, so the direction is left open.
        if(eus.size() % 2 != 0) {
            return new EdgeUse[0];
        }

        progress.check();

        List<Pair<EdgeUse,Double>> posEdgeAngles = new ArrayList<>(eus.size()/2);
        List<Pair<EdgeUse,Double>> negEdgeAngles = new ArrayList<>(eus.size()/2);
        for(EdgeUse eu : eus) {
            // Uses ending at v are reversed so that the measured direction points away from v;
            // xAngle is measured from the +x axis.
            EdgeUse testeu = eu;
            if(eu.v2() == v) {
                testeu = eu.reverse();
            }

            Vector3d dir = testeu.getTangent(0.0);
            double xAngle = Util2D.sAngle(1.0, 0.0, dir.x, dir.y);
            Pair<EdgeUse,Double> edgeAngle = new Pair<>(eu, xAngle);
            // Grouping follows the original use: uses leaving v go to pos, and uses arriving at v
            // go to neg.
            if(eu.v1() == v) {
                posEdgeAngles.add(edgeAngle);
            } else {
                negEdgeAngles.add(edgeAngle);
            }
        }

        if(posEdgeAngles.size() != negEdgeAngles.size()) {
            return new EdgeUse[0];
        }

        progress.check();

        // Pairs each leaving use with the arriving use at the smallest gap in sAngle's rotation
        // sense. Negative gaps wrap by 2π, and a zero gap counts as a full turn. For example,
        // leaving at 0.5 rad and arriving at 4.5 rad gives a gap of 4.0, which is above π, so that
        // pair is returned; a gap of 2.0 moves on to the next leaving use.
        for(Pair<EdgeUse,Double> posEdge : posEdgeAngles) {
            EdgeUse eu1 = posEdge.v1;
            EdgeUse eu2 = null;
            double angle1 = posEdge.v2;
            double minDiff = Double.MAX_VALUE;

            for(Pair<EdgeUse,Double> negEdge : negEdgeAngles) {
                double angle2 = negEdge.v2;
                double diff = angle2 - angle1;
                if(theUtil.lt0(diff, 1.0e-9)) {
                    diff += 2*Math.PI;
                }

                if(theUtil.eq0(diff, 1.0e-9)) {
                    diff = 2*Math.PI;
                }

                if(diff < minDiff) {
                    minDiff = diff;
                    eu2 = negEdge.v1;
                }
            }

            // Only a gap wider than π (within 1e-9) makes the vertex a candidate; when no leaving
            // use qualifies, the result is null.
            if(theUtil.gt(minDiff, Math.PI, 1.0e-9) && eu2 != null) {
                return new EdgeUse[] { eu1, eu2 };
            }
        }

        return null;
    }

    /**
     * Appends every use of edge in all loops of f, duplicates included.
     */
    private static void getEdgeUses(Face f, Edge edge, List<EdgeUse> eus) {
        for(FaceLoop loop : f.edgeLoops) {
            for(EdgeUse eu : loop.edges) {
                if(eu.edge == edge) {
                    eus.add(eu);
                }
            }
        }
    }

    /**
     * True as soon as one incident edge is a boundary edge.
     */
    private static boolean isBoundaryVert(Vertex v, IEdgeClassifier ecfr) {
        for(Edge edge : v.edges) {
            if(ecfr.isBoundary(edge)) {
                return true;
            }
        }

        return false;
    }


    // Traces the line from 'v' towards 'pOnEdge' across the faces of the model,
    // always stepping to the first edge that the line crosses in each face.
    // The faces still to be traced are kept in 'open'; faces and edges already
    // visited are kept in 'closed' and 'closedEdges'.
    // Returns the traced points (from 'pOnEdge' back to 'v') if the trace reaches
    // 'bedge' (or the point 'pOnEdge' when 'bedge' is null), otherwise an empty list.
    private static List<Point3d> traceToBoundary(ITaskProgress progress, Model model, Vertex v, Edge bedge, Point3d pOnEdge, IEdgeClassifier ecfr) {
        // Only the XY direction is kept; the z of the traced points comes from the crossed edges.
        Vector3d dir = new Vector3d(pOnEdge.x - v.loc.x, pOnEdge.y - v.loc.y, 0);
        Point2d p12d = to2d(v.loc);
        Point2d p22d = to2d(pOnEdge);
        // open is used as a stack, so faces are explored depth first. A face is pushed only when
        // closed.add succeeds, so each face is queued at most once per trace.
        Deque<TraceNode> open = new ArrayDeque<>();
        Set<Face> closed = new IdentityHashSet<>();
        Set<Edge> closedEdges = new IdentityHashSet<>();

        // Every face around v starts a branch at v with parameter 0.
        for(Edge edge : v.edges) {
            for(Face face : edge.faces) {
                if(closed.add(face)) {
                    open.push(new TraceNode(null, face, v.loc, 0));
                }
            }
        }

        Point2d e1 = new Point2d();
        Point2d e2 = new Point2d();
        // One range test object is reused; set() must run for each face before findEdge.
        EdgeTreeTest test = new EdgeTreeTest();
        while(!open.isEmpty()) {
            progress.check();
            TraceNode node = open.pop();
            Face face = node.face;

            Collection<Edge> potEdges;
            // if the face is vertical, just check all it's edges, otherwise use a range search.
            if(theUtil.eq0(face.plane.z, 1.0e-9)) {
                potEdges = new LinkedIdentityHashSet<>();
                for(FaceLoop loop : face.edgeLoops) {
                    for(EdgeUse eu : loop.edges) {
                        potEdges.add(eu.edge);
                    }
                }
            } else {
                // Check that the line & face bounds intersect
                if(!test.set(face, node.p, pOnEdge)) {
                    continue;
                }

                List<Edge> edges = model.findEdge(test);

                // Get rid of the edges that aren't attached to the face
                potEdges = new ArrayList<>();
                for(Edge e : edges) {
                    if(e.faces.contains(face)) {
                        potEdges.add(e);
                    }
                }
            }

            double earlyIsect = 1;
            List<Pair<Edge,Double>> isects = new ArrayList<>();
            for(Edge edge : potEdges) {
                progress.check();
                // closedEdges is shared by all faces, so an edge tested from one face is skipped
                // from the others. Internal edges with fewer than two faces are never crossed.
                if((ecfr.isInternal(edge) && edge.faces.size() < 2) || !closedEdges.add(edge)) {
                    continue;
                }

                boolean isBoundary = ecfr.isBoundary(edge);
                to2d(edge.curve.get(0), e1);
                to2d(edge.curve.get(1), e2);
                // st[0] is the parameter along v->pOnEdge in XY, and st[1] is the parameter along
                // the edge from curve point 0 to 1.
                double st[] = isect(p12d, p22d, e1, e2);

                // A hit is accepted only if it lies past v, not before this face's entry
                // parameter, and no later than the earliest hit so far.
                if(st != null && theUtil.gt(st[0], 0.0, 1.0e-9) && theUtil.ge(st[0], node.t, 1.0e-9) && theUtil.le(st[0], earlyIsect, 1.0e-9)) {
                    // A hit at the entry parameter on a non-boundary edge of a sloped face means
                    // the line touches that edge where it entered the face. The faces beyond are
                    // queued with the same entry point instead of recording a crossing.
                    if(theUtil.eq(st[0], node.t, 1.0e-9) && !isBoundary && !theUtil.eq0(face.plane.z, 1.0e-9)) {
                        for(Face adjFace : edge.faces) {
                            if(closed.add(adjFace)) {
                                open.push(new TraceNode(node, adjFace, node.p, node.t));
                            }
                        }
                        continue;
                    }

                    // A strictly earlier hit replaces the list, while equal hits within 1e-9 are
                    // kept together, such as two edges meeting at a vertex on the line.
                    if(theUtil.lt(st[0], earlyIsect, 1.0e-9)) {
                        isects.clear();
                    }

                    earlyIsect = st[0];
                    isects.add(new Pair<>(edge, st[1]));
                }
            }

            if(isects.isEmpty()) {
                continue;
            }

            // For the first segment of the trace, test whether the midpoint
            // of the segment lies on the face.
            if(node.parent == null) {
                // The midpoint of the first step, moved onto the face's plane, must lie on the
                // face; otherwise the line does not leave v through this face.
                Point3d mid = Util3D.linePoint(v.loc, dir, earlyIsect*0.5);
                projectAlongZ(mid, mid, face.plane);
                if(model.testPointOnFace(face, mid).outside) {
                    continue; // ...it lies outside the model
                }
            }

            for(Pair<Edge,Double> isect : isects) {
                progress.check();
                Point3d isectLoc = isect.v1.curve.get(isect.v2);
                // The trace ends on the target edge, or at a crossing that matches the target
                // point. The last node carries pOnEdge at parameter 1, and toList returns the
                // points from pOnEdge back to v.loc.
                if((bedge != null && isect.v1 == bedge) || (bedge == null && pOnEdge.epsilonEquals(isectLoc, 1.0e-9))) {
                    TraceNode finalNode = new TraceNode(node, face, pOnEdge, 1);
                    return finalNode.toList();
                } else if(ecfr.isBoundary(isect.v1)) {
                    // we don't propagate the trace any further...
                } else if(theUtil.gt0(isect.v2, 1.0e-9) && theUtil.lt(isect.v2, 1.0, 1.0e-9) && !ecfr.canSplit(isect.v1)) {
                    // an internal, non-splittable edge...cannot propagate the trace
                    return Collections.EMPTY_LIST;
                } else {
                    // At an edge end, or through a splittable edge, the trace continues into the
                    // faces beyond, entering them at the crossing point with the hit parameter.
                    for(Face adjFace : isect.v1.faces) {
                        if(closed.add(adjFace)) {
                            open.push(new TraceNode(node, adjFace, isectLoc, earlyIsect));
                        }
                    }
                }
            }
        }

        // Every branch ended without reaching the target.
        return Collections.EMPTY_LIST;
    }

    // Intersects segment l1a-l1b with segment l2a-l2b in 2D.  For parallel,
    // collinear segments the start of the overlap is returned.
    private static double[] isect(Point2d l1a, Point2d l1b, Point2d l2a, Point2d l2b) {
        // Intersects the two XY lines; a null result is handled below as the parallel case.
        double[] st = thunderheadeng.geometry.Inter2D.isectLineLine(l1a, Util2D.vector(l1a, l1b), l2a, Util2D.vector(l2a, l2b), 1.0e-12);
        if(st == null) {
            double vx = l1b.x - l1a.x;
            double vy = l1b.y - l1a.y;
            // Parallel lines can only overlap when l2a lies on l1's line.
            double distsq = thunderheadeng.geometry.Inter2D.distSqToNearestPtOnLine(l1a.x, l1a.y, vx, vy, l2a.x, l2a.y);
            if(theUtil.eq0(distsq, 1.0e-9)) {
                // Parameters of l2's ends along l1; after ordering, t1l2 records which end of l2
                // (0 or 1) comes first. For example, l1 from (0,0) to (2,0) and l2 from (3,0) to
                // (1,0) give t1 0.5 from l2b and t2 1.5, and the result is {0.5, 1.0}.
                double t1 = thunderheadeng.geometry.Inter2D.nearestTOnLine(l1a.x, l1a.y, vx, vy, l2a.x, l2a.y);
                double t2 = thunderheadeng.geometry.Inter2D.nearestTOnLine(l1a.x, l1a.y, vx, vy, l2b.x, l2b.y);
                double t1l2 = 0.0;
                if(t2 < t1) {
                    double temp = t2;
                    t2 = t1;
                    t1 = temp;
                    t1l2 = 1.0;
                }

                if(theUtil.le(t1, 1.0, 1.0e-9) && theUtil.ge0(t2, 1.0e-9)) {
                    return new double[] { Math.max(0.0, t1), t1l2 };
                }
            }

            return null;
        }

        // Parameters outside [0, 1] by more than 1e-9, for which clampTIfValid returns false,
        // reject the hit.
        if(!Util.clampTIfValid(st, 0.0, 1.0, 1.0e-9)) {
            return null;
        }

        return st;
    }

    /**
     * R-tree test for the part of the trace line that falls inside one face's bounds, with both
     * ends moved onto the face's plane along z.
     */
    private static class EdgeTreeTest implements ITest<AABox> {
        /**
         * When non-null, this box replaces the exact line test in test().
         */
        public AABox bounds;
        public Point3d p1;
        public Point3d p2;
        public Vector3d dir;

        // Returns true if the projected line segment intersects the faces bounds
        public boolean set(Face face, Point3d p1, Point3d p2) {
            AABox fbounds = face.getBounds();
            // Copies keep the caller's points unchanged while they are projected.
            p1 = new Point3d(p1);
            projectAlongZ(p1, p1, face.plane);
            p2 = new Point3d(p2);
            projectAlongZ(p2, p2, face.plane);

            Vector3d dir = Util3D.vector(p1, p2);
            double[] isect = Inter3D.lineAABoxIsect(p1, dir, fbounds.getMin(), fbounds.getMax(), 1.0e-9);
            if(isect == null) {
                return false;
            }

            // Clips the line's entry and exit parameters for the box to the segment [0, 1].
            double mint = Math.max(0, isect[0]);
            double maxt = Math.min(1.0, isect[1]);

            this.p1 = Util3D.linePoint(p1, dir, mint);
            this.p2 = Util3D.linePoint(p1, dir, maxt);
            this.dir = Util3D.vector(this.p1, this.p2);
            // A degenerate clip becomes a point box. A segment whose direction is within 1e-3 of
            // an axis, by dot product, is tested by its own bounding box; any other direction
            // leaves bounds null, so each node box is tested against the line itself.
            if(this.p1.epsilonEquals(this.p2, 1.0e-9)) {
                this.bounds = new AABox(p1);
            } else {
                Vector3d testVec = Util3D.normalize(this.dir);
                if(theUtil.eq(Math.abs(testVec.dot(GeomConstants.VEC3D_XPOS)), 1.0, 1.0e-3) ||
                   theUtil.eq(Math.abs(testVec.dot(GeomConstants.VEC3D_YPOS)), 1.0, 1.0e-3) ||
                   theUtil.eq(Math.abs(testVec.dot(GeomConstants.VEC3D_ZPOS)), 1.0, 1.0e-3)) {
                    this.bounds = new AABox();
                    bounds.add(this.p1,this.p2);
                } else {
                    this.bounds = null;
                }
            }

            return true;
        }

        @Override
        public Containment test(AABox bb) {
            // A set box gives a plain overlap test within 1e-9; otherwise the line must pass
            // through bb within its [0, 1] parameter range.
            if(bounds != null) {
                return bounds.test(bb, 1.0e-9);
            }

            double[] isect = Inter3D.lineAABoxIsect(p1, dir, bb.getMin(), bb.getMax(), 1.0e-9);
            if(isect == null) {
                return Containment.OUTSIDE;
            }

            return (theUtil.le(isect[0], 1.0, 1.0e-9) && theUtil.ge0(isect[1], 1.0e-9)) ? Containment.INTERSECTS : Containment.OUTSIDE;
        }
    }

    /**
     * One step of a trace: the face entered, the entry point p and its parameter t along
     * v->pOnEdge, linked to the step it came from.
     */
    private static class TraceNode {
        public final TraceNode parent;
        public final Face face;
        public final Point3d p;
        public final double t;

        public TraceNode(TraceNode parent, Face face, Point3d p, double t) {
            this.parent = parent;
            this.p = p;
            this.face = face;
            this.t = t;
        }

        /**
         * Walks the parent links, so the list runs from this node's point back to the start point
         * of the root.
         */
        public List<Point3d> toList() {
            ArrayList<Point3d> points = new ArrayList<>();
            TraceNode node = this;
            while(node != null) {
                points.add(node.p);
                node = node.parent;
            }

            return points;
        }
    }

    /**
     * Moves a point vertically onto the plane plane.x*x + plane.y*y + plane.z*z + plane.w = 0 by
     * solving for z. For example, coefficients (0, 0, 1, -2) put every point at z 2. A plane whose
     * z coefficient is exactly zero is vertical, so the point is copied unchanged. pOut may be the
     * same object as pIn, because z is computed before the set.
     */
    private static void projectAlongZ(Point3d pOut, Point3d pIn, Plane3d plane) {
        if(plane.z == 0.0) {
            pOut.set(pIn);
            return;
        }

        double newz = -(plane.w + plane.x*pIn.x + plane.y*pIn.y)/plane.z;
        pOut.set(pIn.x, pIn.y, newz);
    }

    /**
     * Writes the XY coordinates into a point the caller supplies; the overload below creates a new
     * point instead.
     */
    private static void to2d(Point3d p, Point2d p2d) {
        p2d.set(p.x, p.y);
    }

    private static Point2d to2d(Point3d p) {
        return new Point2d(p.x,p.y);
    }
}
