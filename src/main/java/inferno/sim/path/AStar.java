package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.SplitEdge;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.sim.path.PathGen.GoalDest;
import inferno.sim.path.PathGen.IDistFactor;
import inferno.sim.path.PathGen.IPathGen;
import inferno.sim.path.PathGen.IPathGoal;
import inferno.sim.path.PathGen.IPathResult;
import inferno.sim.path.PathGen.PathFailure;
import inferno.sim.path.PathGen.QuickTestResult;
import inferno.sim.path.PathGen.SearchConnection;
import inferno.util.IdSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.APredicate;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.MutableInt;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * Generates paths over a navigation mesh using the A* algorithm
 *
 */
public class AStar {
    @FunctionalInterface
    public static interface IGetNextNode {
        public MTSearchNode get(Mesh navMesh, SplitEdge[] sedges, TriPoint startPt, IPathGoal goal, double radius, int id,
                MTSearchNode parent, Tri dstTri, WingedEdge edge, boolean landedOnEdge, IDistFactor distFactor);
    }
    public static enum NextNodeType {
        MIDPOINT(AStar::getNextNodeMidpoint),
        CLOSEST_POINT(AStar::getNextNodeClosestPoint),
        STRING_PULL_FAST(AStar::getNextNodeStringPull),
        STRING_PULL_FULL(AStar::getNextNodeStringPullFull);

        public final IGetNextNode getNextNode;
        private NextNodeType(IGetNextNode getNextNode) {
            this.getNextNode = getNextNode;
        }
    }

    private static final NextNodeType DEFAULT_NEXT_NODE = NextNodeType.STRING_PULL_FAST;
    public static final IAStar DEFAULT_ASTAR_TYPE = new AStarSingle();

    private static final double DEF_SAMPLE_DIST = 0.5;
    private static final int DEF_MAX_SAMPLE_SEGS = 3;
    private static final int DEF_MIN_SAMPLE_SEGS = 1;

    public static interface IAStar extends IPathGen {
        @Override
        public IPathResult generatePath(Mesh navMesh, Tri startTri, WingedEdge startEdge, Vertex startNode, Point3d startPt, IPathGoal goal, double radius,
                double abortDist, Predicate<PathChange> pathFilter, Consumer<DebugInfo> dbgInfo);
    }

    private static MTSearchNode getNextNodeClosestPoint(Mesh mesh, SplitEdge[] sedges, TriPoint startPt, IPathGoal goal, double radius, int id,
            MTSearchNode parent, Tri dstTri, WingedEdge edge, boolean landedOnEdge, IDistFactor getDistFactor) {
        // get the closest point on this edge to the parent's point
        Point3d dstPt = getClosestPointOnEdge(edge, sedges[edge.id], parent.destpt);

        MTSearchNode node = MTSearchNode.newDestNode(id, sedges, parent, dstTri, edge, landedOnEdge, dstPt, parent.corner, goal, null, getDistFactor);
        return node;
    }

    private static MTSearchNode getNextNodeMidpoint(Mesh mesh, SplitEdge[] sedges, TriPoint startPt, IPathGoal goal, double radius, int id,
            MTSearchNode parent, Tri dstTri, WingedEdge edge, boolean landedOnEdge, IDistFactor getDistFactor) {
        Point3d dstPt = getMidpointOnEdge(edge, sedges[edge.id]);
        MTSearchNode node = MTSearchNode.newDestNode(id, sedges, parent, dstTri, edge, landedOnEdge, dstPt, parent.corner, goal, null, getDistFactor);
        return node;
    }

    private static MTSearchNode getNextNodeStringPullFull(Mesh mesh, SplitEdge[] sedges, TriPoint startPt, IPathGoal goal, double radius, int id,
            MTSearchNode parent, Tri dstTri, WingedEdge edge, boolean landedOnEdge, IDistFactor getDistFactor) {
        // compute Fitness for each child
        //      g = parent's g + segment length based on type
        //      h = heuristic based on type
        List<TriEdge> edges = new ArrayList<>();
        // The edge list runs from this edge back to the root and is reversed to start-to-end order
        // for string pulling.
        edges.add(new TriEdge(dstTri, edge));
        for(MTSearchNode node = parent; node != null; node = node.parent) {
            if(node.edge != null) {
                edges.add(new TriEdge(node.dstTri, node.edge));
            }
        }
        edges = theUtil.reverse(edges);

        // The goal is tested at the start point against this change, so goalReached is set only
        // when this edge itself carries a goal.
        Pair<GoalDest, Double> testResult = goal.testReached(new PathChange(landedOnEdge ? null : dstTri, edge, null), startPt.p);
        GoalDest goalReached = testResult != null ? testResult.v1 : null;
        List<TriPoint> points = StringPull.stringPullFixedStartPoint(mesh, edges, goalReached, startPt, goal, radius);
        TriPoint dstPt;
        double g, h;
        if(!points.isEmpty()) {
            // When the goal lies on this edge, the last pulled point is the node's position and
            // nothing remains to travel, so h is 0.
            if(goalReached != null && goalReached.edge == edge) {
                dstPt = points.get(points.size()-1);
                // g = length from start to dest (with dest == dstPt)
                g = PathGen.getPathLength(points);
                h = 0;
            } else if(points.size() >= 2) {
                // Otherwise the second last point is on this edge and the last point is the goal
                // target; the gap between them is the estimate h.
                dstPt = points.get(points.size()-2);

                // g = length from start to dstPt
                g = PathGen.getPathLength(points.subList(0, points.size()-1));
                // h = distance from dstPt to dest
                h = dstPt.p.distance(points.get(points.size()-1).p);
            } else {
                // a single point only: stay at the start point
                dstPt = startPt;
                g = 0;
                h = dstPt.p.distance(points.get(0).p);
            }
        } else {
            // no points found so we are trapped
            // this can happen if we entered the room via a point near a corner and we cannot move anywhere without hitting
            // a solid edge
            g = 0;
            // Trapped at the start: g stays 0 and h is the straight goal distance, so this node
            // still ranks against others.
            h = goal.getMinDistance(sedges, startPt.p);
            dstPt = startPt;
        }
        MTSearchNode node = new MTSearchNode(id, parent, dstTri, edge, landedOnEdge, dstPt.p, parent.corner,
                g, h, parent.destpt.distance(dstPt.p), null, getDistFactor);
        return node;
    }

    private static MTSearchNode getNextNodeStringPull(Mesh mesh, SplitEdge[] sedges, TriPoint startPt, IPathGoal goal, double radius, int id,
            MTSearchNode parent, Tri dstTri, WingedEdge edge, boolean landedOnEdge, IDistFactor getDistFactor) {

        Pair<CornerNode, Point3d> spresult = stringPullQuickAndDirty(mesh, sedges, goal, parent, edge, getDistFactor);
        CornerNode corner = spresult.v1;
        Point3d dstPt = spresult.v2;
        // g follows the string-pulled line from the corner, not the chain of edge points, so it
        // can be shorter than the sum of segments.
        double g = calcG(sedges, parent, dstPt, corner, getDistFactor);
        double h = goal.getDistance(sedges, corner.nearestGoal, dstPt);

        MTSearchNode node = new MTSearchNode(id, parent, dstTri, edge, landedOnEdge, dstPt, corner,
                g,  h, parent.destpt.distance(dstPt), null, getDistFactor);
        // Must run after construction, since the constructor copies the parent's filter and this
        // may replace it.
        applyEdgeFilter(node, dstTri, edge);
        return node;
    }

    private static class NextCorner {
        public final WingedEdge edge;
        public final Point3d edgePt;

        public NextCorner(WingedEdge edge, Point3d edgePt) {
            this.edge = edge;
            this.edgePt = edgePt;
        }
    }

    private static Pair<CornerNode, Point3d> stringPullQuickAndDirty(Mesh mesh, SplitEdge[] sedges, IPathGoal goal, MTSearchNode parent,
            WingedEdge edge, IDistFactor getDistFactor) {
        // we need to find the next corner not my next point
        // we need to find the line from the parents position to the next point (on the edge) such that it does not intersect the edge
        // find next corner level from the ancestor's containing the corner of the next node
        Pair<MTSearchNode, WingedEdge> testNode = new Pair<>(null, edge);
        CornerNode corner = parent.corner;
        // Advances the corner along the ancestor chain until the corner lies on the edge being
        // entered; each pass either returns or replaces the corner with a later one.
        while(corner.edge != testNode.v2) {
            // step 1 - find the next (or final) corner (stop condition) starting at the next test node
            Function<Pair<MTSearchNode, WingedEdge>, Pair<MTSearchNode, WingedEdge>> parentNode = p ->
                (p.v1 == null ? new Pair<>(parent, parent.edge) : new Pair<>(p.v1.parent, p.v1.parent.edge));
            NextCorner nextCorner = findNextCorner(mesh, sedges, corner, goal, testNode, p -> p.v2, parentNode);
            if(nextCorner == null) {
                // path is blocked, return next point in this node's edge on the shortest path
                Point3d dstPt = getClosestPointOnEdge(testNode.v2, sedges[testNode.v2.id], corner.nearestGoalPt.p);
                return new Pair<>(corner, dstPt);
            }
            WingedEdge nextCornerEdge = nextCorner.edge;
            Point3d nextCornerPt = nextCorner.edgePt;

            // if there is not a corner from the start point that has a better path to the goal, just return the end point
            if(nextCornerEdge == testNode.v2) {
                return new Pair<>(corner, nextCornerPt);
            }

            // step 2 - compute the new corner (using previous corner)

            // find the next corner value for this corner and test edge
            // 2a - get the goal distance to the dest point on the corner edge
            Pair<GoalDest, TriPoint> projected = goal.project(sedges, nextCornerPt);
            assert projected != null;

            // 2b - get this node's parent for the given corner edge
            MTSearchNode cornerNode = parent;
            // Finds the ancestor that crossed the new corner edge so g can be measured along that
            // node's chain.
            while(cornerNode != null && cornerNode.edge != nextCornerEdge) {
                cornerNode = cornerNode.parent;
            }
            assert cornerNode != null;

            // 2c - set the distance for this corner node: (parent g + distance from parent node to corner node pt)
            double cornerG = cornerNode != null ? calcG(sedges, cornerNode, nextCornerPt, corner, getDistFactor) :
                    (corner.g + corner.loc.distance(nextCornerPt));
            corner = new CornerNode(nextCornerEdge, nextCornerPt, cornerG, projected.v1, projected.v2);
        }
        // The loop is expected to return from inside; reaching here means the corner already lay
        // on the edge.
        assert(false);
        return new Pair<>(corner, corner.loc);
    }

    public static double getPathLength(MTSearchNode pathEnd) {
        return pathEnd.g;
    }

    public static List<TriEdge> getPathEdgePoints(MTSearchNode goalNode) {
        List<TriEdge> revPath = new ArrayList<>();
        WingedEdge prevEdge = null;
        while(goalNode != null) {
            // Consecutive nodes on the same edge, such as a goal copy of a node, add that edge
            // only once.
            if(goalNode.edge != null && goalNode.edge != prevEdge) {
                revPath.add(new TriEdge(goalNode.dstTri, goalNode.edge));
                prevEdge = goalNode.edge;
            }
            goalNode = goalNode.parent;
        }
        return theUtil.reverse(revPath);
    }

    public static Pair<MTSearchNode, List<TriEdge>> getPathEdgePointsAndRootNode(MTSearchNode goalNode) {
        List<TriEdge> revPath = new ArrayList<>();
        MTSearchNode root = null;
        WingedEdge prevEdge = null;
        while(goalNode != null) {
            // The last node visited is the root, which has no parent.
            root = goalNode;
            if(goalNode.edge != null && goalNode.edge != prevEdge) {
                revPath.add(new TriEdge(goalNode.dstTri, goalNode.edge));
                prevEdge = goalNode.edge;
            }
            goalNode = goalNode.parent;
        }
        return new Pair<>(root, theUtil.reverse(revPath));
    }

    public static class CornerNode implements Serializable {
        static final long serialVersionUID = 1L;

        public final WingedEdge edge;

        public final Point3d loc;
        public final double g;
        public final GoalDest nearestGoal;
        public final TriPoint nearestGoalPt;

        public CornerNode(WingedEdge edge, Point3d loc, double g, GoalDest nearestGoal, TriPoint nearestGoalPt) {
            this.edge = edge;
            this.loc = loc;
            this.g = g;
            this.nearestGoal = nearestGoal;
            this.nearestGoalPt = nearestGoalPt;
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this || (obj instanceof CornerNode && ((CornerNode)obj).edge == edge &&
                    ((CornerNode)obj).g == g && ((CornerNode)obj).loc.equals(loc));
        }
    }

    /*
     * MultiTraverse search node
     *      recursively contains:
     *          tri
     *          position
     *          edges there-to from root
     *
     */
    public static class MTSearchNode implements Comparable<MTSearchNode>, IPathHistory, Serializable {
        static final long serialVersionUID = 1L;

        public final int id; // unique id

        public final MTSearchNode parent;

        public final int pathCount;

        public final double g; // g is the cost to this node
        public final double f;  // f is the g + h
        public final double length; // length from the start node to this node

        public final WingedEdge edge; // the edge being traversed
        public final boolean landedOnEdge; // true if we landed on the edge

        public final Tri dstTri; // the tri being traversed
        public final Point3d destpt; // the point on the edge at this node

        public final CornerNode corner;

        public final GoalDest dest; // if this is arrival at a destination, this is the destination

        public Predicate<SearchConnection> edgeFilter; // used for transport nodes to filter edges containing doors at this node

        public final IDistFactor distFactor; // the distFactor to use between this node and the parent

        // we have to store the previous ancestor's room change node (if there is one)
        public final MTSearchNode ancestorRoomChange;
        public final int numAncestorRooms;

        public static MTSearchNode newDestNode(int id, SplitEdge[] sedges, MTSearchNode parent, Tri dstTri, WingedEdge edge, boolean landedOnEdge,
                Point3d dstPt, CornerNode corner, IPathGoal goal, GoalDest dest, IDistFactor distFactor) {
            // g adds the parent tri's weighted cost for the straight hop; h is the goal's minimum
            // distance from the new point.
            double distTraveled = parent.destpt.distance(dstPt);
            return new MTSearchNode(id, parent, dstTri, edge, landedOnEdge, dstPt, corner,
                    parent.g + PathGen.getCost(parent.dstTri, distTraveled), goal.getMinDistance(sedges, dstPt), distTraveled, dest, distFactor);
        }

        public MTSearchNode(int id, MTSearchNode parent, Tri dstTri, WingedEdge edge,
                boolean landedOnEdge, Point3d dstPt, CornerNode corner, double g, double h, double parentToThisDist, GoalDest dest, IDistFactor distFactor) {
            // A node may lack a tri only when it crosses an exit edge.
            assert dstTri != null || (edge != null && edge.isExit());
            this.id = id;
            this.parent = parent;
            this.dest = dest;
            this.edge = edge;
            this.landedOnEdge = landedOnEdge;
            this.dstTri = dstTri;
            this.destpt = dstPt;
            this.corner = corner;
            this.distFactor = distFactor;

            this.g = g;
            this.f = g+h;
            if(parent == null) {
                this.edgeFilter = Predicates.alwaysTrue();
                this.pathCount = 1;
                this.length = 0;
                this.ancestorRoomChange = null;
                this.numAncestorRooms = 0;
            } else {
                assert(parent.dstTri != null);
                this.pathCount = parent.pathCount + 1;
                this.length = parent.length + parentToThisDist;
                this.edgeFilter = parent.edgeFilter;
                // Records the nearest ancestor that entered a different room than the one before
                // it, so isVisited walks one node per room instead of every node.
                if(parent.dstTri != null && (parent.ancestorRoomChange == null || parent.dstTri.node != parent.ancestorRoomChange.dstTri.node)) {
                    this.ancestorRoomChange = parent;
                    this.numAncestorRooms = parent.numAncestorRooms+1;
                } else {
                    this.ancestorRoomChange = parent.ancestorRoomChange;
                    this.numAncestorRooms = parent.numAncestorRooms;
                }
            }
        }

        @Override
        public boolean isVisited(ANode room) {
            // If we are on an edge, assume we have not entered this node yet
            if(!landedOnEdge && destTri() != null && destTri().node == room) {
                return true;
            }

            // check all other parents that represent entering a room (using ancestorRoomChange field)
            MTSearchNode node = ancestorRoomChange;
            while(node != null) {
                assert(!node.landedOnEdge); // if landedOnEdge was true, it should have been linked to node.parent
                if(node.destTri() != null && node.destTri().node == room) {
                    return true;
                }
                node = node.ancestorRoomChange;
            }
            return false;
        }

        public boolean contains(WingedEdge edge) {
            MTSearchNode p = this;
            while(p != null) {
                if(edge == p.edge) {
                    return true;
                }
                p = p.parent;
            }
            return false;
        }

        public Tri destTri() { return dstTri; }
        public WingedEdge destEdge() { return edge; }
        public Point3d destPt() { return destpt; }
        public double distToDest() { return parent != null ? parent.destpt.distance(destpt) : 0; }

        public int getPathCount() {
            return pathCount;
        }

        @Override
        public int compareTo(MTSearchNode o) {
            // primary sort is on f so we search the lowest f scores first
            int result = Double.compare(this.f, o.f);
            // Equal f with equal fields compares as 0, which a TreeSet treats as a duplicate and
            // will not add.
            if(result == 0) {
                if(this.equals(o)) {
                    return 0;
                }
                // secondary sort is on path count -- so shorter connection paths are evaluated first
                int count1 = this.getPathCount();
                int count2 = o.getPathCount();
                assert id != o.id;
                if(count1 == count2) {
                    // Ids break the last tie so distinct nodes with the same f and pathCount are
                    // both kept in the TreeSet.
                    return Integer.signum(id-o.id);
                } else {
                    return Integer.signum(count1 - count2);
                }
            }
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if(obj == this) return true;
            else if(!(obj instanceof MTSearchNode)) return false;
            else {
                MTSearchNode node = (MTSearchNode)obj;
                boolean result = g == node.g &&
                        f == node.f &&
                        landedOnEdge == node.landedOnEdge &&
                        Objects.equals(dstTri, node.dstTri) &&
                        Objects.equals(edge, node.edge) &&
                        destpt.equals(node.destpt);
                return result;
            }
        }

        @SuppressWarnings("StringBufferReplaceableByString")
        @Override
        public String toString() {
            if(parent == null) {
                return new StringBuilder().append("Node[f=").append(s(f)).append(" pt=").append(destPt().toString()).append("]").toString();
            } else {
                return new StringBuilder().append("...Node[f=").append(s(f)).append(" pt=").append(destPt().toString()).append("]").toString();
            }
        }
        private double s(double d) {
            // Truncates toward zero to two decimals for display; e.g. 3.14159 prints as 3.14.
            int i = (int)(d*100);
            return (double)i/100;
        }
    }

    public static class AStarSuccess implements IPathResult {
        public final MTSearchNode node;
        public final GoalDest goalReached;
        public final boolean needsCleanup; // clean up parts of the node that can be cleaned up

        public AStarSuccess(MTSearchNode node, GoalDest goalReached, boolean needsCleanup) {
            this.node = node;
            this.goalReached = goalReached;
            this.needsCleanup = needsCleanup;
        }

        @Override
        public boolean isSuccessful() {
            return true;
        }

        @Override
        public double getLength() {
            double len = node.length;
            // When the goal is a point past this node's edge point, the final straight hop is
            // added to both length and cost.
            if(goalReached.point != null) {
                len += node.destpt.distance(goalReached.point.p);
            }
            return len;
        }

        @Override
        public double getCost() {
            double cost = node.g;
            if(goalReached.point != null) {
                cost += PathGen.getCost(goalReached.point.tri, node.destpt.distance(goalReached.point.p));
            }
            return cost;
        }

        @Override
        public List<TriPoint> getPoints() {
            // reverse the path
            List<TriPoint> rev = new ArrayList<>();
            MTSearchNode n = node;
            // An exit edge has no tri, so the parent's tri, or else the edge's adjacent tri, is
            // used for the final point.
            if(node.dstTri == null) {
                // reached an exit transition edge
                assert goalReached.edge != null && goalReached.edge.isExit(); // else node.dstTri should not be null
                Tri lastTri = node.parent != null ? node.parent.dstTri : node.edge.getAdjTri(null);
                assert lastTri != null;
                rev.add(new TriPoint(lastTri, node.destpt, node.edge));
                n = node.parent;
            } else if(goalReached.point != null) {
                // need to add the goal point to the path
                TriPoint lastNodePt = new TriPoint(node.dstTri, node.destpt, node.edge);
                // The goal point is skipped when it coincides with the node's point within 1e-12,
                // to avoid a zero-length last segment.
                if(!goalReached.point.tolEquals(lastNodePt, 1e-12)) {
                    rev.add(goalReached.point);
                }
                rev.add(lastNodePt);
                n = node.parent;
            }
            while(n != null) {
                assert n.dstTri != null;
                rev.add(new TriPoint(n.dstTri, n.destpt, n.edge));
                n = n.parent;
            }
            return theUtil.reverse(rev);
        }

        @Override
        public int getFailureCodes() {
            return 0;
        }
    }

    /*
     * helpers to print the data of each node on a path
     */
    private static <T> void printNodeData(MTSearchNode node, Function<MTSearchNode, T> mapper) {
        while(node != null) {
            System.out.println(mapper.apply(node));
            node = node.parent;
        }
    }

    @SuppressWarnings("unused")
    private static void printPoints(MTSearchNode node) {
        printNodeData(node, n -> n.destpt);
    }

    @SuppressWarnings("unused")
    private static void printEdges(MTSearchNode node) {
        printNodeData(node, n -> n.edge);
    }

    @SuppressWarnings("unused")
    private static void printGs(MTSearchNode node) {
        printNodeData(node, n -> n.g);
    }

    @SuppressWarnings("unused")
    private static void printFs(MTSearchNode node) {
        printNodeData(node, n -> n.f);
    }

    /************************************************************************************
     *
     * Implementations of A* follow
     *
     */
    public static IPathResult getPathAStarDetailed(Mesh navMesh, Tri startTri, WingedEdge startEdge,  Vertex startVertex, Point3d startPt,
            IPathGoal goal, double radius, double abortDist, Predicate<PathChange> pathFilter, Consumer<DebugInfo> dbgInfo) {
        return DEFAULT_ASTAR_TYPE.generatePath(navMesh, startTri, startEdge, startVertex, startPt, goal, radius, abortDist, pathFilter, dbgInfo);
    }

    private static int getStartNodes(SplitEdge[] sedges, int startid, Point3d startPt, Tri startTri,
            WingedEdge startEdge, Vertex startVertex, IPathGoal goal, Predicate<PathChange> pathFilter,
            Collection<MTSearchNode> open, Set<WingedEdge> closed) {
        // add a start node for every edge touching the start point (or for the start tri if none touch it)
        TriEdge[] edges = Mesh.getTouchingEdges(startTri, startEdge, startVertex, startPt);
        if(edges.length == 0) {
            if(pathFilter.test(new PathChange(startTri, null))) {
                open.add(getStartNode(sedges, startid++, goal, startTri, null, false, startPt));
            }
        } else {
            PathChange pc = new PathChange();
            for(TriEdge edge : edges) {
                // might be solid from tri or edge or both -- at least one will be false if pathFilter is correctly coded
                boolean landedOnEdge = false;
                // A start on an edge may be refused for the tri but allowed for the edge alone;
                // then the start node stays on the edge.
                if(!pathFilter.test(pc.set(edge.tri, edge.edge))) {
                    if(!pathFilter.test(pc.set(null, edge.edge))) {
                        continue;
                    }
                    landedOnEdge = true;
                }
                // Touching edges whose shortened form is not travellable give no start node;
                // accepted ones are closed so the search does not re-cross them.
                if(sedges[edge.edge.id] == null || sedges[edge.edge.id].isTravellable()) {
                    closed.add(edge.edge);
                    open.add(getStartNode(sedges, startid++, goal, edge.tri, edge.edge, landedOnEdge, startPt));
                }
            }
        }
        // The next free id is returned so ids stay unique across start and later nodes.
        return startid;
    }

    /**
     * A single point A* implementation
     *
     * This algorithm results in paths that are correct, but might take inefficient paths on the way to the goal edge.
     */
    public static class AStarSingle implements IAStar, Serializable {
        private static final long serialVersionUID = 1L;

        public final IGetNextNode nextNode;

        public AStarSingle() {
            this(DEFAULT_NEXT_NODE.getNextNode);
        }
        public AStarSingle(IGetNextNode nextNode) {
            this.nextNode = nextNode;
        }

        @Override
        public IPathResult generatePath(Mesh navMesh, Tri startTri, WingedEdge startEdge, Vertex startVertex, Point3d startPt,
                IPathGoal goal, double radius, double abortDist, Predicate<PathChange> pathFilter, Consumer<DebugInfo> dbgInfo) {
            // A missing start tri is reported with code 8, the same code used when the goal is
            // beyond abortDist.
            if(startTri == null) return new PathFailure(8);

            SplitEdge[] sedges = navMesh.getShortenedEdges(radius);

            double minStartDist = goal.getMinDistance(sedges, startPt);
            // An infinite minimum distance means no goal is reachable even ignoring geometry,
            // reported as code 2.
            if(Double.isInfinite(minStartDist))
                return new PathFailure(2); // no path possible ignoring geometry
            if(minStartDist > abortDist)
                return new PathFailure(8);

            Consumer<MTSearchNode> debugNodes = node -> {};
            if(dbgInfo != null) {
                DebugInfo di = new DebugInfo(goal);
                debugNodes = node -> {
                    di.openedNodes.add(node);
                };
                dbgInfo.accept(di);
            }
            // Ordered by compareTo: lowest f first, then shorter pathCount, then lower id, so no
            // two distinct nodes compare equal.
            TreeSet<MTSearchNode> open = new TreeSet<>();
            Set<WingedEdge> closed = new IdSet<>();
            Map<WingedEdge, MTSearchNode> edgeNodes = new LinkedIdentityHashMap<>();
            int failures = 0;
            MTSearchNode goalNode = null;
            GoalDest reachResult = null;

            MutableInt nodeid = new MutableInt(); // unique id of each tentative node


            nodeid.set(getStartNodes(sedges, nodeid.val, startPt, startTri, startEdge, startVertex, goal, pathFilter, open, closed));
            TriPoint startTriPt = new TriPoint(startTri, startPt);

            // One PathChange is reused for each filter and goal test; it must not be held by the
            // filter or goal past the call.
            PathChange pc = new PathChange(); // re-use same path change object to avoid loads of allocations
            BiConsumer<WingedEdge, MTSearchNode> addTentativeNode = (edge, tentativeNode) -> {
                if(tentativeNode == null) return;
                // Candidates whose estimate f already exceeds abortDist are dropped, which bounds
                // the search.
                if(tentativeNode.f > abortDist) return; // ignore
                // Only one tentative node per edge is kept; a later one replaces it only with a
                // strictly lower g, so ties keep the earlier node.
                final MTSearchNode existingNode = edgeNodes.get(edge);
                if(existingNode == null || tentativeNode.g < existingNode.g) {
                    if(existingNode != null) {
                        // Removal must come before adding the better node because the TreeSet keys
                        // on f; a stale node left in would be expanded as well.
                        open.remove(existingNode);
                    }
                    open.add(tentativeNode);
                    edgeNodes.put(edge, tentativeNode);
                    // The id counter only advances when a node is stored, so discarded candidates
                    // may share an id with the next one; ids stay unique among nodes in the open
                    // set.
                    nodeid.preInc();
                }
            };
            while(!open.isEmpty()) {
                final MTSearchNode node =  open.pollFirst();
                debugNodes.accept(node);

                // A node carrying dest is the queued goal copy; being polled first means no
                // cheaper open node remains.
                if(node.dest != null) {
                    goalNode = node;
                    reachResult = node.dest;
                    break;
                }
                final WingedEdge crossedEdge = node.destEdge();

                // test if we have reached a goal exactly at this point on this edge
                Pair<GoalDest, Double> result = goal.testReached(
                        pc.set(node.landedOnEdge ? null : node.destTri(), crossedEdge, node), node.destpt);
                if(result != null) {
                    // A goal distance within 1e-6 counts as reached at this very point; otherwise
                    // a copy of the node carrying the goal and its remaining distance as h is
                    // queued, so it is accepted only when it is the cheapest open node.
                    if(theUtil.eq0(result.v2, 1e-6)) {
                        // reached goal exactly at this point
                        goalNode = node;
                        reachResult = result.v1;
                        break;
                    }
                    // The entry is removed first so the goal copy is not compared against this
                    // node and rejected for having an equal g.
                    edgeNodes.remove(crossedEdge); // clear this entry from goal node so we can add the new one
                    addTentativeNode.accept(crossedEdge, new MTSearchNode(nodeid.val, node.parent, node.dstTri, node.edge, node.landedOnEdge, node.destpt, node.corner,
                            node.g, result.v2,
                            node.parent != null ? node.length - node.parent.length : node.length, result.v1, node.distFactor));
                }

                // A node that stopped on an edge, or crossed an exit edge with no tri, has no tri
                // whose connections could be expanded.
                if(node.landedOnEdge || node.dstTri == null) continue;  // landed on an edge does not have adjacent edges

                // cross the edge to an adjacent tri
                if(crossedEdge != null) {
                    // Once a node's edge is expanded it is closed, so no other path reaches it
                    // again; this is what makes AStarSingle keep one route per edge.
                    closed.add(crossedEdge);
                    edgeNodes.remove(crossedEdge);
                }

                for(SearchConnection connection : node.dstTri.searchConnections) {
                    if(!node.edgeFilter.test(connection)) {
                        continue; // this edge is filtered for this node's path (i.e. a very limited set of doors)
                    }
                    WingedEdge edge = connection.edge;
                    if(edge == crossedEdge || closed.contains(edge)) {
                        continue; // already crossed the edge or already crossed the edge via a different adjacent tri
                    } else if(edge.isBoundary()) {
                        // failures is a bit set: 1 means a boundary was hit, 2 a zero-length
                        // shortened edge, 4 a path filter rejection. The caller receives it as
                        // PathFailure.
                        failures |= 1;
                        continue; // at the boundary
                    }
                    SplitEdge sedge = sedges[edge.id];
                    if(sedge != null && sedge.splits.length == 0) {
                        failures |= 2;
                        continue; // shortened edge is of zero length
                    }
                    // check path filter for adjacent connection
                    boolean landedOnEdge = false;
                    Tri adjTri = connection.tri;
                    // The connection is tried first as entering the adjacent tri; if that is
                    // refused but the edge alone passes, the node stops on the edge without
                    // entering the tri.
                    if(!pathFilter.test(pc.set(adjTri, edge, node))) {
                        // With no adjacent tri the second test is skipped, so such an edge can
                        // never be landed on.
                        if(adjTri == null || !pathFilter.test(pc.set(null, edge, node))) {
                            failures |= 4;
                            continue;
                        }
                        landedOnEdge = true; // neighbour tri is null
                    }
                    MTSearchNode tentativeNode = nextNode.get(navMesh, sedges, startTriPt, goal, radius, nodeid.val, node, adjTri, edge, landedOnEdge, connection.distFactor);
                    addTentativeNode.accept(edge, tentativeNode);
                }
            }
            if(goalNode != null) {
                return new AStarSuccess(goalNode, reachResult, true);
            }
            return new PathFailure(failures);
        }
    }

    /**
     * A single point A* implementation that generates very little garbage
     */
    public static QuickTestResult quickTestPath(Mesh navMesh, Tri startTri, WingedEdge startEdge,  Vertex startVertex, Point3d startPt,
            IPathGoal goal, double radius, Predicate<PathChange> pathFilter) {
        if(startTri == null) return QuickTestResult.NO_PATH;

        SplitEdge[] sedges = navMesh.getShortenedEdges(radius);

        double minStartDist = goal.getMinDistance(sedges, startPt);
        if(Double.isInfinite(minStartDist))
            return QuickTestResult.NO_PATH; // no path possible ignoring geometry

        TreeSet<MTSearchNode> open = new TreeSet<>();
        Set<WingedEdge> closedEdges = new IdSet<>();

        MutableInt nodeid = new MutableInt(); // unique id of each tentative node

        nodeid.set(getStartNodes(sedges, nodeid.val, startPt, startTri, startEdge, startVertex, goal, pathFilter, open, closedEdges));
        TriPoint startTriPt = new TriPoint(startTri, startPt);

        final PathChange pc = new PathChange();
        BiConsumer<WingedEdge, MTSearchNode> addTentativeNode = (edge, tentativeNode) -> {
            if(tentativeNode == null) return;
            open.add(tentativeNode);
            // Edges are closed as soon as they are queued, so each edge is entered at most once
            // and no cost comparison is made.
            closedEdges.add(edge);
            nodeid.preInc();
        };
        while(!open.isEmpty()) {
            final MTSearchNode node =  open.pollFirst();

            final WingedEdge crossedEdge = node.destEdge();

            // test if we have reached a goal exactly at this point on this edge
            GoalDest result = goal.quickTestReached(
                    pc.set(node.landedOnEdge ? null : node.destTri(), crossedEdge, node));

            if(result != null) {
                return QuickTestResult.UNKNOWN;
            }

            if(node.landedOnEdge || node.dstTri == null) continue;  // landed on an edge does not have adjacent edges

            Consumer<SearchConnection> visitConnection = connection -> {
                if(!node.edgeFilter.test(connection)) {
                    return; // this edge is filtered for this node's path (i.e. a very limited set of doors)
                }
                WingedEdge edge = connection.edge;
                if(edge == crossedEdge || closedEdges.contains(edge)) {
                    return; // already crossed the edge or already crossed the edge via a different adjacent tri
                } else if(edge.isBoundary()) {
                    return; // at the boundary
                }
                SplitEdge sedge = sedges[edge.id];
                if(sedge != null && sedge.splits.length == 0) {
                    return; // shortened edge is of zero length
                }
                // check path filter for adjacent connection
                boolean landedOnEdge = false;
                Tri adjTri = connection.tri;
                if(!pathFilter.test(pc.set(adjTri, edge, node))) {
                    if(adjTri == null || !pathFilter.test(pc.set(null, edge, node))) {
                        return;
                    }
                    landedOnEdge = true; // neighbour tri is null
                }
                MTSearchNode tentativeNode = getNextNodeMidpoint(navMesh, sedges, startTriPt, goal, radius, nodeid.val, node, adjTri, edge, landedOnEdge, connection.distFactor);
                addTentativeNode.accept(edge, tentativeNode);
            };

            // cross the edge to an adjacent tri
            for(SearchConnection connection: node.dstTri.searchConnections) {
                // if it is virtual and to another room it is a transport node
                // physical transitions are calculated and virtual transitions on the same room are not important
                if(!connection.isVirtual || connection.tri.node == node.dstTri.node) {
                    continue;
                }
                visitConnection.accept(connection);
            }

            // check all doors of this room
            for(WingedEdge door : node.dstTri.node.getDoorEdges()) {
                // The door just crossed and internal doors are skipped.
                if(door == node.edge || door.isInternal()) {
                    continue;
                }
                // The door is crossed from this room to the tri on its far side.
                visitConnection.accept(PathGen.physicalConnection(door, door.getDestTri(door.getDir(node.dstTri.node).opposite())));
            }
        }
        return QuickTestResult.NO_PATH;
    }

    public static class AStarStringPull implements IAStar, Serializable {
        private static final long serialVersionUID = 1L;


        @Override
        public IPathResult generatePath(Mesh navMesh, Tri startTri, WingedEdge startEdge, Vertex startVertex, Point3d startPt,
                IPathGoal goal, double radius, double abortDist, Predicate<PathChange> pathFilter, Consumer<DebugInfo> dbgInfo) {
            if(startTri == null) return new PathFailure(8);

            SplitEdge[] sedges = navMesh.getShortenedEdges(radius);

            double minStartDist = goal.getMinDistance(sedges, startPt);
            if(Double.isInfinite(minStartDist))
                return new PathFailure(2); // no path possible ignoring geometry
            if(minStartDist > abortDist)
                return new PathFailure(8);

            Consumer<MTSearchNode> debugNodes = node -> {};
            if(dbgInfo != null) {
                DebugInfo di = new DebugInfo(goal);
                debugNodes = node -> {
                    di.openedNodes.add(node);
                };
                dbgInfo.accept(di);
            }
            TreeSet<MTSearchNode> open = new TreeSet<>();
            int failures = 0;
            MTSearchNode goalNode = null;
            GoalDest reachResult = null;

            int nodeid = 0;

            nodeid = getStartNodes(sedges, nodeid, startPt, startTri, startEdge, startVertex, goal, pathFilter, open, new IdentityHashSet<>());

            final PathChange pc = new PathChange(); // re-use same path change object to avoid loads of allocations
            while(!open.isEmpty()) {
                MTSearchNode node =  open.pollFirst();
                debugNodes.accept(node);

                final WingedEdge crossedEdge = node.destEdge();

                // test if we have reached a goal exactly at this point on this edge
                Pair<GoalDest, Double> result = goal.testReached(
                        pc.set(node.landedOnEdge ? null : node.destTri(), crossedEdge, node), node.destpt);
                if(result != null) {
                    // This search only stops on exact goal hits, so goals that report a remaining
                    // distance are not supported.
                    assert result.v2 == 0 : String.format("%s cannot be used with goal type: %s", getClass().getSimpleName(), goal.getClass().getSimpleName());
                    goalNode = node;
                    reachResult = result.v1;
                    break;
                }

                if(node.landedOnEdge || node.dstTri == null) continue;  // landed on an edge does not have adjacent edges

                // cross the edge to an adjacent tri
                for(SearchConnection connection: node.dstTri.searchConnections) {
                    if(!node.edgeFilter.test(connection)) {
                        continue; // this edge is filtered for this node's path (i.e. a very limited set of doors)
                    }
                    WingedEdge edge = connection.edge;
                    // Revisits are blocked only along this node's own path, so the same edge may
                    // be opened by many paths.
                    if(node.contains(edge)) {
                        continue; // already crossed the edge on this node's path
                    } else if(edge.isBoundary()) {
                        failures |= 1;
                        continue; // at the boundary
                    }
                    SplitEdge sedge = sedges[edge.id];
                    if(sedge != null && sedge.splits.length == 0) {
                        failures |= 2;
                        continue; // shortened edge is of zero length
                    }
                    // check path filter for adjacent connection
                    Tri adjTri = connection.tri;
                    boolean landedOnEdge = false;
                    if(!pathFilter.test(pc.set(adjTri, edge, node))) {
                        if(adjTri == null || !pathFilter.test(pc.set(null, edge, node))) {
                            failures |= 4;
                            continue;
                        }
                        landedOnEdge = true; // neighbour tri is null
                    }
                    MTSearchNode tentativeNode = getNextNodeStringPullFull(navMesh, sedges, new TriPoint(startTri, startPt), goal, radius, nodeid, node, adjTri, edge, landedOnEdge, connection.distFactor);
                    if(tentativeNode.f > abortDist) continue; // too far to traverse
                    open.add(tentativeNode);
                    nodeid++;
                }
            }
            if(goalNode != null) {
                return new AStarSuccess(goalNode, reachResult, false);
            }
            return new PathFailure(failures);
        }
    }

    /**
     * sampled A* implementation: several points are sampled along each crossed edge
     */
    public static class AStarSampled implements IAStar, Serializable {
        private static final long serialVersionUID = 1L;

        public final int minSamples;
        public final int maxSamples;
        public final double sampleDist;

        public AStarSampled() {
            this(DEF_MIN_SAMPLE_SEGS, DEF_MAX_SAMPLE_SEGS, DEF_SAMPLE_DIST);
        }
        public AStarSampled(int minSamples, int maxSamples, double sampleDist) {
            this.minSamples = minSamples;
            this.maxSamples = maxSamples;
            this.sampleDist = sampleDist;
        }

        @Override
        public IPathResult generatePath(Mesh navMesh, Tri startTri, WingedEdge startEdge, Vertex startVertex, Point3d startPt,
                IPathGoal goal, double radius, double abortDist, Predicate<PathChange> pathFilter, Consumer<DebugInfo> dbgInfo) {
            if(startTri == null) return new PathFailure(8);

            SplitEdge[] sedges = navMesh.getShortenedEdges(radius);

            double minStartDist = goal.getMinDistance(sedges, startPt);
            if(Double.isInfinite(minStartDist))
                return new PathFailure(2); // no path possible ignoring geometry
            if(minStartDist > abortDist)
                return new PathFailure(8);

            Consumer<MTSearchNode> debugNodes = node -> {};
            if(dbgInfo != null) {
                DebugInfo di = new DebugInfo(goal);
                debugNodes = node -> {
                    di.openedNodes.add(node);
                };
                dbgInfo.accept(di);
            }
            TreeSet<MTSearchNode> open = new TreeSet<>();
            Map<WingedEdge, List<MTSearchNode>> edgeNodes = new HashMap<>();
            int failures = 0;
            MTSearchNode goalNode = null;
            GoalDest reachResult = null;

            int nodeid = 0;

            nodeid = getStartNodes(sedges, nodeid, startPt, startTri, startEdge, startVertex, goal, pathFilter, open, new IdentityHashSet<>());

            final double[] fullSeg = {0, 1};
            final PathChange pc = new PathChange(); // re-use same path change object to avoid loads of allocations
            while(!open.isEmpty()) {
                MTSearchNode node =  open.pollFirst();
                debugNodes.accept(node);

                final WingedEdge crossedEdge = node.destEdge();

                // test if we have reached a goal exactly at this point on this edge
                Pair<GoalDest, Double> result = goal.testReached(
                        pc.set(node.landedOnEdge ? null : node.destTri(), crossedEdge, node), node.destpt);
                if(result != null) {
                    assert result.v2 == 0 : String.format("%s cannot be used with goal type: %s", getClass().getSimpleName(), goal.getClass().getSimpleName());
                    goalNode = node;
                    reachResult = result.v1;
                    break;
                }

                if(node.landedOnEdge || node.dstTri == null) continue;  // landed on an edge does not have adjacent edges

                // cross the edge to an adjacent tri
                for(SearchConnection connection: node.dstTri.searchConnections) {
                    if(!node.edgeFilter.test(connection)) {
                        continue; // this edge is filtered for this node's path (i.e. a very limited set of doors)
                    }
                    WingedEdge edge = connection.edge;
                    // Only an immediate back-crossing is blocked; samples per edge are limited by
                    // edgeNodes instead.
                    if(edge == crossedEdge) {
                        continue; // already crossed the edge
                    } else if(edge.isBoundary()) {
                        failures |= 1;
                        continue; // at the boundary
                    }
                    SplitEdge sedge = sedges[edge.id];
                    if(sedge != null && sedge.splits.length == 0) {
                        failures |= 2;
                        continue; // shortened edge is of zero length
                    }
                    // check path filter for adjacent connection
                    Tri adjTri = connection.tri;
                    boolean landedOnEdge = false;
                    if(!pathFilter.test(pc.set(adjTri, edge, node))) {
                        if(adjTri == null || !pathFilter.test(pc.set(null, edge, node))) {
                            failures |= 4;
                            continue;
                        }
                        landedOnEdge = true; // neighbour tri is null
                    }
                    final List<MTSearchNode> newEdgeNodes = edgeNodes.computeIfAbsent(edge, e -> new ArrayList<>());
                    // Null marks the first visit to this edge, when samples are appended rather
                    // than compared.
                    final List<MTSearchNode> existingEdgeNodes = newEdgeNodes.isEmpty() ? null : newEdgeNodes;
                    int ix=0;
                    // A missing split edge means the whole edge is usable, treated as the single
                    // span [0, 1].
                    final double segs[] = sedge == null ? fullSeg : sedge.splits;
                    // splits holds pairs of start and end parameters, so m steps by two per span.
                    for(int m=0;m<segs.length;) {
                        final double t1 = segs[m++];
                        final double t2 = segs[m++];
                        final double elen = edge.base.length();
                        // Sample count is the split's length over sampleDist, rounded up and
                        // clamped to [minSamples, maxSamples]; e.g. t from 0.2 to 0.8 on a 4.0
                        // edge with sampleDist 0.5 gives ceil(4.8) = 5, clamped to 3.
                        final int nsegs = Math.min(Math.max(minSamples, (int)Math.ceil((t2-t1)*elen/sampleDist)), maxSamples);
                        // Samples sit at the centre of each of nsegs equal sub-intervals; with
                        // nsegs 3 the parameters are 1/6, 1/2 and 5/6 of the way from t1 to t2, so
                        // the split's ends are never sampled.
                        final double toffset = (0.5/nsegs);
                        final double insamples = 1d / nsegs;
                        for(int n=0;n<nsegs;++n,++ix) {
                            final double t = theUtil.lerp(t1, t2, toffset + (n*insamples));
                            Point3d p = edge.base.get(t);

                            // Relies on every expansion over this edge producing the same number
                            // of samples in the same order, so index ix names the same point each
                            // time; sedge is fixed per edge and radius, so the counts repeat.
                            MTSearchNode existingNode = existingEdgeNodes != null ? existingEdgeNodes.get(ix) : null;

                            // get g score
                            double distTraveled = node.destpt.distance(p);
                            double g = node.g + PathGen.getCost(node.dstTri, distTraveled);

                            // get h score
                            double h = existingNode != null ? (existingNode.f-existingNode.g) : goal.getMinDistance(sedges, p);

                            double f = g+h;
                            // A sample over abortDist is skipped; on the first expansion a null
                            // placeholder keeps its index so later lookups stay aligned.
                            if(f > abortDist) {
                                if(existingEdgeNodes == null) newEdgeNodes.add(null);
                                continue; // too far to traverse
                            }

                            if(existingNode == null) {
                                MTSearchNode tentativeNode = new MTSearchNode(nodeid++, node, adjTri, edge, landedOnEdge, p, node.corner,
                                        g, h, distTraveled, null, connection.distFactor);
                                open.add(tentativeNode);
                                if(existingEdgeNodes == null) {
                                    newEdgeNodes.add(tentativeNode);
                                } else {
                                    existingEdgeNodes.set(ix, tentativeNode);
                                }
                                // The first expansion over an edge appends in sample order, which
                                // fixes the index layout used by later expansions.
                                continue; // new node - go to the top of the list
                            }
                            // only override if g is less than the previous node's g
                            if(g < existingNode.g) {
                                // The old node must leave the TreeSet before its replacement goes
                                // in; the set orders by f, so a stale entry would still be polled.
                                open.remove(existingNode);
                                MTSearchNode tentativeNode = new MTSearchNode(nodeid++, node, adjTri, edge, landedOnEdge, p, node.corner,
                                        g, h, distTraveled, null, connection.distFactor);
                                open.add(tentativeNode);
                                existingEdgeNodes.set(ix, tentativeNode);
                            }
                        }
                    }
                }
            }
            if(goalNode != null) {
                return new AStarSuccess(goalNode, reachResult, true);
            }
            return new PathFailure(failures);
        }
    }

    public static class DebugInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public final List<MTSearchNode> openedNodes = new ArrayList<>();
        public final IPathGoal goal;
        public DebugInfo(IPathGoal goal) {
            this.goal = goal;
        }
    }

    /**
     * @return the next corner edge and its point, or null if there is no next corner
     */
    private static <T> NextCorner findNextCorner(Mesh mesh, SplitEdge[] sedges, CornerNode prevCorner, IPathGoal goal, T nextNode,
            Function<T, WingedEdge> getEdge, Function<T, T> getParent) {
        Point3d endPt = prevCorner.nearestGoalPt.p;
        // test the shortest path from the start point to the current node
        WingedEdge cornerEdge = prevCorner.edge;

        T node = nextNode;
        double[] st = new double[2];
        // Walks from the given node toward the root, testing whether the line from the corner to
        // endPt passes each crossed edge, and stops at the corner's own edge.
        while(node != null && getEdge.apply(node) != null && getEdge.apply(node) != prevCorner.edge) {
            Pair<Boolean, Point3d> cresult = StringPull.classifySPEdge(prevCorner.loc, endPt, getEdge.apply(node), sedges, st);
            assert(cresult != null);
            if(cresult.v1) {
               // move to the next segment
               endPt = cresult.v2;
               cornerEdge = getEdge.apply(node);
               node = getParent.apply(node);
            } else if(cornerEdge == prevCorner.edge){
               // we found the next corner
                WingedEdge edge = getEdge.apply(nextNode);
                // If the blocking edge is the next node's own edge, the crossing point is used
                // directly; otherwise the nearest usable point on that edge to endPt is used.
                Point3d testEdgePt = nextNode == node ? cresult.v2 : getClosestPointOnEdge(edge, sedges[edge.id],  endPt);
               return new NextCorner(edge, testEdgePt);
            } else {
               // line of sight test failed - break from loop to keep cornerEdge and endPt
               break;
            }
        }
        // if there is a corner, return the test edge (at the next corner)
        return cornerEdge != prevCorner.edge ? new NextCorner(cornerEdge, endPt) : null;
    }

    private static double calcG(SplitEdge[] sedges, MTSearchNode node, Point3d endPt, CornerNode startCorner, IDistFactor getDistFactor) {
        // compute distance to endPt using shortest path traversal using the g of startCorner's parent
        // while parent is not startEdge, if distFactor changes, we need to take an intersection with the next edge
        double[] st = new double[2];

        // The factor of the tri being entered applies to the last stretch of the line, measured
        // back from endPt.
        double distFactor = getDistFactor.getDistFactor(node.dstTri);
        double totDist = 0;
        // Walks back to the corner's edge; each change in distance factor splits the straight line
        // at that edge so every piece is weighted by its own factor.
        while(node.edge != null && node.edge != startCorner.edge && node.parent != null) {
            double triFactor = node.distFactor.getDistFactor(node.parent.dstTri); // get changed in distFactor
            if(distFactor != triFactor) {
                // distFactor has changed
                // get the intersection with the next edge
                Pair<Boolean, Point3d> cresult = StringPull.classifySPEdge(startCorner.loc, endPt, node.edge, sedges, st);
                // add the distance from the end point to this point
                Point3d isectPt = cresult.v2;
                double segmentDist = isectPt.distance(endPt);
                // e.g. a 2.0 segment in a tri with factor 1.5 adds 3.0 before the factor switches
                // to the earlier tri's value.
                totDist += segmentDist * distFactor;
                // update the distFactor and continue
                distFactor = triFactor;
                endPt = isectPt;
            }
            node = node.parent;
        }
        double finalDist = startCorner.loc.distance(endPt);
        totDist += finalDist * distFactor;
        // g is the corner's g plus the factor-weighted length of the straight line from the corner
        // to the end point.
        return startCorner.g + totDist;
    }

    /**
     * returns the closest point on the edge to p
     *
     * @param sedge the split edge to restrict which part of the edge we are evaluating
     */
    private static Point3d getClosestPointOnEdge(WingedEdge edge, SplitEdge sedge, Point3d p) {
        // get the closest point on this edge to the given point
        double neart = Inter3D.nearestTOnLineSeg(edge.base.n1.p, edge.base.n2.p, p);
        if(sedge == null) {
            return Util3D.linesegPoint(edge.base.n1.p, edge.base.n2.p, neart);
        } else {
            // The nearest parameter on the full edge is moved into the closest usable split, so
            // the point respects the shortened edge for this radius.
            double sedget = sedge.findClosest(neart);
            // find the closest split that contains neart
            assert(!Double.isNaN(sedget));
            return sedge.get(sedget);
        }
    }

    private static Point3d getMidpointOnEdge(WingedEdge edge, SplitEdge sedge) {
        // get the midpoint of this edge (or the closest travellable point to it)
        if(sedge == null) {
            return edge.base.midpoint();
        } else {
            // The midpoint parameter 0.5 is moved into the nearest usable split, as the real
            // midpoint may be clipped away.
            double sedget = sedge.findClosest(0.5);
            // find the closest split to the midpoint
            assert(!Double.isNaN(sedget));
            return sedge.get(sedget);
        }
    }

    private static MTSearchNode getStartNode(SplitEdge[] sedges, int id, IPathGoal goal, Tri startTri, WingedEdge startEdge, boolean landedOnEdge, Point3d startPt) {
        Pair<GoalDest, TriPoint> projected = goal.project(sedges, startPt);
        assert projected != null;
        MTSearchNode node = new MTSearchNode(id, null, startTri, startEdge, landedOnEdge, startPt,
                new CornerNode(startEdge, startPt, 0, projected.v1, projected.v2),
                0, goal.getDistance(sedges, projected.v1, startPt), 0, null, PathGen.DEFAULT_DIST_FACTOR);
        applyEdgeFilter(node, startTri, startEdge);
        return  node;
    }

    /**
     * Mutates the MTSearchNode to filter edges coming from certain transport doors
     */
    private static void applyEdgeFilter(MTSearchNode node, Tri tri, WingedEdge edge) {
        // if at a transport door of a transport room, filter the doors adjacent to that room
        if(tri != null && tri.node != null && tri.node.isTransportNode()) {
            // Only a node arriving through a transport door in a transport room gets the door
            // restriction; it is then inherited by its descendants.
            if(edge != null && edge.isTransportDoor()) {
                node.edgeFilter = rejectAllConnectedDoors(tri.node);
            }
        }
    }

    public static Predicate<SearchConnection> rejectAllConnectedDoors(ANode node) {
        return new APredicate<SearchConnection>() {
            private static final long serialVersionUID = 1L;
            @Override
            public boolean test(SearchConnection t) {
                // Passes every non-door edge and every door not adjacent to the room, so after
                // leaving a transport door no other door of that room is used.
                return !t.edge.isDoor() || !t.edge.isAdjacent(node);
            }
        };
    }
}
