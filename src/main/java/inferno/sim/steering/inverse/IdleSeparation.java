/*
 * Computes a separation move away from nearby occupants that sit inside their comfort distance.
 * For each such neighbor that passes the priority and waiting tests, calcMove takes a push vector
 * from getMoveVec and sums them. It then averages their length, projects the result onto the
 * current triangle's plane, normalizes it and slides it along walls. The result is a direction and
 * distance: (null, infinity) when no neighbor applies, and a zero vector with distance 0 when the
 * pushes cancel, the walls block the move or it stays under the gap tolerance. Neighbors that
 * contributed are kept until the next init, which clears them, and are reported through
 * getHighCostOccs.
 */
package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Diplomatically avoid stationary/nearly stationary occupants.
 */
public class IdleSeparation extends ASeparationCalc {
	static final long serialVersionUID = 1L;
	public static final int FILTERID = -1348979970;
	
	/**
	 * Live list: calcMove appends to it, init clears it, and callers of getInfluencingOccs see the
	 * same instance.
	 */
	private final List<OccAgent> d_influencingOccs = new ArrayList<>();
	
	private final boolean d_forceSep;
	private final double d_sepDist;
	
	public IdleSeparation(KB kb, OccInfo oi, boolean forceSep) {
		// The default separation distance is the agent's comfort distance at its current squeeze
		// factor.
		this(forceSep, oi.oa.getComfortDist(kb, oi.squeezeFactor));
	}


	public IdleSeparation(boolean forceSep, double sepDist) {
		d_forceSep = forceSep;
		d_sepDist = sepDist;
	}
	
	public double getSepDist() {
		return d_sepDist;
	}
	
	public List<OccAgent> getInfluencingOccs() {
		return d_influencingOccs;
	}

	@Override
	public void init(KB kb, WallSlider wallSlider, OccInfo oi, SeekInfo seekInfo, Senses senses) {
		d_influencingOccs.clear();
		super.init(kb, wallSlider, oi, seekInfo, senses);
	}
	
	
	/**
	 * The larger of the two distances plus the enclosing radius; for sepDist 0.5, comfort 0.3 and
	 * radius 0.25 this gives 0.75.
	 */
	public double getSensingRadius(KB kb, OccInfo oi) {
		return Math.max(d_sepDist, oi.oa.getComfortDist(kb, oi.squeezeFactor)) + oi.shapeAgents.getEnclosingRadius();
	}


	@Override
	protected Pair<Vector3d, Double> calcMove(KB kb, WallSlider wallSlider, OccInfo oi, SeekInfo seekInfo, Senses senses) {
		Vector3d seekDir = seekInfo.seekDir;
		double smallestGap = Double.MAX_VALUE;
		int count = 0;
		Vector3d moveDir = new Vector3d(0, 0, 0);
		double minComfortDist = Double.MAX_VALUE;
		for (OccAgent nearOcc : senses.getNearOccs(FILTERID, oi)) {
			// A comfort distance of zero excludes this neighbor entirely.
			double comfortDist = getSepDist(kb, oi, seekInfo, nearOcc, d_sepDist);
			if (comfortDist == 0.0) {
				continue;
			}
			double gap = Inter.getOccGap(oi.shapeAgents, nearOcc.getCollisionShape());
			if (gap >= comfortDist) {
				continue;
			}
			if(!shouldSeparate(kb, oi, seekInfo, nearOcc, gap, comfortDist)) {
				continue;
			}
			Vector3d nearMoveDir = getMoveVec(kb, oi, wallSlider, nearOcc, gap, comfortDist);
			if(nearMoveDir == null) {
				continue;
			}
			moveDir.add(nearMoveDir);
			++count;
			d_influencingOccs.add(nearOcc);
			if (gap < smallestGap) {
				smallestGap = gap;
			}
			// The smallest comfort distance sets the gap tolerance used below
			if (comfortDist < minComfortDist) {
				minComfortDist = comfortDist;
			}
		}
		
		if (count > 0) {
			// Average magnitude of the summed vector, so opposite pushes partly cancel: pushes of
			// 0.2 and -0.2 give 0.
			double dist = moveDir.length()/count;
			moveDir = Util.projectAlongZ(oi.oa.getOcc().tri.plane, moveDir);
			// A zero length after normalizing means the pushes cancelled, and control falls
			// through to the zero result.
			if(Util3D.safeNormalize(moveDir, 0) > 0) {
				moveDir = wallSlider.slide(moveDir, true);
				if(moveDir.lengthSquared() == 0) {
					return new Pair<>(new Vector3d(), 0.0);
				}
				// If the move has a component along the seek direction and no occupant is hit
				// within comfort distance along it, the distance is unbounded.
				if (seekInfo.seekDir != null && moveDir.dot(seekDir) > 0 && ! testNearHit(kb, oi, seekInfo, seekDir, senses, moveDir)) {
					dist = Double.POSITIVE_INFINITY;
				}
				// For a minimum comfort distance of 0.4, getGapTol gives min(0.01, 0.05) = 0.01,
				// so dtol is 0.02; moves where no neighbor is that close and the average push is
				// at or below it are dropped.
				double dtol = 2 * getGapTol(minComfortDist);;
				if (smallestGap < dtol || dist > dtol) {
					// Only finite distances go through the triangle's project2dLength; infinity is
					// kept.
					dist = Double.isInfinite(dist) ? dist : oi.oa.getOcc().tri.project2dLength(dist);
					
					return new Pair<>(moveDir, dist);
				}
			}
		} else {
			return new Pair<>(null, Double.POSITIVE_INFINITY);
		}

		// Reached when normalization failed or the tolerance test rejected the move.
		return new Pair<>(new Vector3d(0, 0, 0), 0.0);
		
	}
	
	@Override
	protected void getHighCostOccs(Consumer<OccAgent> highCostOccs) {
		for(OccAgent sep : d_influencingOccs) {
			highCostOccs.accept(sep);
		}
	}


	/**
	 * InvSteerUtil.canSeparate can veto first; it is called with the opposite of d_forceSep.
	 */
	private boolean shouldSeparate(KB kb, OccInfo occ1, SeekInfo seek1, OccAgent occ2, double gap, double comfortDist) {
		int priorComp = InvSteerUtil.compare(kb, occ1, occ2);
		if(!InvSteerUtil.canSeparate(kb, occ1, seek1, occ2, priorComp, !d_forceSep)) {
			return false;
		}
		// Separation applies when it is forced, when the priority comparison is positive, when an
		// agent without a vehicle is within gap tolerance, or when this agent waits, the other
		// moves, and the other does not yield to idlers.
		return d_forceSep || priorComp > 0 ||
				(!occ1.oa.hasVehicle() && theUtil.le0(gap, getGapTol(comfortDist))) ||
				(occ1.oa.isWaiting(kb) && !occ2.isWaiting(kb) && !InvSteerUtil.getYieldToIdler(kb, occ2, occ1.oa));
	}

	private static double getGapTol(double comfortDist) {
		return Math.min(0.01, 0.125 * comfortDist);
	}


	/**
	 * A comparison of zero or below uses the supplied distance; a positive one uses this agent's
	 * own comfort distance.
	 */
	public static double getSepDist(KB kb, OccInfo occ1, SeekInfo seek1, OccAgent occ2, double samePriorDist) {
		int comp = InvSteerUtil.compare(kb, occ1, occ2);
		if (comp <= 0) {
			return samePriorDist;
		} else {
			return occ1.oa.getComfortDist(kb, occ1.squeezeFactor);
		}
	}

	private static Vector3d getMoveVec(KB kb, OccInfo oi, WallSlider slide1, OccAgent nearOcc, double gap, double comfortDist) {
		Point3d pos1 = oi.oa.getPos();
		Point3d pos2 = nearOcc.getPos();
		
		Vector3d nearMoveDir = Util.vector2d(nearOcc.getPos(), oi.oa.getPos());
		// Coincident positions give no direction, so a random non-zero planar direction is taken
		// from kb.getTimeBasedRandom.
		if (Util3D.safeNormalize(nearMoveDir, 0) == 0.0) {
			Random r = kb.getTimeBasedRandom(oi.oa.getOcc(), 47280343823168671L);
			Vector2d dir2d = Util2D.newRandomNonZeroVec2D(r);
			nearMoveDir = new Vector3d(dir2d.x, dir2d.y, 0);
		}
		if (!nearOcc.isWaiting(kb)) {
			Vector3d avoidDir = getAvoidDir(kb, nearOcc, oi.priority);
					
			// This test holds when the agent lies ahead of a moving neighbor's avoid direction; a
			// zero avoid direction fails it and falls to the wall-slide branch.
			if (Util.dot2d(avoidDir, nearMoveDir) > 0) {
				double norm = Util2D.cross(nearMoveDir.x, nearMoveDir.y, avoidDir.x, avoidDir.y);
				if (norm == 0) {
					norm = 1;
				}
				// Perpendicular to avoidDir, with the side set by the sign of the cross product;
				// the magnitude of norm is removed by normalize, and 1 stands in only when the
				// cross product is zero.
				Vector3d testDir = new Vector3d(norm * avoidDir.y, norm * -avoidDir.x, 0);
				testDir.normalize();
				testDir = slide1.slide(testDir, true);	
				if (theUtil.gt0(Util.dot2d(testDir, nearMoveDir), 1e-06)) {
					set2d(nearMoveDir, testDir);
				} else {
					testDir = slide1.slide(nearMoveDir, true);
					if (testDir.lengthSquared() == 0.0) {
						return GeomConstants.VEC3D_ZERO;				
					}
					set2d(nearMoveDir, testDir);
				}
				// nearMoveDir is unit length here, so this is the sine of the angle between it and
				// the neighbor's path.
				double sinTheta = Math.abs(Util2D.cross(avoidDir.x, avoidDir.y, nearMoveDir.x, nearMoveDir.y)) / Util.length2d(avoidDir);
				double d;
				if (theUtil.eq0(sinTheta, 1e-06)) {
					d = comfortDist - gap;
				} else{
					double distToPathCurr = Math.sqrt(Inter2D.distSqToNearestPtOnLine(pos2.x, pos2.y, avoidDir.x, avoidDir.y, pos1.x, pos1.y));
					double distToPathDes = Inter.getDistToMoveFromPath(oi.shapeAgents, nearOcc.getCollisionShape()) + comfortDist;
					
					if(distToPathCurr >= distToPathDes) {
						return null;
					}
					// Converts perpendicular distances into distances along the move; for current
					// 0.2, desired 0.6 and sine 0.5 this gives 0.4 and 1.2, and the difference 0.8
					// is capped at 0.6.
					double hcurr = distToPathCurr / sinTheta;
					double hdes = distToPathDes / sinTheta;
					d = Math.min(hdes - hcurr, distToPathDes);
				}
				nearMoveDir.scale(d);
				return nearMoveDir;
			}
		} 
		// Idle neighbors, or ones whose path this agent is not ahead of: push straight away, and
		// if a wall bends that push, measure along the slid direction instead.
		Vector3d slideDir = slide1.slide(nearMoveDir, true);
		double d;
		if (slideDir.equals(nearMoveDir)) {
			d = comfortDist - gap;
		} else {
			slideDir.z = 0;
			if(Util3D.safeNormalize(slideDir, 0.0) == 0.0) {
				return GeomConstants.VEC3D_ZERO;
			}
			double distToPathSq = Inter2D.distSqToNearestPtOnLine(pos1.x, pos1.y, slideDir.x, slideDir.y, pos2.x, pos2.y);
			double distOnPathCurr = Math.sqrt(Math.max(0, Util.distSquared2d(pos1, pos2) - distToPathSq));
			double distDes = Inter.getDistToMoveFromPath(oi.shapeAgents, nearOcc.getCollisionShape()) + comfortDist;
			double distOnPathDes = Math.sqrt(Math.max(0, distDes * distDes - distToPathSq));
			// With separation 0.5 and perpendicular offset 0.3, the current along-line distance is
			// 0.4; a desired clearance of 0.6 gives sqrt(0.36-0.09) ≈ 0.52, so d ≈ 0.12.
			d = distOnPathDes - distOnPathCurr;
			if (d <= 0) {
				return null;
			}
			nearMoveDir.set(slideDir);
		}
		nearMoveDir.scale(d);
		return nearMoveDir;
	}
	
	/**
	 * A source with a z component is flattened and renormalized so the target stays a planar unit
	 * vector.
	 */
	private static void set2d(Vector3d target, Vector3d usrc) {
		if (usrc.z == 0) {
			target.set(usrc);
		} else {
			target.set(usrc.x, usrc.y, 0);
			Util3D.safeNormalize(target, 0);
		}
	}

	/**
	 * At equal or higher priority, a neighbor moving below 10% of its maximum velocity gives no
	 * path to avoid; at lower priority, its velocity is used once its speed exceeds 0.1. Every
	 * other case uses the tangent of its seek curve.
	 */
	public static Vector3d getAvoidDir(KB kb, OccAgent oa, double priority) {
		if (OccPriority.compareLevels(priority, oa.getPriority(kb)) >= 0) {
			if (oa.getVel().length() < 0.1 * OccAgent.getMaxVel(kb, oa.getOcc(), 0, oa.getVel())) {
				return GeomConstants.VEC3D_ZERO;
			}
		} else { // priority is lower
			if (theUtil.gt0(oa.getVel().length(), 0.1)) {
				return oa.getVel();
			}
		}

		return oa.getSeekCurve().getTangent(0.0);
	}

	private static Point3d calcStopPos(KB kb, OccAgent oa) {
		double stopDist = OccAgent.calcStopDist(oa.getVel().length(), oa.getMaxStopAccel(kb));
		Vector3d travelDir = oa.getVel();
		if (travelDir.lengthSquared() > 0) {
			travelDir.normalize();
		}
		travelDir.scale(stopDist);
		return Util3D.add(oa.getPos(), travelDir);
	}
	
	private boolean testNearHit(KB kb, OccInfo oi, SeekInfo seekInfo, Vector3d seekDir, Senses senses, Vector3d dir) {
		
		List<Pair<OccAgent, Double>> occHits = new ArrayList<>();
		senses.senseNearestOccHits(kb, FILTERID, oi, dir, occHits, null);
		if (occHits.isEmpty()) {
			return false;
		} else {
			Pair<OccAgent, Double> nearHit = occHits.get(0);
			double hitTime = occHits.get(0).v2;
			// The hit value is treated as a time and turned into distance with this agent's
			// maximum velocity: time 0.5 at 1.2 gives 0.6, which is not within a comfort distance
			// of 0.5.
			double hitDist = hitTime*oi.cache.maxVel;
			
			double comfortDist = getSepDist(kb, oi, seekInfo, nearHit.v1, d_sepDist);
			return hitDist <= comfortDist;
		}
	}
}
