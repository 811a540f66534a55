/*
 * Computes a lane-following cost for one agent at one moment, from the agents it senses nearby.
 * The constructor first marks long-range neighbours as counterflow when the flow test says they
 * are not flowing. If costs are requested, it then gathers the short-range, same-flow agents ahead
 * that are moving, and stores their mean position relative to the agent. getCost reads this stored
 * state and returns a pair of angle cost and desired speed. getAgentFilter builds the long-range
 * filter under the same ID that determineCounterFlow later queries.
 */
package inferno.sim.steering.inverse;

import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Predicates;

/**
 * Lane cost behavior: when nearby agents are in counterflow, non-leading agents get a cost that draws them towards
 * the center of the moving agents in front of them that share their flow.
 */
public class LaneBehavior implements Serializable
{
    /**
     * Fixed ID for serialization compatibility.
     */
    private static final long serialVersionUID = 4877112542823862383L;
    /**
     * IDs that select which sensed neighbour set senses.getNearOccs returns; getAgentFilter
     * registers the long-range one.
     */
    public static final int FILTERID_SHORTRANGE = -1348979970,
        FILTERID_LONGRANGE = 306155503;

    /**
     * Set only when the agent is in counterflow, so it stays null otherwise; getCost reads it only
     * in that branch.
     */
    private Collection<OccAgent> laneOccupants;
    /**
     * Mean position of the lane occupants minus the agent position, or the zero vector when there
     * are none.
     */
    private Vector3d center;
    private boolean isInCounterFlow,isLeader=false;
    /**
     * Cosines of half-angles around a direction: cos 60° = 0.5 for in front, cos 90° ≈ 0 for a
     * half-plane search, and cos 36° ≈ 0.809 for the narrow cone used to detect heading into
     * counterflow.
     */
    private static final double EPS_INFRONT=toDotTol(60), EPS_SEARCH=toDotTol(90),EPS_COUNTERFLOW=toDotTol(36);
    private static final double AVGSPEED_MULT=1;
    private double desiredSpeed;
    private ArrayList<OccAgent> counterFlowAgents=new ArrayList<>();
    private boolean reportCost;

    /**
     * All state is computed here, so getCost reflects the neighbourhood at construction time.
     */
    public LaneBehavior(KB world,OccInfo oi, Senses senses,SeekInfo seekInfo,boolean reportCost)
    {
        this.reportCost = reportCost;
        determineCounterFlow(world, oi, senses,seekInfo);
        //for cost calc
        if(reportCost)
        {
            // Must follow determineCounterFlow, because it skips the counterflow agents and does
            // nothing unless counterflow was found.
            findOccupantsInFront(oi, senses, seekInfo.seekDir);
            if(isInCounterFlow)
                calculateCenter(oi);
        }
    }
    /**
     * Returns null when there is no seek direction or the caller's predicate never accepts
     * anything; otherwise it searches the half-plane ahead within a radius of √5.
     */
    public static Senses.AgentFilter getAgentFilter(OccInfo oi, SeekInfo seekInfo, Predicate<OccAgent> agentFilter)
    {
        //generate agent filter:
        //--must be half-plane in front
        if(seekInfo.seekDir!=null && !Predicates.alwaysFalse(agentFilter))
            return new Senses.AgentFilter(FILTERID_LONGRANGE,
                    new InFrontOfAgentFilter(oi.oa.getPos(), seekInfo.seekDir, LaneBehavior.EPS_SEARCH), Math.sqrt(5), 180*Math.PI/180);
        else return null;
    }
    private void determineCounterFlow(KB world,OccInfo oi,Senses senses,SeekInfo seek)
    {
        Collection<OccAgent> nearOccs = senses.getNearOccs(FILTERID_LONGRANGE, oi);
        counterFlowAgents.clear();
        for(OccAgent oa : nearOccs)
        {
            if(isInCounterflow(world, oi.oa,senses,seek,oa))
                counterFlowAgents.add(oa);
        }
        // A single opposing neighbour is enough to put the agent in counterflow.
        isInCounterFlow=!counterFlowAgents.isEmpty();
    }

    /**
     * Whether the other agent is in counterflow with the given agent.
     */
    private static boolean isInCounterflow(KB kb, OccAgent agent, Senses senses, SeekInfo seek, OccAgent oa)
    {
        //waiting agents we yield to are not counterflow
        if(oa.isWaiting(kb) && InvSteerUtil.getYieldToIdler(kb, agent, oa))
            return false;
        // Uses the other agent's own seek direction, so flow compares where both agents want to go
        // rather than their current velocities.
        Vector3d agentDir = Senses.getSeekDir(oa);
        Senses.Flow flow = senses.getFlow(kb,agent,seek,oa,agentDir);
        boolean isFlowing = flow.flowing;

        return !isFlowing;//turn this from flow to counterflow
    }
    private void findOccupantsInFront(OccInfo oi,Senses senses,Vector3d dir)
    {
        isLeader=false;
        if(isInCounterFlow)
        {
            Collection<OccAgent> nearOccs = senses.getNearOccs(FILTERID_SHORTRANGE, oi);
            Point3d pos = oi.oa.getPos();
            // Neighbours at or below the agent's slowed maximum speed count as obstacles for
            // leadership but not as lane members.
            double slowSpeed = oi.cache.maxVel * oi.oa.getOcc().slowFactor;
            double slowSpeedSq = slowSpeed * slowSpeed;
            boolean hasOccsInFront = false;
            laneOccupants=new ArrayList<>();
            for(OccAgent agent : nearOccs)
            {
                // Any short-range neighbour that is not in the long-range counterflow set is
                // treated as sharing the agent's flow.
                if(!counterFlowAgents.contains(agent))
                {
                    boolean inFront = isInFront(pos,dir,agent.getPos(),EPS_INFRONT);
                    hasOccsInFront|=inFront;
                    if(inFront)
                    {
                        //moving agents only
                        if(agent.getVel().lengthSquared() > slowSpeedSq)
                            laneOccupants.add(agent);
                    }
                }
            }
            // The agent leads when no same-flow agent lies within 60° ahead, even a stopped one;
            // so a non-leader can still end up with no lane occupants.
            isLeader=!hasOccsInFront;
        }
    }
    private static double toDotTol(double angleDeg)
    {
        return Math.cos(Math.toRadians(angleDeg));
    }
    private void calculateCenter(OccInfo oi)
    {
        Vector3d center=new Vector3d(0, 0, 0);
        if(!laneOccupants.isEmpty())
        {
            for(OccAgent oa : laneOccupants)
                center.add(oa.getPos());
            // Example: occupants at (2,0,0) and (4,2,0) average to (3,1,0); with the agent at
            // (1,0,0) the center becomes (2,1,0).
            center.scale(1d / laneOccupants.size());
            //adjust to be relative to agent
            center.sub(oi.oa.getPos());
        }
        this.center=center;
    }
    public double[] getCost(KB kb,OccInfo oi, Senses senses,SeekInfo seekInfo,Vector3d dir)
    {
        // Without reportCost the lane fields were never filled, so no cost is returned.
        if(!reportCost)
            return null;
        else if(isLeader)
            desiredSpeed = oi.cache.maxVel * AVGSPEED_MULT;
        else
            desiredSpeed = oi.cache.maxVel;
        // Every branch returns a pair: element 0 is the cost and element 1 is the desired speed.
        if(isInCounterFlow)
        {
            if(dir==null)
            {
                //can't impose if not seeking
                return new double[]{0, desiredSpeed};
            }
            else if(isLeader || laneOccupants.isEmpty())
            {
                //no lane to follow
                return new double[]{0,desiredSpeed};
            }
            else
            {
                // The pull toward the lane applies only when this direction points within 36° of
                // some counterflow agent.
                if(leadsTowardsCounterFlow(oi, dir))
                {
                    Vector3d agentToCmass = new Vector3d(center);
                    // The angle in radians between the candidate direction and the lane center,
                    // from 0 to π; a larger deviation gives a larger cost.
                    double angle = dir.angle(agentToCmass);
                    return new double[]{angle,desiredSpeed};
                }
                else
                {
                    //impose no costs, since no interference w/ future
                    return new double[]{0,desiredSpeed};
                }
            }
        }
        else
        {
            //impose no costs
            return new double[]{0,desiredSpeed};
        }
    }
    private boolean leadsTowardsCounterFlow(OccInfo oi,Vector3d dir)
    {
        Point3d position = oi.oa.getPos();
        for(OccAgent cagent : counterFlowAgents)
            if(isInFront(position, dir, cagent.getPos(), EPS_COUNTERFLOW))
                return true;
        return false;
    }
    private static class InFrontOfAgentFilter implements Predicate<OccAgent>
    {
        private final Point3d position;
        private final Vector3d direction;
        private final double dotTol;

        public InFrontOfAgentFilter(Point3d pos,Vector3d dir,double dotTol)
        {
            this.position=pos;
            this.direction=dir;
            this.dotTol=dotTol;
        }

        @Override
        public boolean test(OccAgent t)
        {
            Point3d occPos = t.getPos();
            return isInFront(position, direction, occPos, dotTol);
        }
    }
    /**
     * The distance is normalized away, so only the bearing matters. Coincident positions are never
     * in front. The test is the 2D dot product of dir1 with the unit offset against dotTol.
     */
    private static boolean isInFront(Point3d pos1,Vector3d dir1,Point3d pos2,double dotTol)
    {
        Vector3d adir = Util3D.vector(pos1, pos2);
        if(Util3D.safeNormalize(adir, 1e-6) == 0)
            return false;
        else
            return Util.dot2d(dir1, adir) >= dotTol;
    }

    public boolean isLaneLeader()
    {
        return isLeader;
    }

    public boolean isInCounterFlow()
    {
        return isInCounterFlow;
    }

    public boolean isReportCost()
    {
        return reportCost;
    }
}
