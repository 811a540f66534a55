/*
 * Scores how strongly an agent should be slowed when moving in a candidate direction because of
 * nearby agents, and decides which of two agents yields. The constructor fixes, once per instance,
 * whether the agent has the highest priority along its seek direction. The instance getCost reads
 * that flag and the vehicle flag, then either short-circuits or senses hits along the direction
 * and passes them to getTransientCost. That method picks one of three static cost functions
 * through the static getCost dispatcher. getFreePass, compare and compareSeekingOccs decide
 * yielding between pairs of agents, and findRotationCollision tests a turning vehicle's shape
 * against other agents.
 */
package inferno.sim.steering.inverse;

import common.geom.Trig;

import inferno.data2.OccPriority;
import inferno.data2.PolygonShape;
import inferno.data2.QPath;
import inferno.geom.Inter;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class AvoidOccs implements Serializable {
	static final long serialVersionUID = 1L;

	/** When set, crossing agents that would give this agent a free pass are ignored while seeking */
	public static final double IGNORE_IF_DOMINANT = theUtil.getSystemDouble("AvoidOccs.IGNORE_IF_DOMINANT", Double.NaN);
	/** Use power law distfunc */
	public static final boolean POWER_LAW = System.getProperty("AvoidOccs.POWER_LAW") != null;
	/**
	 * Sets the distance at which the power-law cost reaches zero: dcr = POWER_LAW_T_H * maxVel, so
	 * 4.0 with maxVel 1.5 gives 6.0.
	 */
	public static final double POWER_LAW_T_H = theUtil.getSystemDouble("AvoidOccs.POWER_LAW", 4.0); // horizon time of the power law cost

	public static final boolean DISABLE_AUTO_FREEPASS = theUtil.testSystemProp("AvoidOccs.DISABLE_AUTO_FREEPASS");

	/**
	 * Passed as the filter id to every sensing call in this class.
	 */
	public static final int FILTERID = -1348979970;

	/** Selects the inaccurate cost function over the accurate one */
	private static final boolean USE_INACCURATE_COST = true;

	/**
	 * Fixed at construction; getCost and getTransientCost use it to force full dampening when this
	 * agent moves against or off its seek path.
	 */
	private final boolean d_highestPriorityForSeek;
	private boolean d_reportCost;
	/**
	 * Captured once from the agent; it selects the vehicle branches of getCost.
	 */
	private boolean isVehicle;

	/**
	 * Determines whether this agent has the highest priority along its seek direction.
	 */
	public AvoidOccs(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, double sepDist, boolean reportCost, boolean isSocialDistancing) {
		d_reportCost = reportCost;
		boolean highestPriorityForSeek = false;
		isVehicle = oi.oa.hasVehicle();

		// Without a seek direction, or under social distancing, the flag stays false and no
		// neighbours are checked.
		if(seekInfo.seekDir != null && !isSocialDistancing) {//seek is enabled
			Vector3d preferredDir = seekInfo.seekDir;

			highestPriorityForSeek = true;//until proven otherwise.

			Vector3d occDir = new Vector3d();
			//check nearby occs if they are all 1. lower priority 2. behind me
			for(OccAgent nearOcc : senses.getNearOccs(FILTERID, oi)) {
				occDir.sub(nearOcc.getPos(), oi.oa.getPos());
				// A positive dot product means the neighbour lies ahead along the preferred
				// direction; agents beside or behind cannot clear the flag.
				if(occDir.dot(preferredDir) > 0.0) {//occ is in front of me
					// Only neighbours for which InvSteerUtil.compare returns zero or more are
					// tested against the comfort distance.
					if(InvSteerUtil.compare(kb, oi, nearOcc) >= 0) {
						//gap between agents, or comfortable distance between agents if seeking
						double gap = Inter.getOccGap(oi.shapeAgents, nearOcc.getCollisionShape());
						double comfortDist = IdleSeparation.getSepDist(kb, oi, seekInfo, nearOcc, sepDist);
						// One close neighbour ahead is enough to clear the flag, so the loop stops
						// there.
						if(gap < comfortDist) {
							//an agent in front of me within comfortable distance takes precedence
							highestPriorityForSeek = false;
							break;
						}
					}
				}
			}
		}

		d_highestPriorityForSeek = highestPriorityForSeek;
	}

	/**
	 * Sum of the enclosing radius, sepDist, the stop distance at the current speed, and the larger
	 * of the stop distance at the maximum speed and the current speed times collisionResponseTime.
	 * Example: radius 0.25, sepDist 0.5, current stop distance 0.3, max(0.6, 1.0 * 0.5) = 0.6,
	 * which gives 1.65.
	 */
	public static double getSensingRadius(KB kb, OccInfo oi, double sepDist) {
		double vel = oi.cache.currVel;
		double minHitDist = oi.shapeAgents.getEnclosingRadius() +
				getMinHitDist(kb, oi.oa, vel, true, sepDist);
		double maxVel = OccAgent.getTotalMaxVel(kb, oi.oa.getOcc());
		double maxHitDist = minHitDist + getMaxHitDist(kb, oi.oa, vel, maxVel);
		return maxHitDist;
	}

	/**
	 * separate false drops sepDist, so the result is only the stop distance at vel.
	 */
	private static double getMinHitDist(KB kb, OccAgent oa, double vel, boolean separate, double sepDist) {
		double minHitDist;
		minHitDist = separate ? sepDist : 0.0;//separation distance, if separating
		minHitDist += OccAgent.calcStopDist(vel, oa.getMaxStopAccel(kb));//plus the stopping distance
		return minHitDist;
	}

	/**
	 * Extra look-ahead beyond the minimum hit distance. It is the stop distance at the maximum
	 * speed or the distance covered during the collision response time, whichever is longer.
	 */
	private static double getMaxHitDist(KB kb, OccAgent oa, double vel, double maxVel) {
		return Math.max(
				OccAgent.calcStopDist(maxVel, oa.getMaxStopAccel(kb)),
				vel * oa.getOcc().collisionResponseTime);//look far enough ahead to respond to a collision
	}

	/**
	 * @return the first element of the cost array is the dampening value [0,1], the second element is the max speed to avoid collision.
	 */
	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, Vector3d dir, Predicate<OccAgent> enableSeparation, double sepDist, Consumer<OccAgent> highCostHits) {

		// Highest priority plus a direction that makes no seek progress gives full dampening.
		// Vehicles get 0.75 and zero speed; other agents keep the cached maximum speed, or zero
		// when dir is null.
		if(d_highestPriorityForSeek && seekInfo.isNoProgressDir(dir)) {
			double maxSpeed = dir == null ? 0.0 : oi.cache.maxVel;
			if(isVehicle) {
				return new double[] {0.75, 0};
			} else {
				return new double[] {1.0, maxSpeed};
			}
		} else if(isVehicle && !d_highestPriorityForSeek &&
				(dir == null || !(Inter.angleAbs(oi.oa.getDirFacing(), dir) == Math.PI)) &&//turning fully around is not checked
				findRotationCollision(kb, oi, dir, 0, 5)) { //simulate the vehicle rotating towards dir
			return new double[] {1.0, 0};
		}

		// occHits receives agent and value pairs; getTransientCost uses each value as the hit time
		// for getHitDist.
		List<Pair<OccAgent, Double>> occHits = new ArrayList<>(2);
		List<Pair<OccAgent, Double>> stationaryHits = null;
		senses.senseNearestOccHits(kb, FILTERID, oi, dir, occHits, stationaryHits);

		double[] tcost = getTransientCost(kb, oi, seekInfo, senses, dir, occHits, enableSeparation, sepDist, highCostHits);

		// This term adds no dampening and caps speed at the cached maximum, so the result is the
		// transient cost with its speed bounded by oi.cache.maxVel.
		double[] scost = new double[] {0.0, oi.cache.maxVel};

		return new double[] {
			tcost[0] + scost[0],
			Math.min(tcost[1], scost[1])
		};
	}

	private static double[] getCost(KB kb, OccInfo oi, SeekInfo seekInfo, OccAgent otherOcc, double maxVel) {
		// Cost drops as the other agent's speed nears maxVel: speed 0.6 with maxVel 1.2 gives 0.5.
		double cost = InvSteerUtil.clampCost(1.0 - ((otherOcc.getOcc().vel.length()) / maxVel));
		return new double[] {cost, oi.cache.maxVel};
	}

	private double[] getTransientCost(KB kb, OccInfo oi, SeekInfo seekInfo, Senses senses, Vector3d dir, List<Pair<OccAgent, Double>> occHits, Predicate<OccAgent> enableSeparation, double sepDist, Consumer<OccAgent> highCostHits) {
		// Only whether IGNORE_IF_DOMINANT is NaN matters here; its numeric value is not read.
		if(! Double.isNaN(IGNORE_IF_DOMINANT)) {
			if(seekInfo.seekDir != null) {
				//drop crossing agents that give this agent a free pass
				occHits = new ArrayList<>(theUtil.filter(occHits, hit1 -> {
						Senses.Flow flow = senses.getFlow(kb, oi.oa, seekInfo, hit1.v1, Senses.getSeekDir(hit1.v1));
						if(flow != Senses.Flow.CROSS) {
							return true;
						}

						return ! getFreePass(kb, oi.oa, senses, new OccAgent[] {hit1.v1}, seekInfo, false).freePass;
					}));
			}
		}

		// No hits means no dampening and the full cached speed.
		if(occHits.isEmpty()) {
			return new double[] {0.0, oi.cache.maxVel};
		}

		Pair<OccAgent, Double> firstHit = occHits.get(0);
		double firstHitDist = getHitDist(kb, oi, dir, firstHit.v1, firstHit.v2);

		Vector3d preferredDir = seekInfo.seekCurve.getTangent(0);
		double maxVel = OccAgent.getMaxVel(kb, oi.oa.getOcc(), 0, dir);

		double[] firstCost = getCost(kb, oi, seekInfo, firstHit.v1, firstHitDist, enableSeparation.test(firstHit.v1), sepDist, maxVel);

		// With seek priority, moving against the seek curve's start tangent gets full dampening,
		// but the speed limit still comes from the first hit.
		if(d_highestPriorityForSeek && preferredDir.dot(dir) < 0.0) {
			//full dampening, but keep the max speed of the first hit
			return new double[] {1.0, firstCost[1]};
		} else if(theUtil.eq0(firstCost[0], 1e-6)) {
			return firstCost;//full speed, don't need to check other agents
		}

		// Separation that is the same for every agent lets the scan below stop at the first hit
		// under full cost. A mixed predicate forces every hit to be checked.
		boolean uniformSep = Predicates.alwaysTrue(enableSeparation) || Predicates.alwaysFalse(enableSeparation);//with uniform separation the scan can stop at the first hit below full cost

		if(highCostHits != null) {
			// The first hit is reported whatever its cost. Later hits are reported only when their
			// dampening reaches 1.0.
			highCostHits.accept(firstHit.v1);
			if(firstCost[0] >= 1.0 || !uniformSep) {
				for(int m = 1; m < occHits.size(); ++m) {
					Pair<OccAgent, Double> hit = occHits.get(m);
					double hitDist = getHitDist(kb, oi, dir, hit.v1, hit.v2);
					double[] cost = getCost(kb, oi, seekInfo, hit.v1, hitDist, enableSeparation.test(hit.v1), sepDist, maxVel);
					if(cost[0] >= 1.0) {
						highCostHits.accept(hit.v1);
					} else if(uniformSep) {
						break;
					}
				}
			}
		}

		// The caller gets the first hit's cost array whether or not reporting is on, and
		// highCostHits was still filled.
		return firstCost;
	}

	/**
	 * A set POWER_LAW property wins. Otherwise the constant USE_INACCURATE_COST selects
	 * getCostInaccurate, so getCostAccurate runs only if that constant is false.
	 */
	public static double[] getCost(KB kb, OccInfo oi, SeekInfo seekInfo, OccAgent occ2, double hitDist, boolean enableSeparation, double sepDist, double maxVel) {
		if(POWER_LAW) {
			return getCostPowerLaw(kb, oi, seekInfo, occ2, hitDist, enableSeparation, sepDist, maxVel);
		} else if (USE_INACCURATE_COST) {
			return getCostInaccurate(kb, oi, seekInfo, occ2, hitDist, enableSeparation, sepDist, maxVel);
		} else {
			return getCostAccurate(kb, oi, seekInfo, occ2, hitDist, enableSeparation, sepDist, maxVel);
		}
	}

	/**
	 * Priority decides first: positive comparison separates, negative does not. On a tie,
	 * separation is off only when this agent is not waiting, occ2 is waiting, and isInGoalSpace
	 * holds for the pair.
	 */
	public static boolean getSeparateEnabled(KB kb, OccInfo oi, OccAgent occ2) {
		int comp = InvSteerUtil.compare(kb, oi, occ2);
		if(comp > 0) {
			return true;
		} else if(comp < 0) {
			return false;
		} else {
			//disable separation in goal space, allow agent to yield

			return oi.oa.isWaiting(kb) ||//always separate while this agent is waiting
					!occ2.isWaiting(kb) ||
					!InvSteerUtil.isInGoalSpace(kb, oi.oa, occ2);
		}
	}

	public static double[] getCostPowerLaw(KB kb, OccInfo oi, SeekInfo seekInfo, OccAgent occ2, double hitDist, boolean enableSeparation, double sepDist, double maxVel) {
		// A zero hit distance means contact, so dampening is full and speed is zero.
		if(theUtil.eq0(hitDist, 1e-6)) {
			return new double[] {1.0, 0.0};
		}

		boolean separate = enableSeparation && getSeparateEnabled(kb, oi, occ2);

		if(separate) {
			sepDist = IdleSeparation.getSepDist(kb, oi, seekInfo, occ2, sepDist);
		}

		// dcut is computed from maxVel, not the current speed, so it stays fixed for a given
		// direction.
		double dcut = getMinHitDist(kb, oi.oa, maxVel, separate, sepDist);
		double travelDist = Math.max(0, hitDist - sepDist);
		double speed = InvSteerUtil.getMaxVelToStop(kb, oi, travelDist);

		if(hitDist <= dcut) {
			return new double[] {1.0, 0.0};
		}else{
			//cost falls from 1 at dcut to 0 at dcr
			double dcr = POWER_LAW_T_H * maxVel;

			double denom = hitDist * (dcr - dcut);
			// Guards the division when dcr equals dcut or hitDist is zero.
			if(theUtil.eq0(denom, 1e-9)) {
				return new double[] {1.0, 0.0};
			}
			// Cost is 1 at hitDist = dcut and 0 at hitDist = dcr. Example: dcut 1, dcr 6, hitDist
			// 2 gives (6 - 2) * 1 / (2 * 5) = 0.4. Beyond dcr the raw value is negative before
			// clampCost.
			double cost = (dcr - hitDist) * dcut / denom;

			cost = InvSteerUtil.clampCost(cost);

			return new double[] {cost, speed};
		}
	}

	private static double[] getCostInaccurate(KB kb, OccInfo oi, SeekInfo seekInfo, OccAgent occ2, double hitDist, boolean enableSeparation, double sepDist, double maxVel) {
		if(theUtil.eq0(hitDist, 1e-6)) {
			return new double[] {1.0, 0.0};
		}

		boolean separate = enableSeparation && getSeparateEnabled(kb, oi, occ2);
		double vel = oi.cache.currVel;

		if(separate) {
			//linear cost to stop
			sepDist = IdleSeparation.getSepDist(kb, oi, seekInfo, occ2, sepDist);

			double minHitDist = getMinHitDist(kb, oi.oa, vel, separate, sepDist);
			double maxHitDist = minHitDist + getMaxHitDist(kb, oi.oa, vel, maxVel);

			// Read as a line through (minHitDist, 1) and (maxHitDist, 0): minHitDist 1, maxHitDist
			// 3 and hitDist 2 give 0.5.
			double cost = InvSteerUtil.clampCost(KnownFuncs.linInterp(minHitDist, 1.0, maxHitDist, 0.0, hitDist));
			// The speed limit lets the agent stop just at minHitDist; hits inside it give zero
			// travel distance.
			double travelDist = Math.max(0, hitDist - minHitDist);
			double speed = InvSteerUtil.getMaxVelToStop(kb, oi, travelDist);

			return new double[] {cost, speed};

		} else {
			//flat cost to stop
			vel = Math.max(1e-6, oi.cache.currVel);
			double stopDist = OccAgent.calcStopDist(vel, oi.oa.getMaxStopAccel(kb));
			double speed = InvSteerUtil.getMaxVelToStop(kb, oi, hitDist);
			return new double[] {
				InvSteerUtil.clampCost(stopDist / hitDist),
				speed
			};
		}
	}

	private static double[] getCostAccurate(KB kb, OccInfo oi, SeekInfo seekInfo, OccAgent occ2, double hitDist, boolean enableSeparation, double sepDist, double maxVel) {
		if(theUtil.eq0(hitDist, 1e-6)) {
			return new double[] {1.0, 0.0};
		}

		boolean separate = enableSeparation && getSeparateEnabled(kb, oi, occ2);
		if(separate) {
			sepDist = IdleSeparation.getSepDist(kb, oi, seekInfo, occ2, sepDist);
			// The separation gap is taken off the hit distance before InvSteerUtil.getCost,
			// floored at zero.
			hitDist = Math.max(0, hitDist - sepDist);
		}

		return InvSteerUtil.getCost(kb, oi, hitDist);
	}

	public static double getHitDist(KB kb, OccInfo oi, Vector3d dir, OccAgent otherOcc, double hitT) {
		// A non-positive hit time returns 0, which the cost functions treat as contact.
		if(hitT <= 0.0) {
			return 0.0;
		}
		if(dir == null) {
			return Double.POSITIVE_INFINITY;
		} else {
			// Distance is the cached maximum speed times the hit time: 1.2 and 2.0 give 2.4.
			return Math.max(0.0, oi.cache.maxVel * hitT);
		}
	}


	/**
	 * A granted pass carries no agent. A refused one names the agent that forced the refusal.
	 */
	public static class FreePassResult {
		public final boolean freePass;
		public final OccAgent avoidOcc;
		private FreePassResult(boolean freePass, OccAgent avoidOcc) {
			this.freePass = freePass;
			this.avoidOcc = avoidOcc;
		}
		public static FreePassResult noPass(OccAgent avoidOcc) {
			return new FreePassResult(false, avoidOcc);
		}
		public static FreePassResult pass() {
			return new FreePassResult(true, null);
		}
	}
	public static FreePassResult getFreePass(KB kb, OccAgent occ1, Senses senses1, OccAgent[] occsInTheWay, SeekInfo seekInfo, boolean isLaneLeader) {
		// Unless DISABLE_AUTO_FREEPASS is set, a lane leader that has not re-entered a door queue
		// and has a positive squeeze factor passes without checks.
		if(!DISABLE_AUTO_FREEPASS) {
			if(isLaneLeader && !occ1.getOcc().reEnteredDoorQueue
					&& occ1.getOcc().nodeSqueezeFactor > 0) {
				return FreePassResult.pass();
			}
		}

		if(occsInTheWay.length == 0) {
			return FreePassResult.pass();
		}

		double priority1 = occ1.getOcc().priority;
		Predicate<OccAgent> rpFilter1 = InvSteerUtil.getRaisedPriorityFilter(occ1);

		// The first agent that blocks ends the scan. Agents with lower priority than occ1 are
		// skipped.
		for(int m = 0; m < occsInTheWay.length; ++m) {
			OccAgent occ2 = occsInTheWay[m];

			int comp = OccPriority.compare(occ1, priority1, rpFilter1,
					occ2, occ2.getPriority(kb), InvSteerUtil.getRaisedPriorityFilter(occ2));

			if(comp > 0) {
				// Even when occ1 outranks occ2, it is blocked unless passTightSpace returns -1.
				if(passTightSpace(occ1, occ2, kb) >= 0) {
					return FreePassResult.noPass(occ2);
				} else {
					continue;
				}
			} else if(comp < 0) {
				continue;
			}

			int compare = compare(kb, occ1, senses1, isLaneLeader, seekInfo, occ2);
			if(compare >= 0) {
				return FreePassResult.noPass(occ2);
			}
		}
		//no agent in the way requires occ1 to yield.
		return FreePassResult.pass();
	}

	/**
	 * Returns -1 only when isInTightSpace(kb, occ2, occ1) holds and the reverse does not, 1 in the
	 * opposite case, and 0 when both or neither hold.
	 */
	private static int passTightSpace(OccAgent occ1, OccAgent occ2, KB kb) {
		boolean tightSpace2 = InvSteerUtil.isInTightSpace(kb, occ1, occ2);
		boolean tightSpace1 = InvSteerUtil.isInTightSpace(kb, occ2, occ1);

		if(tightSpace1 != tightSpace2) {
			return tightSpace1 ? -1 : 1;
		}
		return 0;
	}

	/**
	 * @return a non-negative value if occ1 has to yield to occ2
	 */
	private static int compare(KB kb, OccAgent occ1, Senses senses1, boolean occ1LaneLeader, SeekInfo seek1, OccAgent occ2) {
		{
			// The tests run in a fixed order and the first decisive one wins; a negative result
			// means occ1 need not yield.
			int passTightSpace = passTightSpace(occ1, occ2, kb);
			if(passTightSpace != 0) {
				return passTightSpace;
			}

			// A group leader does not yield to a member of a group who is not its leader.
			if(occ1.getOcc().isGroupLeader && occ1.getOcc().occupantGroup != null &&
					!occ2.getOcc().isGroupLeader && occ2.getOcc().occupantGroup != null) {
				return -1;
			}
		}


		{
			// Lane-leader precedence is applied here only when automatic free passes are disabled,
			// and only if occ2 has steering metadata.
			if(DISABLE_AUTO_FREEPASS) {
				InvSteerMeta meta2 = InvSteerUtil.getSteerMeta(occ2);
				if(meta2 != null) {
					if(occ1LaneLeader && !meta2.isLaneLeader) {
						return -1;
					} else if(!occ1LaneLeader && meta2.isLaneLeader) {
						return 1;
					}
				}
			}
		}

		QPath qpath1 = occ1.getOcc().qpath;
		QPath qpath2 = occ2.getOcc().qpath;
		// An agent on a queue path does not yield to one without. Two agents on the same path
		// defer to that path's ordering.
		if(qpath1 != null && qpath2 == null) {
			return -1;
		} else if(qpath1 == null && qpath2 != null) {
			return 1;
		} else if(qpath1 != null && qpath2 == qpath1) {
			int qcomp = qpath1.compare(occ1, occ2);
			if(qcomp != 0) {
				return qcomp;
			}
		}

		// Two waiting agents make occ1 yield. With one waiting, getYieldToIdler decides who gives
		// way.
		if(occ1.isWaiting(kb)) {
			if(!occ2.isWaiting(kb)) {
				return InvSteerUtil.getYieldToIdler(kb, occ2, occ1) ? -1 : 1;
			} else {
				return 1;
			}
		} else if(occ2.isWaiting(kb)) {
			return InvSteerUtil.getYieldToIdler(kb, occ1, occ2) ? 1 : -1;
		} else if(occ1.getOcc().formationLeader != null && occ1.getOcc().formationLeader.formationInLimitedNode()) {
			return -1;
		}

		int result = compareSeekingOccs(kb, occ1, senses1, seek1, occ2);
		if(result == 0) {
			// A zero result from the seek comparison is broken by strict priority, so equal seek
			// situations still produce an order.
			return OccPriority.compareStrict(occ1.getPriority(kb), occ2.getPriority(kb));//tie breaker
		}

		return result;
	}

	private static int compareSeekingOccs(KB kb, OccAgent occ1, Senses senses1, SeekInfo seek1, OccAgent occ2) {
		boolean leavingSpace1 = InvSteerUtil.isLeavingGoalSpace(kb, occ1, occ2);
		boolean leavingSpace2 = InvSteerUtil.isLeavingGoalSpace(kb, occ2, occ1);

		// The agent leaving goal space yields; if both or neither are leaving, the test moves on.
		if(leavingSpace1 && !(leavingSpace2)) {
			return 1;
		} else if(leavingSpace2 && !leavingSpace1) {
			return -1;
		}

		Vector3d dir1 = seek1.seekDir;
		Vector3d dir2 = Senses.getSeekDir(occ2);

		// An agent without a seek direction yields to one that has a seek direction.
		if(dir1 == null && dir2 == null) {
			return 0;
		} else if(dir1 == null) {
			return 1;
		} else if(dir2 == null) {
			return -1;
		}

		InvSteerMeta meta2 = InvSteerUtil.getSteerMeta(occ2);

		// occ2 is in cooldown while its raised-priority start time lies in the future; several
		// branches below then return -1.
		boolean occ2Cooldown = meta2.tRaisedPriorityBegin > kb.getCurrentSimTime();

		Senses.Flow flow = senses1.getFlow(kb, occ1, seek1, occ2, dir2);

		double speed1Sq = 0;
		double speed2Sq = 0;
		if(flow == Senses.Flow.COUNTER) {
			if(occ2Cooldown) {
				return -1;
			}

			speed1Sq = occ1.getVel().lengthSquared();
			speed2Sq = occ2.getVel().lengthSquared();

			// The results depend on theUtil.gt0 of each squared speed with 1e-12 tolerance. Only
			// when both calls return true does the code fall through to the intersection tests.
			boolean speed1Zero = theUtil.gt0(speed1Sq, 1e-12);
			boolean speed2Zero = theUtil.gt0(speed2Sq, 1e-12);

			if(speed1Zero && !speed2Zero) {
				return -1;
			} else if(!speed1Zero && speed2Zero) {
				return 1;
			} else if(!speed1Zero && !speed2Zero) {
				return -1;
			}
		}

		Vector3d isectVec1 = dir1;
		Vector3d isectVec2 = dir2;

		// isect holds the parameters along each seek line of their closest approach. Null or a
		// non-positive value means the lines do not meet ahead of both agents.
		double[] isect = Inter3D.lineLineProximityT(occ1.getPos(), isectVec1, occ2.getPos(), isectVec2, 1e-6);
		if(isect == null || isect[0] <= 0 || isect[1] <= 0) {
			boolean counterflow = flow == Senses.Flow.COUNTER || flow == Senses.Flow.CROSS;

			Vector3d occDir = Util3D.vectorN(occ1.getPos(), occ2.getPos());

			if(!counterflow) {
				// dot1 measures how far occ2 lies ahead along dir1, and dot2 how far occ1 lies
				// ahead along dir2. Example: dot1 0.8 and dot2 0.3 give 1, so occ1 yields.
				double dot1 = occDir.dot(dir1);
				double dot2 = -occDir.dot(dir2);

				if(dot1 > 0 && dot2 > 0) {
					return Double.compare(dot1, dot2);
				} else {
					// If not both are ahead, occ1 yields exactly when occ2 is in front of it.
					return (int)Math.signum(dot1);
				}
			} else {
				if(occ2Cooldown) {
					return -1;
				}

				double dot1 = occDir.dot(isectVec1);
				if(dot1 > 0) {
					double dot2 = -occDir.dot(isectVec2);

					return Double.compare(dot1, dot2);
				} else {
					// In counter or cross flow without a meeting point ahead, occ1 does not yield
					// unless occ2 is ahead of it.
					return -1;//each agent must not yield unless there is seek line intersection.
				}
			}
		}

		//the seek lines intersect ahead of both agents
		if(occ2Cooldown) {
			return -1;
		}

		if(flow == Senses.Flow.CROSS) {
			if(isect[0] > 0) {
				Vector3d occDir = Util3D.vectorN(occ1.getPos(), occ2.getPos());
				double dot1 = occDir.dot(dir1);
				if(dot1 > 0) {
					// Crossing: occ1 yields to a moving agent in front of it.
					if(occ2.getAverageSpeedAlongPath(kb, 0.5) > 0) {
						return 1;
					}
				}
			}
		} else if(flow == Senses.Flow.MERGE) {
			if(isect[0] > 0) {
				Vector3d occDir = Util3D.vectorN(occ1.getPos(), occ2.getPos());
				double dot2 = -occDir.dot(dir2);
				if(dot2 > 0) {
					// Merging: occ2 is told to yield when occ1 is ahead along occ2's direction and
					// moving.
					if(occ1.getAverageSpeedAlongPath(kb, 0.5) > 0) {
						return -1;
					}
				}
			}
		}

		//the agent reaching the intersection first has priority
		return Double.compare(isect[0], isect[1]);
	}


	private boolean findRotationCollision(KB kb, OccInfo oi, Vector3d dir, double speed, double maxT) {
		OccAgent agent = oi.oa;
		Vector3d ref = new Vector3d(agent.getDirFacing());

		if (ref == null || dir == null) {
			return false;
		} else {
			double angle = Trig.angle(ref, dir);

			PolygonShape testShape = agent.getVehicle().rotateShape(ref);

			// Steps of PI/20, signed by Trig.angle. From a quarter turn, about nine steps are
			// tested before the remaining angle falls to one step or less.
			double rotAngle = Math.PI / 20;

			rotAngle = angle > 0 ? rotAngle : -rotAngle; //clockwise or counterclockwise

			Vector3d shiftDir = new Vector3d(dir);
			shiftDir.scale(speed);

			double dist = 0;
			while (Math.abs(angle) > Math.abs(rotAngle) && dist < maxT) {
				Point3d newCenter = new Point3d(testShape.getCenter());
				newCenter.add(shiftDir);

				dist += newCenter.distance(testShape.getCenter());
				testShape = testShape.translateToAndRotate(newCenter, rotAngle);

				ref = testShape.getDir();
				// Signed angle from the 2D cross and dot products of the new facing and dir.
				angle = Math.atan2(ref.x * dir.y - ref.y * dir.x, ref.x * dir.x + ref.y * dir.y);

				// A vehicle holding a free pass is tested only against agents in the
				// raised-priority filter.
				Predicate<OccAgent> filter = agent.getVehicle().getFreePass() ? oi.raisedPriorityFilter : oi.collisionFilter;

				if (testShape.testCollisionOccs(kb, testShape.getEnclosingRadius()/10, filter, oi.oa)) {
					return true;
				}
			}

			return false;
		}
	}
}
