package inferno.data2;

import static thunderheadeng.geometry.search.Containment.INSIDE;
import static thunderheadeng.geometry.search.Containment.INTERSECTS;
import static thunderheadeng.geometry.search.Containment.OUTSIDE;
import static thunderheadeng.util.theUtil.le;

import inferno.geom.Inter;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;

/**
 * R-tree of agents keyed by enlarged bounds, so agents that move a little need not be reinserted
 * each step.
 */
public class OccLocator extends RTree<OccAgent> implements Serializable {
	private static final long serialVersionUID = -2774551795712987515L;
	private static final double NUM_PREDICT_TIMESTEPS = 20.;
	/**
	 * When updating, it is an upper limit for the fraction of agents to update
	 * before the entire structure is just cleared and reconstructed.
	 */
	private final double d_crossoverFactor = .63;
	/**
	 * Simulation time at which the RTree was most recently updated.
	 */
	private double d_lastUpdateTime = -Double.MAX_VALUE;

	public void insert(OccAgent occ, double dt) {
		insert(getFuzzyBounds(occ, dt), occ);
	}

	public void update(OccAgent occ, double dt) {
		remove(occ);
		insert(occ, dt);
	}

	// skips repeated calls for the same time step
	public void update(Collection<OccAgent> agents, double t, double dt) {
		// Exact equality is deliberate: a second call with the same time step is skipped.
		if (t == d_lastUpdateTime)
			return;
		d_lastUpdateTime = t;
		int crossover = (int) (agents.size() * d_crossoverFactor);
		Collection<OccAgent> updateAgents = getUpdateAgents(agents, dt,
				crossover);
		// Above the crossover, clearing and reinserting everything is used instead of many
		// separate remove and insert calls.
		if (updateAgents.size() > crossover) {
			clear();
			for (OccAgent occ : agents) {
				insert(occ, dt);
			}
		} else {
			for (OccAgent occ : updateAgents) {
				remove(occ);
				insert(occ, dt);
			}
		}
	}

	private Collection<OccAgent> getUpdateAgents(Collection<OccAgent> agents,
			double dt, int maxCount) {
		// An empty tree has nothing stored, so every agent must be inserted.
		if (isEmpty()) {
			return agents;
		} else {
			List<OccAgent> updateAgents = new ArrayList<>(agents.size());
			for (OccAgent occ : agents) {
				if (needsUpdate(occ)) {
					updateAgents.add(occ);
					if (updateAgents.size() > maxCount) {
						// Stops one past the limit, which is enough to know a rebuild will happen.
						break;
					}
				}
			}
			return updateAgents;
		}
	}

	private boolean needsUpdate(OccAgent agent) {
		AABox oldBounds = (AABox) getBounds(agent);
		if (oldBounds == null)
			return true;
		AABox trueBounds = agent.getOcc().getBoundingBox(false);
		// Reinsert only once the true box is no longer fully inside the stored fuzzy box.
		return oldBounds.test(trueBounds) != INSIDE;
	}

	/** returns a conservative fuzzy collision bounds. */
	public static AABox getFuzzyBounds(OccAgent agent, double dt) {
		AABox bounds = agent.getOcc().getBoundingBox(false);
		// Margin covers 20 steps at current speed, e.g. 1.5 m/s with dt 0.1 gives 3 m on every
		// side.
		double predictDist = agent.getVel().length() * dt * NUM_PREDICT_TIMESTEPS;
		bounds.set(bounds.getMinX() - predictDist,
				bounds.getMinY() - predictDist, bounds.getMinZ() - predictDist,
				bounds.getMaxX() + predictDist, bounds.getMaxY() + predictDist,
				bounds.getMaxZ() + predictDist);
		return bounds;
	}

	public boolean occOverlapsOthers(Occupant occ, Point3d loc, double epsilon) {
		final boolean result[] = { false };
		try {
			// The exception ends the search at the first overlap; it is caught right away, so only
			// the flag escapes.
			getOverlappingOccs(occ, loc, (occ2) -> {
				result[0] = true;
				throw new CancellationException();
			});
		} catch (CancellationException e) {
			; // do nothing
		}
		return result[0];
	}

	/**
	 * collects all occupants that directly collide with the provided occupant
	 * at the specified occupant centerpoint
	 */
	public void getOverlappingOccs(Occupant occ, Point3d loc,
			Consumer<? super OccAgent> overlaps) {
		AABox oabb = occ.getBoundingBox(loc, true);
		find(oabb, (obj, ctmt) -> {
			OccAgent otherAgent = obj;
			// Skips the occupant being tested so it never reports an overlap with itself.
			if (otherAgent.getOcc() == occ)
				return;
			if (Inter.shapesOverlap(occ.bodyShape, otherAgent.getOcc().bodyShape)) {
				overlaps.accept(otherAgent);
			}
		});
	}

	/** Same as {@link RTree#find(ITest, IResult)} but is more generous to intersecting 
	 * bounding boxes (see code)
	 */
	@Override
	public void find(final ITest<AABox> test, final IResult<? super OccAgent> result) {
		// The tree stores fuzzy bounds, so:
		// inside -> add
		// otherwise -> retest using the agent's true bounds and add if positive
		IResult<OccAgent> tightResult = new IResult<OccAgent>() {
			
			@Override
			public void mark(OccAgent obj, Containment ctmt) {
				// Inside the fuzzy box implies inside the true box, so no second test is needed.
				if (ctmt == Containment.INSIDE) {
					result.mark(obj, ctmt);
				} else {
					// Partial hits on the fuzzy box are rechecked against the true box and dropped
					// if negative.
					ctmt = test.test(obj.getOcc().getBoundingBox(true));
					if (ctmt.positive) {
						result.mark(obj, ctmt);
					}
				}
			}
			
		};
		super.find(test, tightResult);
	}

	/**
	 * Tests for the find method of the rtree, for finding AABB within a
	 * vertical cylinder around the agent.
	 */
	public static ITest<AABox> testCyl(OccAgent me, double r,
			Plane3d... additionalConstraints) {
		// the cylinder's z range is extended by the difference between r and
		// the agent's enclosing radius
		double rdiff = r - me.getCollisionShape().getEnclosingRadius();
		double minz = me.getPos().z - rdiff;
		double maxz = me.getPos().z + me.getOcc().bodyShape.getHeight() + rdiff;
		return testCyl(me.getPos(), r * r, minz, maxz, additionalConstraints);
	}

	public static ITest<AABox> testCyl(Point3d loc, double rSq, double minz,
			double maxz, Plane3d... additionalConstraints) {
		return (bb) -> testNearOcc(bb, loc, rSq, minz, maxz,
				additionalConstraints);
	}

	private static Containment testNearOcc(AABox bb, Point3d aloc, double rsq,
			double minz, double maxz, Plane3d... additionalConstraints) {
		Point3d min = bb.getMin();
		Point3d max = bb.getMax();

		// Each of the three tests that fully contains the box adds one; all three are needed for
		// INSIDE.
		int totalIn = 0;
		// z check
		Containment zTest = planesContainAABB(minz, maxz, min.z, max.z);
		if (zTest == OUTSIDE)
			return OUTSIDE;
		if (zTest == INSIDE)
			totalIn++;

		// cyl check
		Containment cylTest = infCylContainsAABB(min.x, min.y, max.x, max.y,
				aloc.x, aloc.y, rsq);
		if (cylTest == OUTSIDE)
			return OUTSIDE;
		if (cylTest == INSIDE)
			totalIn++;

		// convex hull check
		Containment chTest = testConvexHull(min, max, additionalConstraints);
		if (chTest == OUTSIDE)
			return chTest;
		if (chTest == INSIDE)
			totalIn++;

		return totalIn == 3 ? INSIDE : INTERSECTS;
	}

	private static Containment testConvexHull(Point3d min, Point3d max,
			Plane3d... planes) {
		// With no extra planes the box is treated as fully inside the constraint.
		if (planes.length == 0)
			return INSIDE;
		Point3d tempp = new Point3d();
		int inCount = 0;
		for (int m = 0; m < planes.length; m++) {
			Containment ctmt = testPlane(min, max, planes[m], tempp);
			if (ctmt == OUTSIDE) {
				return ctmt;
			} else if (ctmt == INSIDE) {
				inCount++;
			}
		}
		return inCount == planes.length ? INSIDE : INTERSECTS;
	}

	private static Containment testPlane(Point3d min, Point3d max, Plane3d p,
			Point3d tempp) {
		int inCount = 0;
		// Checks all eight corners; a mix of sides returns INTERSECTS early, and a point on the
		// plane counts as inside.
		for (int m = 0; m < 8; m++) {
			getPoint(min, max, m, tempp);
			if (p.dot(tempp) <= 0) {
				if (inCount != m)
					return INTERSECTS;
				inCount++;
			} else {
				if (inCount > 0)
					return INTERSECTS;
			}
		}
		if (inCount == 0)
			return OUTSIDE;
		assert inCount == 8;
		return INSIDE;
	}

	/**
	 * Bit 2 of ix picks the x extreme, bit 1 y and bit 0 z, where 0 means min and 1 means max.
	 */
	private static void getPoint(Point3d min, Point3d max, int ix,
			Point3d result) {
		switch (ix) {
		case 0:
			result.set(min.x, min.y, min.z);
			break;
		case 1:
			result.set(min.x, min.y, max.z);
			break;
		case 2:
			result.set(min.x, max.y, min.z);
			break;
		case 3:
			result.set(min.x, max.y, max.z);
			break;
		case 4:
			result.set(max.x, min.y, min.z);
			break;
		case 5:
			result.set(max.x, min.y, max.z);
			break;
		case 6:
			result.set(max.x, max.y, min.z);
			break;
		case 7:
			result.set(max.x, max.y, max.z);
			break;
		}
	}

	private static Containment planesContainAABB(double pminz, double pmaxz,
			double aabbMinz, double aabbMaxz) {
		double tol = 1e-9;
		// Slabs that touch within tolerance count as overlapping instead of outside.
		if (le(pminz, aabbMaxz, tol) && le(aabbMinz, pmaxz, tol)) {
			if (le(pminz, aabbMinz, tol) && le(aabbMaxz, pmaxz, tol)) {
				return INSIDE;
			} else {
				return INTERSECTS;
			}
		} else {
			return OUTSIDE;
		}
	}

	private static Containment infCylContainsAABB(double aabbMinx,
			double aabbMiny, double aabbMaxx, double aabbMaxy,
			double cylCenterx, double cylCentery, double cylRadiusSq) {
		double dxm = cylCenterx - aabbMinx;
		double dym = cylCentery - aabbMiny;
		double dxM = cylCenterx - aabbMaxx;
		double dyM = cylCentery - aabbMaxy;
		double dxmSq = dxm * dxm;
		double dymSq = dym * dym;
		double dxMSq = dxM * dxM;
		double dyMSq = dyM * dyM;

		boolean minInside = dxmSq + dymSq <= cylRadiusSq;
		boolean maxInside = dxMSq + dyMSq <= cylRadiusSq;
		// if all four corners are inside then the box is inside
		if (minInside && maxInside && dxmSq + dyMSq <= cylRadiusSq
				&& dxMSq + dymSq <= cylRadiusSq) {
			return INSIDE;
		}
		// if both corners are outside, test the minimum distance from the
		// center to the box
		if (!minInside && !maxInside) {
			// Squared distance from the center to the nearest point of the rectangle; zero when
			// the center lies within it.
			double d = 0; // minimum distance from center to AABB
			if (cylCenterx < aabbMinx) {
				d += dxmSq;
			} else if (cylCenterx > aabbMaxx) {
				d += dxMSq;
			}
			if (cylCentery < aabbMiny) {
				d += dymSq;
			} else if (cylCentery > aabbMaxy) {
				d += dyMSq;
			}
			return le(d, cylRadiusSq, 1e-12) ? INTERSECTS : OUTSIDE;
		}
		// some corner is inside and some is outside
		return INTERSECTS;
	}

	public static Predicate<OccAgent> exclude(OccAgent toExclude,
			Predicate<OccAgent> filter) {
		return Predicates.and(Filters.reject(toExclude), filter);
	}

}
