package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/**
 * Pass behavior: costs a travel direction by how slow the nearest agent hit in that direction is moving.
 */
public class PassBehavior implements Serializable
{
    static final long serialVersionUID = 1L;
    public static boolean isNeeded(KB kb,OccInfo oi, SeekInfo seek,Senses senses,boolean inCounterflow,boolean isSocialDistancing)
    {
        //needed only when the current speed is well below the desired speed
        if(inCounterflow || !seek.seeking || oi.oa.hasVehicle() || isSocialDistancing)
            return false;
        else
        {
            // Desired speed uses occupant settings and the seek direction, while cache.maxVel is
            // the currently available speed.
            double desiredSpeed=OccAgent.getMaxVel(kb, oi.oa.getOcc(), 0, seek.seekDir);
            double speedTol=desiredSpeed* 0.95;
            // Within 5 percent of desired speed, passing is not worth costing; for example,
            // desired 1.0 gives tolerance 0.95.
            if(oi.cache.maxVel >= speedTol)
                return false;
            else return true;
        }
    }
    public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, Vector3d dir, Consumer<OccAgent> highCostHits)
    {
        if(seekInfo.isNoProgressDir(dir))
            return new double[]{1,(dir==null) ? 0:oi.cache.maxVel};
        List<Pair<OccAgent,Double>> occHits=new ArrayList<>(2);
        // Same filter id as the lane behavior's short-range filter.
        senses.senseNearestOccHits(kb, -1348979970, oi, dir, null, occHits);
        if(occHits.isEmpty())
            return new double[]{0,oi.cache.maxVel};//no hits - assume straight line
        else
        {
            double maxVel = OccAgent.getMaxVel(kb, oi.oa.getOcc(), 0, dir);
            Pair<OccAgent,Double> firstHit = occHits.get(0);
            double[] firstCost = getCost(kb, oi, seekInfo, firstHit.v1, maxVel);
            // Backward directions relative to the seek direction get full cost but keep the speed
            // of the first hit.
            if(seekInfo.seekDir.dot(dir) < 0)
                return new double[]{1, firstCost[1]};
            if(firstCost[0]==0)
                return firstCost;
            //report the first hit, then the following separable hits as long as their cost stays high
            if(highCostHits != null)
            {
                highCostHits.accept(firstHit.v1);
                // Following hits are reported only when the first hit is itself at full cost, and
                // the chain stops at the first lower-cost hit.
                if(firstCost[0] >= 1)
                {
                    for(int m = 1; m < occHits.size(); m++)
                    {
                        Pair<OccAgent, Double> nextHit = occHits.get(m);
                        //only consider valid sep objects
                        if(AvoidOccs.getSeparateEnabled(kb, oi, nextHit.v1))
                        {
                            double[] tmpArr = getCost(kb, oi, seekInfo, nextHit.v1, maxVel);
                            if(tmpArr[0] >= 1)
                                highCostHits.accept(nextHit.v1);
                            else break;//exit once we no longer have a high cost
                        }
                    }
                }
            }
            return firstCost;
        }
    }

    private static double[] getCost(KB kb, OccInfo oi, SeekInfo seekInfo, OccAgent otherOcc, double maxVel)
    {
        // Cost is 1 minus the relative speed of the hit agent, clamped; for example, with an agent
        // at 0.3 and maxVel 1.2, 1 - 0.25 gives 0.75, and a stopped agent costs 1.
        double cost = InvSteerUtil.clampCost(1-otherOcc.getOcc().vel.length() / maxVel);
        return new double[]{cost, oi.cache.maxVel};
    }

}
