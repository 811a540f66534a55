package inferno.sim.steering.inverse;

import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Scores candidate move directions near corners using the flow of nearby agents ahead; the flow
 * direction is fixed when the object is built and is not refreshed.
 */
public class CornerBehavior  {
	public static final int FILTERID = -1348979970;
	private static final double PREDICT_DISTANCE = 1.5;
	private static final double SIZE_MULTIPLIER = 1.5;
	private static final double WIDE_ANGLE_LIMIT = Math.PI/3;
	private static final double OVERSHOOT_ANGLE_LIMIT = Math.PI/2;
	
	private Senses senses;
	private KB kb;
	
	private Vector3d flowDirection; 
	
	public CornerBehavior(KB kb, OccInfo oi, SeekInfo seekInfo, Senses senses) {
		this.kb = kb;
		this.senses = senses;
		findFlowDirection(oi);
	}
	
	/**
	 * Find the flow direction from the nearby agents. This sums the facing directions
	 * of all near agents that are not behind this agent's facing direction.
	 * 
	 * @param oi
	 */
	private void findFlowDirection(OccInfo oi) {
		Collection<OccAgent> nearOccs =  senses.getNearOccs(FILTERID, oi);
		Vector3d flowDirection = new Vector3d();
		nearOccs.forEach(o -> {
			Vector3d occDir = new Vector3d();
			occDir.sub(o.getPos(), oi.oa.getPos());
			// Agents side by side count as ahead, within a tolerance of 1e-06; with no agents
			// ahead the flow stays a zero vector.
			if(theUtil.ge0(Util.dot2d(oi.oa.getDirFacing(),occDir), 1e-06)) {
				flowDirection.add(o.getDirFacing());
			}
		});
		this.flowDirection = flowDirection;
	}
	
	/**
	 * Get the avoidance cost for occs adjacent to this along the path of this
	 * 
	 * @param dir The direction of the candidate move
	 * @param oi Info for this occ
	 * @param seekInfo Seek info for this occ
	 * @param prefferedDir The preferred direction of travel
	 */
	public double[] getCost(Vector3d dir, OccInfo oi, SeekInfo seekInfo, boolean enableSeparation, double sepDist, Vector3d prefferedDir) {
		// A direction that makes no progress while seeking gets the maximum cost of 1.0, and a
		// speed of zero when the direction is null.
		if (seekInfo.seeking) {
			if (seekInfo.isNoProgressDir(dir)) {
				return new double[] {1.0, dir == null ? 0.0 : oi.cache.maxVel};
			}
	    }
		List<Pair<OccAgent, Double>> occHits = new ArrayList<>(2);
		// Looks ahead 1.5 units with a widened probe radius of 1.5 times the enclosing radius, so
		// a radius of 0.3 senses out to 0.45.
		senses.senseNearestOccHits(kb, FILTERID, oi, dir, occHits, null, SIZE_MULTIPLIER * oi.shapeAgents.getEnclosingRadius(), PREDICT_DISTANCE);
		
		// Check if candidate direction is a wide angle AND if candidate direction is overshooting
		double angle = Inter.angleAbs(prefferedDir, dir);
		double overshootAngle = Inter.angleAbs(flowDirection, dir);
		// Hits with a NaN time are dropped first so that they can neither be taken as the first
		// hit nor make the list look non-empty.
		filterNaN(occHits);
		if (occHits.isEmpty()) {
	    	// With nobody in the way, a direction is penalized only if it is both more than 60
	    	// degrees off the preferred direction and more than 90 degrees off the local flow.
	    	if(theUtil.gt(angle, WIDE_ANGLE_LIMIT, 1e-06) && theUtil.gt(overshootAngle, OVERSHOOT_ANGLE_LIMIT, 1e-06)) {
	    		return new double[] {1.0, oi.cache.maxVel};
	    	}
	    	return new double[] {0.0, oi.cache.maxVel};
	    }
		Pair<OccAgent, Double> firstHit = occHits.get(0);
		double firstHitDist = AvoidOccs.getHitDist(kb, oi, dir, firstHit.v1, firstHit.v2);
	    double maxVel = OccAgent.getMaxVel(kb, oi.oa.getOcc(), 0, dir);
		double[] firstCost = AvoidOccs.getCost(kb, oi, seekInfo, firstHit.v1, firstHitDist, 
				enableSeparation, sepDist, 
				maxVel);

		// Only the cost comes from the first hit; the speed returned is always the cached maximum,
		// not the direction-dependent maxVel used for costing.
		double[] ret = new double[] {firstCost[0], oi.cache.maxVel};
		if (Double.isNaN(ret[0])) {
			ret[0] = 0.0;
		}
		
		return ret;
	}


	private void filterNaN(List<Pair<OccAgent, Double>> occHits) {
		Iterator<Pair<OccAgent, Double>> iterator = occHits.iterator();
		while (iterator.hasNext()) {
			Pair<OccAgent, Double> occHit = iterator.next();
			if (Double.isNaN(occHit.v2)) {
				iterator.remove();
			}
		}
	}
	
}
