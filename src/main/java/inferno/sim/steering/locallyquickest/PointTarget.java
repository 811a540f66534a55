/*
 * Makes one point, which may move and is supplied by an ITpSource, serve both as a local target
 * and as a global target. update samples the point at most once per timeTol seconds, setting bit 2
 * when it has moved beyond the distance tolerance, and sets bit 1 on any call where its mesh node
 * has changed. Path queries search the mesh from the occupant's triangle to the point using the
 * occupant's geometric radius, and door-to-point distances are requested asynchronously from the
 * path estimates. Point targets add travel time only, never local delay.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccAgent.PathFilterType;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate.DoorToGoalValue;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.OccPathDebug;
import inferno.sim.steering.locallyquickest.LocallyQuickest.LQuickPath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.DoubleSupplier;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

public class PointTarget implements ILocalTarget, IGlobalTarget, Serializable, Cloneable 
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Both defaults can be overridden by system properties and otherwise are 5 and 1.
     */
    public static final double DEFAULT_MOVED_INTERVAL = theUtil.getSystemDouble("PointGoal.DEFAULT_MOVED_INTERVAL", 5);
    public static final double DEFAULT_MOVED_TOL = theUtil.getSystemDouble("PointGoal.DEFAULT_MOVED_TOL", 1);
    
    public final ITpSource targetPoint;
    /**
     * The distance tolerance is stored squared so it can be compared with squared distances
     * without a square root.
     */
    public final double distTolSq, timeTol;
    
    private ANode d_prevNode; // valid node, or can be null if not on mesh?
    private Point3d d_prevPt;
    /**
     * Starting at -MAX_VALUE makes the first update always sample the point.
     */
    private double d_prevUpdateTime=-Double.MAX_VALUE;

    public PointTarget(ITpSource target)
    {
        this(target, DEFAULT_MOVED_TOL, DEFAULT_MOVED_INTERVAL);
    }
    
    public PointTarget(ITpSource target, double distTol, double timeTol)
    {
        this.targetPoint = target;
        this.distTolSq = distTol*distTol;
        this.timeTol = timeTol;
    }
    
    @Override
    public PointTarget clone()
    {
        try
        {
            // A shallow copy: the point source is shared and the previous-sample fields are copied
            // as they stand.
            PointTarget target = (PointTarget)super.clone();
            return target;
        }
        catch (CloneNotSupportedException e)
        {
            assert false;
            return null;
        }
    }
    
    @Override
    public int hashCode()
    {
        // Hash and equality depend only on the point source, so targets with different tolerances
        // for the same source are equal.
        return 0x3ff33efe ^ targetPoint.hashCode();
    }
    
    @Override
    public boolean equals(Object obj)
    {
        return obj == this || (obj instanceof PointTarget && ((PointTarget)obj).targetPoint.equals(targetPoint));
    }

    @Override public boolean isStatic(KB kb)
    {
        return targetPoint.isStatic();
    }
    
    private static boolean pointsEqual(Point3d p1, Point3d p2, double distTolSq)
    {
        // Null equals only null. Otherwise, with distTolSq 1, points 0.8 apart give 0.64 and count
        // as the same.
        if(p1 == null)
            return p2 == null;
        else if(p2 == null)
            return false;
        else
            return p1.distanceSquared(p2) <= distTolSq;
    }

    @Override public int update(KB kb, OccAgent agent)
    {
        // careful, this can be null at top of stairwell
        TriPoint currLoc = targetPoint.getTriPoint();
        int changes = 0;
        // With timeTol 5, movement is checked at most every 5 simulated seconds, and only node
        // changes are reported in between.
        if(kb.getCurrentSimTime() - d_prevUpdateTime >= timeTol)
        {
            Point3d currPt = (currLoc != null) ? currLoc.p : null; 
            if(!pointsEqual(d_prevPt, currPt, distTolSq))
            {
                changes |= 2; // point moved
                d_prevPt = currPt;
            }
            d_prevUpdateTime = kb.getCurrentSimTime();
        }
        ANode currNode = (currLoc != null) ? currLoc.tri.node : null;
        // Nodes are compared by reference on every call, regardless of timeTol.
        if(d_prevNode != currNode )
            changes |= 1; // node changed
        d_prevNode = currNode;
        
        return changes;
    }
    
    @Override public void invalidate()
    {
    }

    @Override public Collection<? extends ILocalTarget> getLocalTargets(KB kb, OccAgent agent, ANode currentRoom)
    {
        TriPoint loc = targetPoint.getTriPoint();
        assert loc.tri != null : "Agent "+agent.getOcc().name+": null tri";
        // The point is a local target only when it lies in the current room.
        return (loc.tri.node == currentRoom) ? Collections.singleton(this) : Collections.emptyList();
    }

    @Override public boolean isLocalTarget(ILocalTarget target)
    {
        return equals(target);
    }

    @Override public Vector3d getNaiveDistanceVec(KB kb, OccAgent agent, ANode room)
    {
        TriPoint tpGoal = targetPoint.getTriPoint();
        // A straight-line vector that ignores walls and obstacles.
        return Util3D.vector(agent.getPos(), tpGoal.p);
    }

    @Override
    public boolean isReachable(KB kb, OccAgent agent, Predicate<PathChange> pathPlanningFilter)
    {
        Mesh mesh = kb.getMesh();
        Occupant occ = agent.getOcc();
        final TriPoint tpGoal = targetPoint.getTriPoint();
        final PathGen.IPathGoal pathGoal = new PathGen.PointGoal(tpGoal);
        double r = occ.bodyShape.getGeomRadius();
        // Only tests reachability, with no limit on distance and no debug consumer.
        PathGen.IPathResult result = PathGen.testPath(mesh, 
                                          occ.tri,
                                          null,
                                          null,
                                          occ.loc, 
                                          pathGoal,
                                          r,
                                          Double.MAX_VALUE,
                                          pathPlanningFilter,
                                          null);
        return result.isSuccessful();
    }

    @Override
    public LQuickPath getLocalPath(KB kb, OccAgent agent, Predicate<PathChange> pathPlanningFilter, 
                                   IGlobalTarget gTarget, DoorToGoalValue tailInfo)
    {
        Mesh mesh = kb.getMesh();
        Occupant occ = agent.getOcc();
        final TriPoint tpGoal = targetPoint.getTriPoint();
        final PathGen.IPathGoal pathGoal = new PathGen.PointGoal(tpGoal);
        double r = occ.bodyShape.getGeomRadius();
        
        OccPathDebug dbgInfo = new OccPathDebug(kb, agent);
        
        PathGen.IPathResult result = PathGen.getPath(mesh, 
                                         occ.tri,
                                         null,
                                         null,
                                         occ.loc, 
                                         pathGoal,
                                         r,
                                         Double.MAX_VALUE,
                                         pathPlanningFilter,
                                         dbgInfo.getConsumer());
        if(!result.isSuccessful())
            return null;
        
        List<TriPoint> pts = result.getPoints();
        // The edges are copied into a new list before being handed to the path.
        List<TriEdge> edges = new ArrayList<>(result.getEdges());
        Path path = pathGoal.generatePath(kb, agent, pts, EdgeFilters.acceptAll(), false, null, dbgInfo.get());
        return new LQuickPath(path, edges, null);
    }

    @Override
    public Future<DoorToGoalValue> getDistFromLocalTarget(KB kb, OccAgent agent, LocalDoorTarget localDoor, ANode currentRoom)
    {
        // Door-to-point paths skip closed triangles.
        Predicate<Tri> triFilter = TriFilters.rejectClosed();
        return kb.getPathEstimates().doorToPointDistance(kb.getMesh(), 
                                         localDoor.door, 
                                         targetPoint, 
                                         currentRoom,
                                         agent.generatePathFilter(
                                                kb, 
                                                triFilter, 
                                                EdgeFilters.acceptAll(),
                                                PathFilterType.DOOR_TO_GOAL));
    }

    @Override
    public double getLocalDelayEstimate(KB kb, OccAgent agent, LocalTimeEstimate estimator,
                                        double tTargetChosen, double localDist, DoorToGoalValue globalDist,
                                        DoubleSupplier getTransportFinishDelay)
    {
        // Point targets add no local delay
        return 0;
    }

    @Override
    public double getLocalTravelTimeEstimate(KB kb, OccAgent agent, LocalTimeEstimate estimator, double localDist)
    {
        double travelTime = estimator.getTravelTime(kb, agent, localDist);
        return travelTime;
    }
    
    @Override
    public String toString()
    {
        return targetPoint.toString();
    }

}
