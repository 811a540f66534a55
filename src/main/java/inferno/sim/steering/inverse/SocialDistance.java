package inferno.sim.steering.inverse;

import inferno.data2.Occupant;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.ToDoubleFunction;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * Per-step social-distancing costs. The constructor gathers neighbors, init fills the
 * per-direction costs, and getCost reads them.
 */
public class SocialDistance implements Serializable {

	static final long serialVersionUID = 1L;

	private static enum Method {
		AVG_DIST, MIN_DIST, AVG_INV_COST;
	}

	public static final int FILTERID = -1348979970;
	private static final double HPRIOR_FACTOR = theUtil.getSystemDouble("SocialDistance.HPRIOR_FACTOR", .5);	// set < 1 to do conservative planning on other agents who do lower priority steering.
	private static final double HPRIOR_FACTOR_SQ = HPRIOR_FACTOR * HPRIOR_FACTOR;
	private static final double MIN_BACKWARD_FACTOR = theUtil.getSystemDouble("SocialDistance.MIN_BACKWARD_FACTOR", .5);	// fraction by which desired backward agent distance is reduced.
	private static final int METHOD_IX = theUtil.getSystemInt("SocialDistance.METHOD", Method.MIN_DIST.ordinal());
	/**
	 * An out-of-range system setting falls back to AVG_DIST.
	 */
	public static final Method METHOD = METHOD_IX >= Method.values().length ? Method.AVG_DIST : Method.values()[METHOD_IX];
	
	// state.
	private final ArrayList<NearOccInfo> d_nearOccPredictPositions = new ArrayList<>();
	private final ArrayList<OccAgent> d_highCostOccs = new ArrayList<>();
	private final Map<Vector3d, DirCost> d_costs = new HashMap<>();
	/**
	 * Keyed by identity, so each neighbor agent is evaluated once per instance.
	 */
	private final Map<OccAgent, Double> d_cachedSocialDist = new IdentityHashMap<>(); // caches social distance to others, so each agent is queried once.

	private static final class NearOccInfo {
		public final OccAgent occ;
		public final Point3d projPos;
		public final boolean higherPrior;
		
		public NearOccInfo(OccAgent occ, Point3d projPos, boolean higherPrior) {
			this.occ = occ;
			this.projPos = projPos;
			this.higherPrior = higherPrior;
		}
		
		@Override public String toString() {
			return String.format("(%g,%g)", occ.getName(), projPos);
		}
	}
	
	
	
	/**
	 * Only neighbors with a nonzero social distance are kept. Their positions are extrapolated one
	 * reaction time ahead at their current velocity.
	 */
	public SocialDistance(KB kb, OccInfo oi, SeekInfo seekInfo, Senses senses) {
		// gather neighbor info.
		
		double predictTime = getPredictTime(oi); 	
		
		Collection<OccAgent> nearOccs = senses.getNearOccs(FILTERID, oi);
		for (OccAgent nearOcc : nearOccs) {
			double sd = getSocialDist(kb, oi, nearOcc);
			if (sd != 0) {
				Point3d predictPos = Util3D.add(nearOcc.getPos(), Util3D.scale(nearOcc.getVel(), predictTime));
				boolean higherPrior = InvSteerUtil.compare(kb, oi, nearOcc) > 0;
				d_nearOccPredictPositions.add(new NearOccInfo(nearOcc, predictPos, higherPrior));
			}
		}
	}

	public int getSeekSampleOptions() {
		// Four extra seek samples are requested only when at least one neighbor needs distancing.
		return isDistancing() ? 4 : 0;
	}

	public boolean isDistancing() { 
		return !d_nearOccPredictPositions.isEmpty();
	}

	public boolean separateFrom(KB kb, OccInfo oi1, OccAgent oa2) {
		return getSocialDist(kb, oi1, oa2) != 0;
	}

	private double getSocialDist(KB kb, OccInfo oi1, OccAgent oa2) {
		return d_cachedSocialDist.computeIfAbsent(oa2, oa -> {
			int pcomp = InvSteerUtil.compare(kb, oi1, oa);
			// Returns 0 when the pair cannot separate or when this agent is assisting the other.
			// Zero excludes the neighbor everywhere.
			return InvSteerUtil.canSeparate(kb, oi1, null, oa, pcomp, false) && !oi1.oa.isAssisting(kb, oa) ? (double)oi1.oa.getSocialDistance(oa) : 0;
		});
	}
	
    public void init(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, 
    			List<Vector3d> sampleDirs) {
    	
		if (d_nearOccPredictPositions.isEmpty())
			return;
		
		final Occupant occ = oi.oa.getOcc();
		final double predictDist = oi.cache.maxVel * getPredictTime(oi); 	
		double prefSocialDist = oi.oa.getOcc().socialDist;
		double prefSocialDistSq = prefSocialDist * prefSocialDist;
		double adjustedSocialDistSq = prefSocialDistSq * HPRIOR_FACTOR_SQ;

		BitSet nearOccInfluence = new BitSet(d_nearOccPredictPositions.size());
		boolean higherPriorDetected = d_nearOccPredictPositions.stream().anyMatch(noi -> noi.higherPrior);

		// predict own position by applying the direction over the prediction distance, and compare it
		// against the neighbors' predicted positions.
		BiFunction<Vector3d, DirInfo, DirInfo> getDirInfo = (dir, nullDirInfo) -> {
			Point3d predictPos;
			if (dir == null)
				predictPos = occ.loc;
			else
				predictPos = Util3D.add(occ.loc, Util3D.scale(dir, predictDist));
			// since we start from agent's position, not predicted position, closest neighbor will have lower offset when
			// no risk of agent hitting. this makes it more attractive to side-step from neighbor, if not going towards. 
			
			ToDoubleFunction<NearOccInfo> getDistSq = noi -> {
				OccAgent nearOcc = noi.occ;
				// For a higher-priority neighbor that is moving and already avoiding toward this
				// agent, distance is measured to the line of its avoid direction rather than to
				// its point.
				if (noi.higherPrior && !nearOcc.isWaiting(kb)) {
					// don't do conservative distancing if nearOcc is, has, or is going to avoid oi.
					// encourage smaller social distance when preferred dir collision.
					Vector3d avoidDir = IdleSeparation.getAvoidDir(kb, nearOcc, oi.priority);
					Vector3d nearMoveDir = Util.vector2d(nearOcc.getPos(), oi.oa.getPos());
					if (Util.dot2d(avoidDir, nearMoveDir) > 0) {
						Point3d pos1 = predictPos;
						Point3d pos2 = noi.projPos;
						return Inter2D.distSqToNearestPtOnLine(pos2.x, pos2.y, avoidDir.x, avoidDir.y, pos1.x, pos1.y);
					}
				}
				return predictPos.distanceSquared(noi.projPos);
			};

			double comfort = 0;
			OccAgent lowestComfortNeighbor = null;
			double maxVel = oi.cache.maxVel;	// max velocity to max out at if need to social-distance.

			switch (METHOD) {
			case AVG_DIST: {
				double count = 0;
				double closestNeighborDistSq = Double.POSITIVE_INFINITY;
				for (int m=0; m<d_nearOccPredictPositions.size(); m++) {
					NearOccInfo entry = d_nearOccPredictPositions.get(m);
					double distSq = getDistSq.applyAsDouble(entry);
					
					if (distSq < prefSocialDistSq) {
						nearOccInfluence.set(m);
						comfort += Math.sqrt(distSq);	// for now don't normalize.
						count++;
						if (distSq < closestNeighborDistSq) {
							closestNeighborDistSq = distSq;
							lowestComfortNeighbor = entry.occ;
						}
					}
				}
				if (count == 0) 
					return null;
				
				comfort /= count;
				break;
			}
			case MIN_DIST: {
				Vector3d occDir = new Vector3d();
				double lowestComfort = Double.POSITIVE_INFINITY;
				for (int m=0; m<d_nearOccPredictPositions.size(); m++) {
					NearOccInfo entry = d_nearOccPredictPositions.get(m);
					double distSq = getDistSq.applyAsDouble(entry);
					
					// When any higher-priority neighbor is present, lower-priority neighbors get
					// the reduced radius. The default HPRIOR_FACTOR of 0.5 halves the radius and
					// quarters the square.
					double maxDistSq = higherPriorDetected && !entry.higherPrior ? adjustedSocialDistSq : prefSocialDistSq;
					
					if (seekInfo.seekDir != null) {
						occDir.sub(entry.projPos, predictPos);
						Util3D.safeNormalize(occDir, 1e-6);
						double dot = Util.dot2d(occDir, seekInfo.seekDir);
						if (dot < 0) {
							// agent not ahead. reduce padding proportional to how backward it is, so backwards agents don't 
							// start spinning around like mad. will still have inappropriate swirling of agents near the agent.
							// would have to do some relative velocity TTC analysis to fix this.
							double angle = Math.abs(Util2D.sAngle(seekInfo.seekDir.x, seekInfo.seekDir.y, occDir.x, occDir.y));	// radians in (0, pi]
							double minFactor = MIN_BACKWARD_FACTOR;
							// compute linear interpolation with angle PI/2 => 1, PI => minFactor
							double factor = KnownFuncs.linInterp(Math.PI/2, 1, Math.PI, minFactor, angle);
							maxDistSq *= factor * factor;
						}
					}

					if (distSq < maxDistSq) {
						nearOccInfluence.set(m);
						// Comfort is in [0, 1). 0 means touching and values near 1 mean near the
						// edge of the radius.
						double occComfort = Math.sqrt(distSq / maxDistSq);
						if (occComfort < lowestComfort) {
							lowestComfort = occComfort;
							lowestComfortNeighbor = entry.occ;
						}
					}
				}
				if (lowestComfortNeighbor == null) 
					return null;

				comfort = lowestComfort;
				// Only directions at or against the seek direction are slowed. Their speed is
				// scaled by 1 − comfort, so the speed reaches 0 at contact.
				if (dir != null && seekInfo.seekDir != null && theUtil.lt0(seekInfo.seekDir.dot(dir), 1e-6)) {
					maxVel *= (1 - comfort);
				}
				break;
			}
			case AVG_INV_COST: {
				double count = 0;
				double closestNeighborDistSq = Double.POSITIVE_INFINITY;
				for (int m=0; m<d_nearOccPredictPositions.size(); m++) {
					NearOccInfo entry = d_nearOccPredictPositions.get(m);
					double distSq = getDistSq.applyAsDouble(entry);
					
					if (distSq < prefSocialDistSq) {
						nearOccInfluence.set(m);
						comfort += Math.sqrt(distSq)/prefSocialDist;	// normalize.
						count++;
						if (distSq < closestNeighborDistSq) {
							closestNeighborDistSq = distSq;
							lowestComfortNeighbor = entry.occ;
						}
					}
				}
				if (count == 0) 
					return null;
				comfort /= count;
				break;
			}
			}
			
			// Directions with no neighbor inside the radius return null and receive no cost entry.
			return new DirInfo(dir, comfort, maxVel);
		};
			
		// compute dirInfo for the null direction.
		DirInfo nullDirInfo = null;
		if (sampleDirs.contains(null))
			nullDirInfo = getDirInfo.apply(null, null);
		
		// compute dirInfo across all sampleDirs.
		List<DirInfo> dirInfos = new ArrayList<>();
		if (nullDirInfo != null)
			dirInfos.add(nullDirInfo);
		for (Vector3d dir : sampleDirs) {
			if (dir == null)
				continue;
			DirInfo di = getDirInfo.apply(dir, nullDirInfo);
			if (di != null)
				dirInfos.add(di);
		}
		if (dirInfos.isEmpty())
			return;

		// cache highest-value neighbors iff social steering will happen.
		d_highCostOccs.ensureCapacity(nearOccInfluence.cardinality());
		for (int m=0; m<d_nearOccPredictPositions.size(); m++) {
			if (nearOccInfluence.get(m)) {
				d_highCostOccs.add(d_nearOccPredictPositions.get(m).occ);
			}
		}
		
		// normalize comfort.
		double[] comfortRange = {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};	// min, max
		for (DirInfo di : dirInfos) {
			if (di.comfort < comfortRange[0])
				comfortRange[0] = di.comfort;
			if (di.comfort > comfortRange[1])
				comfortRange[1] = di.comfort;
		}
		double rangeDiff = comfortRange[1] - comfortRange[0];
		// If all directions have equal comfort, no costs are stored, and getCost then returns zero
		// cost for every direction.
		if (rangeDiff == 0)
			return;
		double iComfortRange = 1/rangeDiff;
		
		for (DirInfo di : dirInfos) {
			// normalize comfort and invert it into the cost. so 0 = min cost. 1 = max cost.
			// note: some maxVels are 0 (which means avoid direction).
			double cost = 1 - (di.comfort - comfortRange[0]) * iComfortRange;
			double maxVel = di.maxVel;
			d_costs.put(di.dir, new DirCost(new double[] {cost, maxVel}));
		}
    }

    /**
     * returns 0 for no social distancing needed.
     */
    public static double getSensingRadius(KB kb, OccInfo oi) {
		double sdist = oi.oa.getOcc().socialDist;
		// A NaN social distance disables sensing. Otherwise the radius adds twice the predicted
		// travel. For example, a social distance of 1, maxVel 1.2 and reaction time 0.5 give 2.2.
		return Double.isNaN(sdist) ? 0. : sdist + oi.cache.maxVel * getPredictTime(oi) * 2;
    }

	private static double getPredictTime(OccInfo oi) {
		return oi.oa.getOcc().reacTime * 1 /* one reaction time */;
	}

	@SuppressWarnings("boxing")
	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, Vector3d dir,
			Consumer<OccAgent> highCostOccs) {
		// The lookup uses the Vector3d value, so only directions equal to those passed to init
		// find a cost.
		DirCost cost = d_costs.get(dir);
		if (cost != null) {
			if (highCostOccs != null) {
				// return high-cost neighbors that are in dir direction.
				for (OccAgent other : d_highCostOccs) {
					Vector3d odir = Util3D.vector(oi.oa.getPos(), other.getPos());
					// Neighbors at this agent's exact position are always reported. Others are
					// reported only when they lie strictly ahead along dir.
					if (Util3D.safeNormalize(odir, 0) != 0 && !theUtil.gt0(odir.dot(dir), 1e-6))
						continue;
					highCostOccs.accept(other);
				}
			}
			return cost.cost;
		} else {
			// Directions without an entry cost nothing and keep the full maxVel.
			return new double[] {0, oi.cache.maxVel};
		}
	}

	private static class DirInfo {
		public final Vector3d dir;
		public final double comfort;
		public final double maxVel;

		public DirInfo(Vector3d dir, double comfort, double maxVel) {
			this.dir = dir;
			this.comfort = comfort;
			this.maxVel = maxVel;
		}

		@Override public String toString() {
			return String.format("%s=%g", dir, comfort);
		}
	}

	private static class DirCost {
		double[] cost;
	
		public DirCost(double[] cost) {
			this.cost = cost;
		}
	
		@Override public String toString() {
			return String.format("(%g,%g)", cost[0], cost[1]);
		}
	}

}
