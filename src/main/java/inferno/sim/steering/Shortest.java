/*
 * Plans a path from the agent's current location to whichever of several goals gives the shortest
 * generated path. Goals are sorted by a mesh distance estimate, each is routed through PathGen
 * with the best length so far passed as the abort distance, and the shortest successful path wins.
 * The door edges crossed by that winning path then define the transient edge filter, which accepts
 * every edge until a usable path has been found. A new path is requested only before the first
 * generation or when forced.
 */
package inferno.sim.steering;

import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.SplitEdge;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.IPath;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;

/**
 * Prepare a path to one of several goals.   Will attempt to return
 * the path to the nearest goal.
 * 
 */

public class Shortest implements Serializable, IPathPlanner  {

  /**
   * Support serialization.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Holds the caller's list by reference; getPath sorts a copy, so the caller's order is never
   * changed.
   */
  private final List<? extends PathGen.IPathGoal> d_goals;

  /**
   * Set after the first getPath call even when no path was found, so update stops asking for new
   * paths unless forced.
   */
  private boolean d_firstGen = false;
  /**
   * Replaced only when getPath returns a path of at least two points; a failed search keeps the
   * previous filter.
   */
  private Predicate<WingedEdge> d_edgeFilter;
  private final boolean d_avoidDangerous;

  public Shortest(final List<? extends PathGen.IPathGoal> goals, final boolean avoidDangerousAreas) {
    d_goals = goals;
    d_edgeFilter = Filters.acceptAll();
    d_avoidDangerous = avoidDangerousAreas;
  }

  public Shortest(final PathGen.IPathGoal goal, final boolean avoidDangerousAreas) {
    // Wraps the single goal in a fixed-size one-element list.
    this(Arrays.asList(goal), avoidDangerousAreas);
  }

  @Override
public IStatus getStatus(final KB kb, final OccAgent agent) {
    return null;
  }

  @Override
public void doorCrossed(final double t, final OccAgent agent, final DoorQueue queue) {
    // ignored
  }

  /**
   * A new path is needed when forced or when none has been generated yet.
   */
  @Override
public boolean update(final KB kb, final OccAgent oa, final boolean forceNewPath) {
    return forceNewPath || !d_firstGen;
  }

  @Override
public IPath getPath(final KB kb, final OccAgent oa, final boolean forceNewPath) {
    final TriPoint loc = oa.getLoc();
    final double minDistToWall = oa.getGeometryRadius();
    double minD = Double.MAX_VALUE;
    IPath minPath = null;
    Collection<TriEdge> minEdgePath = null;

    final List<PathGen.IPathGoal> sorted = new ArrayList<PathGen.IPathGoal>(d_goals);

    // Sort from shortest to longest distance...
    Collections.sort(sorted, new IncreasingDist(kb.getMesh(), oa.getGeometryRadius(), loc.p));

    // Built once and shared by the search for every goal.
    final Predicate<PathChange> pathFilter = getPathFilter(kb, oa, d_avoidDangerous);
    for (final PathGen.IPathGoal goal : sorted) {
      // minD starts at Double.MAX_VALUE and shrinks with each shorter path, and it is passed on as
      // the abort distance. A null result means that goal's search failed, and the goal is
      // skipped.
      final Pair<IPath, Collection<TriEdge>> rawPath = createPath(kb, oa, goal, minDistToWall, minD, pathFilter);
      if (rawPath == null) {
        continue;
      }
      // Only a strictly shorter length replaces the best, so on a tie the goal sorted earlier (the
      // nearer one) is kept.
      final double len = rawPath.v1.length(true);
      if (len < minD) {
        minD = len;
        minPath = rawPath.v1;
        minEdgePath = rawPath.v2;
      }
    }

    d_firstGen = true;

    // A path with fewer than two points counts as no path. The edge filter stays as it was.
    if (minPath == null || minPath.getNumPoints(false) < 2) {
      return null;
    }

    // -- did successfully get a path --
    assert minEdgePath != null;

    // -- prepare the edge filter --
    d_edgeFilter = createEdgeFilter(kb, oa, minEdgePath);

    return minPath;
  }

  @Override
public Predicate<WingedEdge> getTransientEdgeFilter(final KB kb, final OccAgent agent) {
    return d_edgeFilter;
  }

  public static Predicate<PathChange> getPathFilter(final KB kb, final OccAgent agent, final boolean avoidDangerous) {
    // With avoidDangerous, triangles rejected by TriFilters.rejectClosed are left out of the
    // search. Otherwise every triangle is allowed, and every edge is allowed in both cases.
    final Predicate<Tri> triFilter = avoidDangerous ? TriFilters.rejectClosed() : Filters.acceptAll(Tri.class);
    return agent.generatePathFilter(kb, triFilter, EdgeFilters.acceptAll(), OccAgent.PathFilterType.POINT_TO_POINT);
  }

  public static Pair<IPath, Collection<TriEdge>> createPath(final KB kb, final OccAgent agent,
      final PathGen.IPathGoal goal, final double minDistToWall, final double abortDist, final Predicate<PathChange> pathFilter) {
    // The search starts from the occupant's current triangle and location.
    final Occupant occ = agent.getOcc();
    final OccPathDebug dbgInfo = new OccPathDebug(kb, agent);
    final PathGen.IPathResult pathRes = PathGen.getPath(kb.getMesh(), occ.tri, null, null, occ.loc, goal, minDistToWall, abortDist,
        pathFilter, dbgInfo.getConsumer());
    if (!pathRes.isSuccessful()) {
      return null;
    }
    final List<TriPoint> pathPoints = pathRes.getPoints();
    assert !pathPoints.isEmpty();

    // -- convert into a path --
    final Path path = goal.generatePath(kb, agent, pathPoints, EdgeFilters.acceptAll(), false, null, dbgInfo.get());
    assert path != null;
    // Still guards against a null path when assertions are disabled.
    if (path == null) {
      return null;
    }

    // The edges are paired with the path because createEdgeFilter needs them to find which doors
    // the path uses.
    return new Pair<IPath, Collection<TriEdge>>(path, pathRes.getEdges());
  }

  public static Predicate<WingedEdge> createEdgeFilter(final KB kb, final OccAgent oa, final Collection<TriEdge> edgePath) {
    // Identity set, so doors are matched by reference rather than equals. For example, a path
    // crossing two door edges lets only those two doors through the accept filter, which
    // filterDangerous then wraps using the occupant's obeyOnewayDoors flag.
    final Set<WingedEdge> allowedDoors = new IdentityHashSet<WingedEdge>(edgePath.size());
    for (final TriEdge tedge : edgePath) {
      if (tedge.edge.isDoor()) {
        allowedDoors.add(tedge.edge);
      }
    }
    return EdgeFilters.filterDangerous(Filters.accept(allowedDoors), oa.getOcc().obeyOnewayDoors);
  }

  /**
   * Comparator for sorting by increasing distance from a point.
   * 
   */
  static private class IncreasingDist implements Comparator<PathGen.IPathGoal> {

    /**
     * Edges of the mesh. shortened by agent's bounding-sphere.  For calculating distance to PathGoal.
     */
    private final SplitEdge[] d_sedges;

    /**
     * Point from which we'll measure.
     */
    private Point3d d_pt;

    public IncreasingDist(final Mesh mesh, final double radius, final Point3d pt) {
      d_pt = pt;
      // Shortened edges are computed once per comparator, which means once per getPath call, and
      // are reused for every comparison.
      d_sedges = mesh.getShortenedEdges(radius);
    }

    @Override
    public int compare(final PathGen.IPathGoal g1, final PathGen.IPathGoal g2) {
      // Distances are not cached, so a goal's distance can be recomputed many times during one
      // sort.
      final double d1 = g1.getMinDistance(d_sedges, d_pt);
      final double d2 = g2.getMinDistance(d_sedges, d_pt);
      return Double.compare(d1, d2);
    }
  }

}
