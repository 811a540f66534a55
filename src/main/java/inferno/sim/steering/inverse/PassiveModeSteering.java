/*
 * Moves an assisted-evacuation client along with the agents it is attached to, instead of steering
 * on its own goals. preMove must run first: it records the step length and lazily creates a
 * PathFollow driven by PassivePathPlanner. generateSeekCurve asks that planner for a path to the
 * attached agents' position, and returns a straight segment to the current seek point. steer then
 * sets a velocity that covers that segment in exactly one step. Paths and wall sliding both
 * exclude exits.
 */
package inferno.sim.steering.inverse;

import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.IPath;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.path.PathGen;
import inferno.sim.path.WaypointSeek;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.LookAtUtil;
import inferno.sim.steering.LostException;
import inferno.sim.steering.OccPathDebug;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;
import inferno.sim.steering.SteerUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;

public class PassiveModeSteering implements ISteeringBehavior, Serializable
{
    static final long serialVersionUID = 1L;

    private OccAgent d_client;
    private final boolean FIX_ORIENT=true;
    private PathFollow d_pathFollow;
    /**
     * Stays infinite until preMove runs, which makes steer produce zero speed.
     */
    private double d_dt=Double.POSITIVE_INFINITY;

    public PassiveModeSteering(OccAgent client)
    {
        d_client = client;
    }
    @Override
    public void done(KB kb, OccAgent occ, boolean interrupted){}

    public void preMove(KB kb,OccAgent agent, double dt)
    {
        d_dt=dt;
        if(d_pathFollow==null)
            d_pathFollow=new PathFollow(kb, agent, new PassivePathPlanner(d_client, kb));
    }
    @Override
    public double getTimeLimit(KB kb, OccAgent agent)
    {
        // Borrows the time limit from the client's own steering behaviour.
        return d_client.getSteeringBehavior().getTimeLimit(kb, d_client);
    }
    @Override
    public void doorCrossed(double t, OccAgent agent, DoorQueue door)
    {
        d_pathFollow.getPathPlanner().doorCrossed(t,agent,door);
    }
    @Override
    public PathFollow getPathFollow(OccAgent agent)
    {
        return d_pathFollow;
    }

    @Override
    public SeekCurve generateSeekCurve(KB kb,OccAgent agent) throws LostException
    {
        d_pathFollow.planPath(kb, agent);

        Point3d curr=agent.getPos();
        TriPoint seek=d_pathFollow.getSeekPt();
        LineSeg3D curve;
        // At the seek point the segment would have zero length, so a predicted direction supplies
        // a segment of length nextDir instead.
        if(curr.epsilonEquals(seek.p, 1e-6))
        {
            //already at seek pt, so predict
            Vector3d nextDir=SteerUtil.getPredictDir(kb, agent, d_pathFollow);
            curve = new LineSeg3D(curr, Util3D.add(curr, nextDir));
        }
        else curve = new LineSeg3D(agent.getPos(), seek.p);
        Predicate<PathChange> pathFilter = PathFilters.filterEdges(EdgeFilters.rejectAllExits());
        WallSlider slider = Util.getWallSlider(kb,agent,pathFilter);
        return new SeekCurve(curve, slider, pathFilter, false);
    }
    @Override
    public Steer steer(KB world, OccAgent agent,SeekCurve seek)
    {
        //--MOVEMENT
        Vector3d dir=seek.curve.getTangent(0);
        double dist=Util3D.safeNormalize(dir, 0);
        Vector3d orient= LookAtUtil.orientToTargetIfVisible(world,agent.getOcc().lookAtSource, agent,
                () -> d_client.getDirFacing());
        // Speed is the full segment length per step. For example, a distance of 0.6 with dt 0.1
        // gives 6, so the agent reaches the seek point at the end of the step.
        double delta = dist / d_dt;
        Vector3d vel=Util3D.scale(dir, delta);
        boolean tightRadius=true;
        return new Steer("meta",seek,vel,orient, agent.getPriority(world),
                agent.getOcc().squeezeFactor, Filters.rejectAll(),tightRadius,true,new OccAgent[]{});
    }

    private static class PassivePathPlanner implements IPathPlanner,Serializable
    {
        static final long serialVersionUID = 1L;
        private final OccAgent d_agent;
        private final AssistedEvacClientAgent d_clientAgent;
        private Path d_path;
        public PassivePathPlanner(OccAgent agent,KB kb)
        {
            d_agent=agent;
            // Keeps the client module so getCurrentDest can ask where the attached agents are.
            d_clientAgent = (AssistedEvacClientAgent) agent.getAssistedEvacClientModule().get();
        }
        private TriPoint getCurrentDest(OccAgent agent)
        {
            ITpSource tp = d_clientAgent.getAttachedAgentsPos(agent);
            assert tp != null;
            TriPoint dest=tp.getTriPoint();
            return dest;
        }
        @Override
        public IPathPlanner.IStatus getStatus(KB kb, OccAgent agent)
        {
            return null;
        }

        @Override
        public boolean update(KB kb, OccAgent oa, boolean forceUpdate)
        {
            // Returning true asks the caller to rebuild the path through getPath.
            if(d_path==null || forceUpdate)
                return true;//rebuild path
            else
            {
                TriPoint dest=getCurrentDest(oa);
                IPathSeek goal = d_path.getGoal();
                assert goal instanceof WaypointSeek;//generated path dest always waypoint
                WaypointSeek waypoint=(WaypointSeek)goal;
                // Requests a rebuild once the attached agents' position no longer matches the goal
                // the stored path was built for.
                return !waypoint.getSeekPt().equals(dest);
            }
        }
        @Override
        public IPath getPath(KB kb, OccAgent agent, boolean ignoreCacheData)
        {
            //try decreasing radii until a path is found
            TriPoint dest=getCurrentDest(agent);
            List<Double> radiusAttempts=new ArrayList<>();
            // Radii are tried from largest to smallest. For example, with an agent radius of 0.3
            // and a client radius of 0.2, the attempts are 0.3, 0.2 and then 0.
            radiusAttempts.add(agent.getGeometryRadius());//always start with current agent
            if(d_agent.getGeometryRadius() < agent.getGeometryRadius())
                radiusAttempts.add(d_agent.getGeometryRadius());//then the smaller client radius
            radiusAttempts.add(0d);//then radius of 0
            // Cleared first, so a failed search leaves no path and the next update call requests a
            // rebuild.
            d_path = null;
            for(Double radius : radiusAttempts)
            {
                Path path=generatePath(kb, agent, radius, dest);
                if(path!=null)
                {
                    d_path=path;
                    break;//exit loop
                }
            }
            return d_path;
        }
        private Path generatePath(KB kb,OccAgent agent,double radius,TriPoint dest)
        {
            TriPoint loc=agent.getLoc();
            Predicate<PathChange> pathFilter = PathFilters.filterEdges(EdgeFilters.rejectAllExits());
            PathGen.IPathGoal goal = new PathGen.PointGoal(dest);
            OccPathDebug dbgInfo = new OccPathDebug(kb,agent);
            // Searches the mesh from the agent's current triangle and point to the destination
            // point, with no distance limit and with exit edges rejected.
            PathGen.IPathResult pathResult = PathGen.getPath(kb.getMesh(), loc.tri, null, null, loc.p, goal,
                    radius, Double.POSITIVE_INFINITY, pathFilter, dbgInfo.getConsumer());
            if(!pathResult.isSuccessful())
                return null;
            List<TriPoint> ptpath=pathResult.getPoints();
            assert ptpath.isEmpty()==false;
            // Turns the point list into a Path; its goal is the waypoint that update later
            // compares against.
            Path path=goal.generatePath(kb,agent, ptpath, EdgeFilters.acceptAll(), false, null,dbgInfo.get());
            return path;
        }
        @Override
        public void doorCrossed(double t, OccAgent agent, DoorQueue queue)
        {}

        @Override
        public Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent agent)
        {
            // Matches the exit-rejecting filter used in path generation.
            return EdgeFilters.rejectAllExits();
        }
    }
}
