/*
 * Chooses each agent's steering on every reaction update by sampling candidate directions, summing
 * weighted costs from seek, separation, wall, occupant, lane, corner, obstacle and extra cost
 * calculators, and keeping the cheapest direction. steer caches the resulting Steer until the
 * agent's next update time, then calls the outer getLowestCostDir. That method builds the sensing
 * state, runs one of two inner cost loops, and escalates when progress stalls: to tight geometry,
 * to a raised priority with a free pass, to a boundary free pass, or to a squeeze. State carried
 * between updates lives in the InvSteerMeta attached to each Steer and is read back through
 * InvSteerUtil.getSteerMeta. CostAccum tracks the running and best candidate, and Dir and BestDir
 * carry the choice back to steer.
 */
package inferno.sim.steering.inverse;

import common.data.EscalatorPreference;

import inferno.data2.IAgentBodyShape;
import inferno.data2.NavigateMeshData;
import inferno.data2.NavigateMeshData.Behavior;
import inferno.data2.OccPriority;
import inferno.data2.PolygonShape;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.AgentVehicle;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LookAtUtil;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ListSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.QuadFunction;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.theUtil;

public class NavigateMesh implements ISteeringBehavior, Serializable {
	static final long serialVersionUID = 1L;
	/**
	 * Set when the system property exists, whatever its value; when set, the raised-priority and
	 * free-pass branch in getLowestCostDir is skipped even if testHighPriority passes.
	 */
	public static final boolean NO_HIGH_PRIORITY = System.getProperty("NavigateMesh.NO_HIGH_PRIORITY") != null;
	/**
	 * Both sample loops stop as soon as a recorded direction's total weighted cost is at or below
	 * this value, so later samples are not scored at all.
	 */
	private static final double LOWCOST_THRESHHOLD = 0.01;

	/**
	 * Not final because setSeekCostCalc can replace it. It supplies the sample directions,
	 * behaviour weights, separation, seek info and seek cost, and it receives the door, path,
	 * curve and time-limit calls that are delegated to it.
	 */
	private ISeekCalc d_seek;
	/**
	 * Passed into the sensing agent filters, so it decides which occupants are sensed for
	 * avoidance and lane behaviour.
	 */
	private final Predicate<OccAgent> d_avoidFilter;
	/**
	 * Passed into OccInfo and the Steer; if it is Predicates.alwaysFalse, the Steer is marked
	 * non-collidable.
	 */
	private final Predicate<OccAgent> d_collisionFilter;
	/**
	 * Each calculator widens the occupant sensing radius, is initialised per pass, and adds its
	 * cost with weight 1 under Behavior.ADDITIONAL; a rejected add drops the direction.
	 */
	private final ICostCalc[] d_additionalCalcs;
	/**
	 * Cached result that is returned unchanged or re-seeked until d_nextSteerTime is reached.
	 */
	private Steer d_lastSteer = null;
	private double d_nextSteerTime = 0;

	/**
	 * The varargs array is stored as passed, so the additional calculators run in the order given
	 * here.
	 */
	public NavigateMesh(ISeekCalc seekCalc, Predicate<OccAgent> avoidFilter, Predicate<OccAgent> collisionFilter, ICostCalc... additionalCalcs) {
		d_seek = seekCalc;
		d_additionalCalcs = additionalCalcs;
		d_avoidFilter = avoidFilter;
		d_collisionFilter = collisionFilter;
	}

	@Override
	public void done(KB kb, OccAgent occ, boolean interrupted) {
	}

	@Override
	public void doorCrossed(double t, OccAgent agent, DoorQueue door) {
		d_seek.doorCrossed(t, agent, door);
	}

	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
		return d_seek.generateSeekCurve(kb, agent);
	}

	@Override
	public PathFollow getPathFollow(OccAgent agent) {
		return d_seek.getPathFollow(agent);
	}

	/**
	 * Fixed display name of this behaviour.
	 */
	public String getName() {
		return "Inverse-steering Mesh Navigation";
	}

	/**
	 * Takes effect at the next recomputation; a cached d_lastSteer is still served until
	 * isSteeringDirty becomes true.
	 */
	public void setSeekCostCalc(ISeekCalc seek) {
		d_seek = seek;
	}

	@Override
	public double getTimeLimit(KB kb, OccAgent agent) {
		return d_seek.getTimeLimit(kb, agent);
	}

	/**
	 * Dirty when no steer exists yet, or when sim time has reached d_nextSteerTime within 1e-6.
	 * For example, next time 2.0 and current time 1.9999995 counts as reached.
	 */
	private boolean isSteeringDirty(KB kb) {
		return d_lastSteer == null || theUtil.ge(kb.getCurrentSimTime(), d_nextSteerTime, 1e-6);
	}

	@Override
	public Steer steer(KB world, OccAgent agent, SeekCurve seek) {
		// Between updates the cost search is not repeated. A tight-geometry steer is returned as
		// is; any other steer is re-applied to the new seek curve so path changes still take
		// effect.
		if (!isSteeringDirty(world)) {
			InvSteerMeta meta = InvSteerUtil.getSteerMeta(d_lastSteer);
			return meta.tightGeometry ? d_lastSteer : d_lastSteer.applySeek(seek);
		}

		Predicate<OccAgent> occAvoidFilter = d_avoidFilter;
		Predicate<OccAgent> occCollisionFilter = d_collisionFilter;
		BestDir lowestCost = getLowestCostDir(world, agent, seek, occAvoidFilter, occCollisionFilter);
		double speed = lowestCost.speed;
		// The direction is scaled by the chosen speed; it can be the zero vector when no movement
		// was chosen.
		final Vector3d desiredVel = Util3D.scale(lowestCost.dir, speed);
		assert Util.isValid(desiredVel);
		// Evaluated lazily by LookAtUtil, which may prefer a visible look-at target. Precedence:
		// the idle orientation when nearly stopped (speed squared at most 1e-6); for waiting
		// agents, the velocity or the current facing; then the local-avoidance orient; then the
		// seek, backward or forward choice.
		Supplier<Vector3d> getGoalOrient = () -> {
			if (desiredVel.lengthSquared() <= 1e-6) {
				Vector3d idleOrient = d_seek.getIdleOrient(world, agent);
				if (idleOrient != null) {
					return idleOrient;
				}
			}
			if (agent.isWaiting(world)) {
				return desiredVel.lengthSquared() == 0 ? agent.getDirFacing() : Util3D.normalize(desiredVel);
			}

			Vector3d goalOrient;
			Vector3d seekDir = seek.curve.getTangent(0);
			if (lowestCost.orient != null) {
				goalOrient = lowestCost.orient; // local avoidance direction
			} else {
				boolean canTurnInPlace = true;
				if (!canTurnInPlace
						&& agent.getOcc().bodyShape instanceof PolygonShape
						&& desiredVel.lengthSquared() == 0) {
					// this occupant cannot turn in place.
					// take a slide step forward along whatever direction the
					// occupant is currently facing.
					goalOrient = agent.getDirFacing();
				} else if (desiredVel.lengthSquared() == 0) {
					goalOrient = seekDir; // seek direction
				} else if (desiredVel.dot(seekDir) < 0) {
					goalOrient = Util3D.negate(desiredVel); // orient backwards
				} else {
					goalOrient = new Vector3d(desiredVel); // orient forwards
				}
			}
			// Normalises in place; in the avoidance branch this is the BestDir's own orient
			// vector.
			goalOrient.normalize();
			return goalOrient;
		};
		Vector3d orient = LookAtUtil.orientToTargetIfVisible(world, agent.getOcc().lookAtSource, agent, getGoalOrient);
		Object meta = null;
		boolean tightGeometry = false;
		// Meta is attached only when it is valid for the current world; otherwise the Steer
		// carries null meta and is never treated as tight geometry.
		if (lowestCost.meta.isValidMeta(world)) {
			meta = lowestCost.meta;
			tightGeometry = lowestCost.meta.tightGeometry;
		}

		// Only the first avoided occupant is forwarded to the Steer, wrapped in a one-element
		// array that may hold null.
		OccAgent avoidOcc = lowestCost.avoidOccs.length == 0 ? null : lowestCost.avoidOccs[0];
		boolean collidable = !Predicates.alwaysFalse(occCollisionFilter);
		d_lastSteer = new Steer(meta,
				lowestCost.seek,
				desiredVel,
				orient,
				lowestCost.priority,
				lowestCost.squeezeFactor,
				lowestCost.collisionFilter,
				tightGeometry,
				collidable,
				new OccAgent[] { avoidOcc });
		// The next full recomputation is scheduled from the occupant's reaction time.
		d_nextSteerTime = agent.calcNextUpdate(world, agent.getOcc().reacTime);
		return d_lastSteer;
	}

	/**
	 * Returns a zero-speed choice: lowered priority, squeeze factor 1, no avoided occupants, a
	 * reject-all raised-priority filter, fresh sense memory, default memento, NaN wall-stuck time
	 * and a null orient, so steer falls back to its other orientation rules. The inner loops call
	 * this with a null seek and return it as a plain Dir; the outer method then rebuilds a BestDir
	 * with its own seek curve.
	 */
	private BestDir getNoMovementDir(final KB world,
			final OccAgent agent,
			SeekCurve seek,
			final Predicate<OccAgent> initCollisionFilter) {

		InvSteerMeta meta = new InvSteerMeta(0, 0, Filters.rejectAll(),
				new Senses.Memory(), InvSteerMeta.Memento.DEFAULT, false,
				Double.NaN, false);

		return new BestDir(seek,
				GeomConstants.VEC3D_ZERO, 0,
				OccPriority.lower(agent.getOcc().priority),
				1,
				new OccAgent[0],
				false, initCollisionFilter, meta, null);
	}

	/**
	 * Chooses the lowest-cost steering direction for the agent, switching to
	 * tight geometry or raised priority when no progress can be made.
	 */
	private BestDir getLowestCostDir(final KB world,
			final OccAgent agent,
			SeekCurve seek,
			final Predicate<OccAgent> initAvoidFilter,
			final Predicate<OccAgent> initCollisionFilter) {

		if (KB.DEBUG_STEERING && agent.isSelected()) {
			System.out.printf("Selected Agent (t=%s):%n", world.getCurrentSimTime());
		}

		// The cached data holds the density-free max velocity and the current speed; a zero max
		// velocity ends the work before any sensing is built.
		OccInfo.CachedData cdata = new OccInfo.CachedData(world, agent);
		if (cdata.maxVel == 0) {
			return getNoMovementDir(world, agent, seek, initCollisionFilter);
		}

		// Returns (safe shape, regular shape). The two differ only while the agent's vehicle is
		// free-passing; v1 becomes OccInfo.shapeGeom and v2 becomes shapeGeomDefault. These shapes
		// are built before the free-pass reset below, so the first pass still sees the previous
		// update's free-pass state.
		BiFunction<OccAgent, Boolean, Pair<IAgentBodyShape, IAgentBodyShape>> getGeomBodyShape = (occ, tightGeometry) -> {
			// free-pass vehicles' geom shapes are safe while free-passing
			boolean isSafeShape = occ.hasVehicle() && occ.getVehicle().getFreePass();
			IAgentBodyShape geomShape = occ.getGeomCollisionShape(world, false, tightGeometry);
			IAgentBodyShape safeGeomShape = isSafeShape ?
					occ.getGeomCollisionShape(world, true, tightGeometry) :
					geomShape;
			return new Pair<>(safeGeomShape, geomShape);
		};

		// default behavior is to init seek on base representation
		Pair<IAgentBodyShape, IAgentBodyShape> geomShapes = getGeomBodyShape.apply(agent, false);

		// The unexpanded curve is kept so that the tight-geometry pass can restore it. Agents with
		// a tight representation search first with a wall slider widened to the base shape's
		// enclosing radius.
		final SeekCurve tightSeekCurve = seek;
		if (agent.hasTightGeomRepresentation()) {
			// expand wall slider to the base representation's radius
			WallSlider expandedWallSlider = Util.getWallSlider(world, agent, geomShapes.v1.getEnclosingRadius(),
					seek.wallSlider.getEdgeFilter());
			seek = new SeekCurve(seek.curve,
					expandedWallSlider,
					seek.transientPathFilter,
					seek.seeking);
		}

		// initialize objects used in generating direction
		OccInfo oi = new OccInfo(agent, agent.getShape(), 1,
				geomShapes.v1, geomShapes.v2, OccPriority.lower(agent.getOcc().priority),
				initCollisionFilter,
				InvSteerUtil.getSteerMeta(agent).raisedPriorityFilter,
				cdata,
				false);
		// The seek calculator is initialised with this curve before separation and seek info are
		// taken from it.
		d_seek.init(world, oi, seek.curve);
		IdleSeparation sep = d_seek.getSeparation(world, oi);
		SeekInfo seekInfo = d_seek.getSeekInfo(world, oi, seek);

		// init senses
		double searchRadius = sep.getSensingRadius(world, oi);
		// For polygon bodies the separation radius is replaced, not maxed. For example, an
		// enclosing radius of 1.5 gives 2 * 1.5 * 1.1 = 3.3 before the later maxima are applied.
		if (oi.oa.getOcc().bodyShape instanceof PolygonShape) {
			double searchMult = 1.1;
			searchRadius = 2 * oi.oa.getOcc().bodyShape.getEnclosingRadius() * searchMult;
		}
		searchRadius = Math.max(searchRadius, AvoidOccs.getSensingRadius(world, oi, sep.getSepDist()));
		searchRadius = Math.max(searchRadius, SocialDistance.getSensingRadius(world, oi));
		for (ICostCalc additionalCalc : d_additionalCalcs) {
			double sdist = additionalCalc.getOccSensingRadius(world, agent);
			if (sdist > searchRadius) {
				searchRadius = sdist;
			}
		}

		// The field of view bounds both the occupant agent filter and the wall sensing radius.
		double fov = d_seek.getSensingFOV(world, oi);
		double wallSenseRadius = SeekWallSeparation.getWallSensingRadius(world, oi, fov);
		double hazardSenseRadius = AvoidObstacles.getSensingRadius(world, oi);

		List<Senses.AgentFilter> filters = new ArrayList<>();
		// the same cache key is used when reading near occupants back in getSpeedFromDensity
		filters.add(new Senses.AgentFilter(-1348979970, initAvoidFilter, searchRadius, fov));
		// if necessary, add a special agent filter for this behavior
		Senses.AgentFilter laneFilter = LaneBehavior.getAgentFilter(oi, seekInfo, initAvoidFilter);
		// Lane behaviour adds its own filter only when LaneBehavior supplies one.
		if (laneFilter != null) {
			filters.add(laneFilter);
		}
		InvSteerMeta meta = InvSteerUtil.getSteerMeta(agent);
		// Sense memory from the previous steer's meta is reused, so sensing state persists across
		// updates; a new Memory is created when there is none.
		Senses senses = new Senses(world,
				meta.senseMemory != null ? meta.senseMemory : new Senses.Memory(),
				agent,
				seek.curve,
				seek.wallSlider,
				hazardSenseRadius,
				wallSenseRadius,
				filters);

		// Social distancing is built only when the agent is not separating and has it enabled. It
		// is rebuilt wherever the separation or OccInfo changes below.
		TriFunction<OccInfo, IdleSeparation, SeekInfo, Optional<SocialDistance>> getSocialDistance = (occInfo, s,
				si) -> {
			return !s.isSeparating() && occInfo.oa.isSocialDistancingEnabled()
					? Optional.of(new SocialDistance(world, occInfo, si, senses))
					: Optional.empty();
		};

		sep.init(world, seek.wallSlider, oi, seekInfo, senses);
		Optional<SocialDistance> socialDist = getSocialDistance.apply(oi, sep, seekInfo);
		// Option bits for direction sampling; social distancing may OR in its own options.
		int seekOpts = 0;
		seekOpts |= socialDist.map(SocialDistance::getSeekSampleOptions).orElse(0);

		// init dirs
		final Vector3d[] unfilteredDirs = d_seek.getSeekDirs(world, oi, seekInfo, sep, seekOpts);
		Vector3d[] sampleDirs;

		// filter out directions not in the correct direction on a moving terrain
		if (oi.oa.getLoc().tri.getSpeedModifier().getTerrainSpeed() != 0
				&& oi.oa.getOcc().movingTerrainPref != EscalatorPreference.WALK
				&& oi.oa.getOcc().movingTerrainPref != EscalatorPreference.STAND_ANYWHERE
				&& seekInfo.seekDir != null) {

			List<Vector3d> filteredDirs = new ArrayList<>();
			Vector3d seekDir = seekInfo.seekDir;

			// STAND_LEFT keeps strictly positive signed angles from the seek direction; any other
			// side preference keeps strictly negative ones.
			Predicate<Double> filter = oi.oa.getOcc().movingTerrainPref == EscalatorPreference.STAND_LEFT
					? theta -> theta > 0
					: theta -> theta < 0;
			for (Vector3d v : unfilteredDirs) {
				if (v != null) {
					double angle = Util.sAngle2d(seekDir, v);
					if (filter.test(angle)) {
						filteredDirs.add(v);
					}
				}
			}

			sampleDirs = filteredDirs.toArray(new Vector3d[filteredDirs.size()]);
		} else {
			sampleDirs = unfilteredDirs;
		}

		// First pass, using the base geometry and the expanded wall slider.
		Dir dir = getLowestCostDir(world, oi, seekInfo, sampleDirs, senses, sep,
				socialDist);

		// check for loss of progress
		InvSteerMeta currMeta = InvSteerUtil.getSteerMeta(agent);
		// Only agents with a vehicle can be stuck here: the vehicle must have been stuck for at
		// least 0.25 s, and either no raised-priority end is recorded (0) or the current time is
		// still within it.
		boolean stuck = (oi.oa.hasVehicle()
				&& oi.oa.getVehicle().isStuckForAtLeast(world, 0.25))
				&& (currMeta.tRaisedPriorityEnd == 0 || world.getCurrentSimTime() <= currMeta.tRaisedPriorityEnd);

		// reset vehicle's stopping state
		if (agent.hasVehicle()) {
			// The free pass is cleared on every recomputation; only the raised-priority branch or
			// the boundary branch below can set it again.
			agent.getVehicle().setFreePass(false);
		}

		// Raised priority needs seeking, being stuck or having avoided occupants, and a current
		// time at or past the recorded raised-priority begin. It also needs one of: stuck, zero
		// speed (speed squared within 1e-6), no forward component along seek (dot at most 1e-9),
		// lane leader, or a sharp turn away from the current velocity during the raised window.
		TriPredicate<Dir, OccInfo, SeekInfo> testHighPriority = (d, occInfo, si) -> {
			return si.seeking
					&& (stuck || d.avoidOccs.length > 0) // stuck or colliding
					&& world.getCurrentSimTime() >= currMeta.tRaisedPriorityBegin // not waiting for other high-priority
																					// agent
					&& (stuck // no progress possible
							|| theUtil.eq0(d.speed * d.speed, 1e-6) // cannot move
							|| theUtil.le0(d.dir.dot(si.seekDir), 1e-9) // would regress
							|| d.meta.isLaneLeader // counterflowing
							|| checkAngleToCurVel(d, occInfo.oa.getVel(), currMeta.tRaisedPriorityEnd,
									world.getCurrentSimTime())); // avoid forward collisions
		};
		// The same progress test as testHighPriority, without the collision and lane-leader
		// requirements.
		TriPredicate<Dir, OccInfo, SeekInfo> isNoProgress = (d, occInfo, si) -> si.seeking
				&& world.getCurrentSimTime() >= currMeta.tRaisedPriorityBegin
				&& (stuck
						|| theUtil.eq0(d.speed * d.speed, 1e-6)
						|| theUtil.le0(d.dir.dot(si.seekDir), 1e-9)
						|| checkAngleToCurVel(d, occInfo.oa.getVel(),  currMeta.tRaisedPriorityEnd, world.getCurrentSimTime()));

		// Tight geometry is tried when no progress is possible and either a wall blocked the best
		// direction or raised priority would not apply. Wall blockages therefore go to tight
		// geometry first, and occupant blockages go to priority.
		TriPredicate<Dir, OccInfo, SeekInfo> testTightGeom = (d, occInfo, si) -> occInfo.oa.hasTightGeomRepresentation()
				&& (d.stuckOnWall
						|| !testHighPriority.test(d, occInfo, si))
				&& isNoProgress.test(d, occInfo, si);

		// Tight geometry is kept for persistTime after the agent first got stuck on walls. For
		// example, a start of 10.0 with persistTime 2 keeps it through t = 12.0.
		final boolean extendStuckWalls = !Double.isNaN(currMeta.tStuckOnWallsBegin)
				&& world.getCurrentSimTime() <= currMeta.tStuckOnWallsBegin + oi.oa.getOcc().persistTime;
		double stuckOnWallsBegin;

		// check if we need tight geometry
		if (oi.oa.hasTightGeomRepresentation() && (extendStuckWalls || testTightGeom.test(dir, oi, seekInfo))) {
			// switch to the tight geometry representation
			Pair<IAgentBodyShape, IAgentBodyShape> gShapes = getGeomBodyShape.apply(agent, true);
			// OccInfo is rebuilt with tight shapes and tightGeometry = true. The original curve is
			// restored, the senses get its slider, and seek info and separation are redone before
			// the same sample directions are rescored. Social distancing is not rebuilt here.
			oi = new OccInfo(oi.oa,
					oi.shapeAgents,
					oi.squeezeFactor,
					gShapes.v1, gShapes.v2,
					oi.priority,
					oi.collisionFilter,
					oi.raisedPriorityFilter,
					oi.cache,
					true);

			seek = tightSeekCurve;
			senses.setWallSlider(seek.wallSlider);
			seekInfo = d_seek.getSeekInfo(world, oi, seek);
			sep.init(world, seek.wallSlider, oi, seekInfo, senses);
			// generate direction around hugging geometry
			Dir avoidWallsDir = getLowestCostDir(world, oi, seekInfo, sampleDirs, senses,
					sep, socialDist);
			dir = avoidWallsDir;
			// The original wall-stuck start is kept while it persists, or now is recorded; NaN on
			// the other path means not stuck on walls.
			stuckOnWallsBegin = !Double.isNaN(currMeta.tStuckOnWallsBegin) ? currMeta.tStuckOnWallsBegin : world.getCurrentSimTime();
		} else {
			stuckOnWallsBegin = Double.NaN;
		}

		// check if we need high priority
		boolean testHighPrior = testHighPriority.test(dir, oi, seekInfo);

		if (testHighPrior && !NO_HIGH_PRIORITY) {
			// avoid loops by checking to see if the controllable being avoided is
			// blocked by this controllable
			AvoidOccs.FreePassResult fp;
			// When this agent breaks a cycle and any avoided occupant belongs to that cycle, the
			// pass is granted without calling getFreePass.
			if (world.getCycleBreaker().isCycleBreaker(agent)
					&& containsAny(world.getCycleBreaker().getCycleToBreak(agent),
							Arrays.asList(dir.avoidOccs))) {
				fp = AvoidOccs.FreePassResult.pass();
			} else {

				fp = AvoidOccs.getFreePass(world, agent, senses,
						dir.avoidOccs,
						seekInfo,
						dir.meta.isLaneLeader);
			}

			// update vehicle's stopping state
			if (agent.hasVehicle()) {
				// Set before shapes are rebuilt in the loop, so getGeomBodyShape returns the safe
				// shape while the pass holds.
				agent.getVehicle().setFreePass(fp.freePass);
			}

			// Forward progress means a dot with the seek direction strictly above 1e-9.
			BiPredicate<Vector3d, SeekInfo> getVecProgress = (d, si) -> {
				// check if agent is moving along seek dir
				return theUtil.gt0(d.dot(si.seekDir), 1e-9);
			};

			BiPredicate<Dir, SeekInfo> getDirProgress = (d, si) -> {
				// check if agent is moving and pointing along seek dir
				return getVecProgress.test(d.dir, si) && theUtil.gt0(d.speed * d.speed, 1e-6);
			};

			if (fp.freePass) {
				// Computed once; the loop compares it with the occupant's own priority to see
				// whether raising changed anything.
				double raisedPriority = OccPriority.raise(oi.priority);

				// Starts from the last steer's collision filter, or accepts everyone when no steer
				// exists.
				Predicate<OccAgent> collisionFilter = agent.getLastSteer() != null ? agent.getLastSteer().collisionFilter
						: Filters.acceptAll();
				// Accepts the currently avoided occupants, or anyone the previous raised filter
				// accepted.
				Predicate<OccAgent> raisedPriorityFilter = getRaisedPriorityFilter(currMeta, dir.avoidOccs);

				// Starts or extends a raised-priority window ending at now plus persistTime, with
				// begin 0. For example, now 30 and persistTime 3 keep the window open until 33,
				// which checkAngleToCurVel and the stuck test both honour.
				QuadFunction<SeekCurve, Dir, OccInfo, OccAgent[], BestDir> getExtendPriorityDir = (seekCurve, d, occInfo,
						highCostOccs) -> {
					return new BestDir(seekCurve,
							d.dir,
							d.speed,
							d.priority,
							d.squeezeFactor,
							d.avoidOccs,
							d.stuckOnWall,
							d.collisionFilter,
							new InvSteerMeta(
									world.getCurrentSimTime() + agent.getOcc().persistTime,
									0,
									getRaisedPriorityFilter(currMeta, highCostOccs),
									senses.getMemory(),
									d.meta.memento,
									occInfo.tightGeometry,
									stuckOnWallsBegin,
									d.meta.isLaneLeader),
							d.orient);
				};

				// Closes the window (end 0) and sets the begin time to now plus persistTime;
				// testHighPriority requires now to be at or past the begin, so priority cannot be
				// raised again until then.
				TriFunction<SeekCurve, Dir, Boolean, BestDir> releasePriority = (fseek, ldir, tightGeom) -> {
					return new BestDir(fseek,
							ldir.dir,
							ldir.speed,
							ldir.priority,
							ldir.squeezeFactor,
							ldir.avoidOccs,
							ldir.stuckOnWall,
							ldir.collisionFilter,
							new InvSteerMeta(
									0,
									world.getCurrentSimTime() + agent.getOcc().persistTime,
									Filters.rejectAll(),
									senses.getMemory(),
									ldir.meta.memento,
									tightGeom,
									stuckOnWallsBegin,
									ldir.meta.isLaneLeader),
							ldir.orient);
				};

				// A second pass happens only after the collision filter is replaced by one
				// rejecting the avoided occupants; each pass either returns or reaches the break
				// test.
				while (true) {
					// If raising left the priority unchanged and the occupant has re-entered a
					// door queue, priority is released at once.
					if (raisedPriority == agent.getOcc().priority && agent.getOcc().reEnteredDoorQueue) {
						// presumably, doors have calculated the appropriate safe path
						return releasePriority.apply(seek, dir, oi.tightGeometry);
					}

					// getting help - need to free pass!
					double minFactor = oi.oa.getOcc().getCollisionFactor(oi.oa.getOcc().minSqueezeFactor);
					geomShapes = getGeomBodyShape.apply(agent, oi.tightGeometry);
					oi = new OccInfo(oi.oa,
							oi.oa.getCollisionShape(minFactor),
							oi.oa.getOcc().minSqueezeFactor,
							geomShapes.v1,
							geomShapes.v2,
							raisedPriority,
							collisionFilter,
							raisedPriorityFilter,
							oi.cache,
							oi.tightGeometry);
					sep = d_seek.getSeparation(world, oi);
					sep.init(world, seek.wallSlider, oi, seekInfo, senses);
					socialDist = getSocialDistance.apply(oi, sep, seekInfo);
					// Directions are resampled with the fixed options value 3 instead of seekOpts.
					sampleDirs = d_seek.getSeekDirs(world, oi, seekInfo, sep, 3);
					final Dir raisedDir = getLowestCostDir(world, oi, seekInfo, sampleDirs, senses, sep, socialDist);
					final OccAgent[] highOccs = dir.avoidOccs;

					// A priority that raising actually changed is always accepted; an unchanged
					// one is accepted only if the new direction moves forward at a nonzero speed.
					boolean getPriority = agent.getOcc().priority != oi.priority
							|| getDirProgress.test(raisedDir, seekInfo);

					if (getPriority) {
						return getExtendPriorityDir.apply(seek, raisedDir, oi, highOccs);
					}

					// Inside a still-open window with a previous steer, the agent holds still at
					// speed 0 and keeps the existing end time. Polygon bodies keep the earlier
					// direction so they still have an orientation.
					if (agent.getLastSteer() != null
							&& world.getCurrentSimTime() < currMeta.tRaisedPriorityEnd) {
						// hold still while the raised priority lasts
						Vector3d dirVec = oi.oa.getOcc().bodyShape instanceof PolygonShape ?
								dir.dir : // polygons need a direction
								new Vector3d(0, 0, 0);
						return new BestDir(seek,
								dirVec,
								0,
								raisedDir.priority,
								raisedDir.squeezeFactor,
								raisedDir.avoidOccs,
								raisedDir.stuckOnWall,
								raisedDir.collisionFilter,
								new InvSteerMeta(currMeta.tRaisedPriorityEnd,
										0,
										getRaisedPriorityFilter(currMeta, highOccs),
										senses.getMemory(),
										raisedDir.meta.memento,
										oi.tightGeometry,
										stuckOnWallsBegin,
										raisedDir.meta.isLaneLeader),
								raisedDir.orient);
					}

					// if stuck avoiding occs while colliding with everyone, stop colliding with them and retry
					if (!Filters.alwaysTrue(collisionFilter) || dir.avoidOccs.length <= 0) {
						break;
					}

					// Collisions with the blocking occupants are switched off for the retry.
					collisionFilter = Filters.reject(dir.avoidOccs);
					if (KB.DEBUG_STEERING) {
						System.out.printf("Occupant stuck - becoming non-corporeal: t=%g, occ=%s%n",
								world.getCurrentSimTime(),
								agent.getOcc().name);
					}
				}

				// Reached when the loop gives up; priority is released.
				return releasePriority.apply(seek, dir, oi.tightGeometry);
			}

			// The boundary test allows a clip tolerance of 10% of the enclosing radius; for
			// example, a radius of 0.3 gives 0.03.
			if (stuck && agent.hasVehicle()
					&& world.clipsBoundary(agent.getOcc(), oi.shapeGeom, 0.1 * oi.shapeGeom.getEnclosingRadius())) {
				// stuck against the boundary - retry with a free pass
				AgentVehicle vagent = agent.getVehicle();
				// Set before the shapes are rebuilt so the safe shape is used; reset below if the
				// retry makes no progress.
				vagent.setFreePass(true);
				geomShapes = getGeomBodyShape.apply(agent, oi.tightGeometry);
				oi = new OccInfo(oi.oa,
						oi.shapeAgents,
						oi.squeezeFactor,
						geomShapes.v1, geomShapes.v2,
						oi.priority,
						oi.collisionFilter,
						oi.raisedPriorityFilter,
						oi.cache,
						oi.tightGeometry);
				sampleDirs = d_seek.getSeekDirs(world, oi, seekInfo, sep, seekOpts);
				Dir raisedDir = getLowestCostDir(world, oi, seekInfo, sampleDirs, senses, sep, socialDist);
				if (getDirProgress.test(raisedDir, seekInfo)) {
					return new BestDir(seek,
							raisedDir.dir,
							raisedDir.speed,
							raisedDir.priority,
							raisedDir.squeezeFactor,
							raisedDir.avoidOccs,
							raisedDir.stuckOnWall,
							raisedDir.collisionFilter,
							new InvSteerMeta(0,
									0,
									oi.raisedPriorityFilter,
									senses.getMemory(),
									raisedDir.meta.memento,
									oi.tightGeometry,
									stuckOnWallsBegin,
									raisedDir.meta.isLaneLeader),
							raisedDir.orient);
				}
				vagent.setFreePass(false);
			}

			// Agents without a vehicle whose inner pass chose a squeeze factor below 1 are
			// rescored once with a collision shape built from that factor.
			if (!agent.hasVehicle() && dir.squeezeFactor != 1) {
				double minFactor = oi.oa.getOcc().getCollisionFactor(dir.squeezeFactor);
				oi = new OccInfo(oi.oa,
						oi.oa.getCollisionShape(minFactor),
						dir.squeezeFactor,
						oi.shapeGeom, oi.shapeGeomDefault,
						oi.priority,
						oi.collisionFilter,
						oi.raisedPriorityFilter,
						oi.cache,
						oi.tightGeometry);

				sep = d_seek.getSeparation(world, oi);
				sep.init(world, seek.wallSlider, oi, seekInfo, senses);
				socialDist = getSocialDistance.apply(oi, sep, seekInfo);
				seekOpts |= socialDist.map(SocialDistance::getSeekSampleOptions).orElse(0);
				sampleDirs = d_seek.getSeekDirs(world, oi, seekInfo, sep, seekOpts);
				dir = getLowestCostDir(world, oi, seekInfo, sampleDirs, senses, sep, socialDist);
			}

			// Priority comes from oi; only the free-pass result's avoided occupant is forwarded.
			return new BestDir(seek,
					dir.dir,
					dir.speed,
					oi.priority,
					dir.squeezeFactor,
					new OccAgent[] { fp.avoidOcc },
					dir.stuckOnWall,
					dir.collisionFilter,
					new InvSteerMeta(0,
							0,
							Filters.rejectAll(),
							senses.getMemory(),
							dir.meta.memento,
							oi.tightGeometry,
							stuckOnWallsBegin,
							dir.meta.isLaneLeader),
					dir.orient);
		}

		// Normal path: the begin time from the current meta is carried forward, so a release
		// cooldown survives. Tight geometry is flagged whenever a wall-stuck start is set.
		return new BestDir(seek,
				dir.dir,
				dir.speed,
				dir.priority,
				dir.squeezeFactor,
				dir.avoidOccs,
				dir.stuckOnWall,
				dir.collisionFilter,
				new InvSteerMeta(0,
						currMeta.tRaisedPriorityBegin,
						Filters.rejectAll(),
						senses.getMemory(),
						dir.meta.memento,
						!Double.isNaN(stuckOnWallsBegin),
						stuckOnWallsBegin,
						dir.meta.isLaneLeader),
				dir.orient);
	}

	/**
	 * Applies only inside the raised-priority window (end at or after now) and while the agent is
	 * moving. It is true when the desired direction turns at least about 22.5 degrees from the
	 * current velocity: cosine at most cos(pi/8), about 0.924, within 1e-6. For example, desired
	 * (1,0) and velocity (1,1) give about 0.707, so it is true.
	 */
	private boolean checkAngleToCurVel(Dir dir, Vector3d vel, double tRaisedPriorityEnd, double currTime) {
		if (tRaisedPriorityEnd < currTime) {
			return false;
		}

		if (theUtil.eq(vel.length(), 0, 1e-6)) {
			return false;
		}

		final Vector3d desVel = new Vector3d(dir.dir);
		final Vector3d curVel = new Vector3d(vel);
		desVel.normalize();
		curVel.normalize();
		double angle = desVel.dot(curVel);
		return theUtil.le(angle, Math.cos(Math.PI / 8), 1e-6);
	}

	/**
	 * True when c1 contains any element of c2; false when c2 is empty.
	 */
	private static boolean containsAny(Collection<?> c1, Collection<?> c2) {
		for (Object o : c2) {
			if (c1.contains(o)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Accepts every occupant in the given arrays, or anything the previous raised filter accepted.
	 * The first array is added as is, and duplicates are skipped only for later arrays.
	 */
	private static Predicate<OccAgent> getRaisedPriorityFilter(InvSteerMeta currMeta, OccAgent[]... avoidOccs) {
		List<OccAgent> allAvoid = new ArrayList<>();
		if (avoidOccs.length > 0) {
			allAvoid.addAll(Arrays.asList(avoidOccs[0]));
			for (int m = 1; m < avoidOccs.length; m++) {
				for (OccAgent a : avoidOccs[m]) {
					if (!allAvoid.contains(a)) {
						allAvoid.add(a);
					}
				}
			}
		}

		Predicate<OccAgent> rpFilter = Filters.accept(allAvoid);
		rpFilter = Filters.or(rpFilter, currMeta.raisedPriorityFilter);
		return rpFilter;
	}

	/**
	 * Density-limited speed along a horizontal direction. It falls back to the cached max velocity
	 * when there is no seek direction, when the direction has no horizontal part, or when the
	 * density is 0.
	 */
	private double getSpeedFromDensity(KB kb,
			OccInfo oi,
			Vector3d preferredDir,
			Senses senses,
			SeekInfo seekInfo) {
		if (seekInfo.seekDir == null) {
			return oi.cache.maxVel; // use standard max vel
		}
		
		if (preferredDir == null) {
			preferredDir = seekInfo.seekCurve.getTangent(0);
		}

		final Vector2d pdir2d = new Vector2d(preferredDir.x, preferredDir.y);
		final double dirLen = Util2D.safeNormalize(pdir2d, 1e-9); // preferredDir may be only Z-component
		if (dirLen == 0) {
			return oi.cache.maxVel; // use standard max vel
		}

		Collection<OccAgent> nearOccs = senses.getNearOccs(-1348979970, oi);
		final List<Pair<OccAgent, Point3d>> nearPos = new ArrayList<>();
		for (OccAgent occ : InvSteerUtil.getOccsAffectingDensity(kb, oi.oa, seekInfo, senses, nearOccs)) {
			nearPos.add(new Pair<>(occ, occ.getPos()));
		}
		double maxDensity = InvSteerUtil.getDensityFromSpacing(kb, oi, oi.oa.getPos(), pdir2d, nearPos).density;
		return maxDensity == 0 ? oi.cache.maxVel : OccAgent.getMaxVel(kb,
				oi.oa.getOcc(),
				maxDensity,
				preferredDir);
	}

	/**
	 * The dominance variant runs when AvoidOccs.IGNORE_IF_DOMINANT is a number and a seek
	 * direction exists. It leaves out social distancing and obstacle avoidance, and never reports
	 * a wall-stuck result.
	 */
	private Dir getLowestCostDir(final KB world,
			final OccInfo oi,
			final SeekInfo seekInfo,
			final Vector3d[] sampleDirs,
			final Senses senses,
			final IdleSeparation sep,
			final Optional<SocialDistance> socialDist) {
		if (!Double.isNaN(AvoidOccs.IGNORE_IF_DOMINANT) && seekInfo.seekDir != null) {
			return getLowestCostDirUsingDominance(world, oi, seekInfo, sampleDirs, senses, sep);
		} else {
			return getLowestCostDirOriginal(world, oi, seekInfo, sampleDirs, senses, sep, socialDist);
		}
	}

	/**
	 * Scores each sample direction by adding weighted behaviour costs in a fixed order and keeps
	 * the cheapest, breaking ties by higher travel speed.
	 */
	private Dir getLowestCostDirOriginal(final KB world,
			OccInfo oi,
			final SeekInfo seekInfo,
			final Vector3d[] sampleDirections,
			final Senses senses,
			final IdleSeparation sep,
			final Optional<SocialDistance> socialDist) {

		List<Vector3d> sampleDirs = Arrays.asList(sampleDirections);

		// update max vel
		if (!sep.isSeparating()) {
			// Density is measured along the current velocity while moving, otherwise along the
			// seek tangent. The result replaces the cached max velocity, so CostAccum's speeds
			// start from it.
			Vector3d dir = oi.cache.currVel > 0 ? oi.oa.getVel() : seekInfo.seekCurve.getTangent(0);
			double maxSpeed = getSpeedFromDensity(world, oi, dir, senses, seekInfo);
			if (maxSpeed == 0) {
				return getNoMovementDir(world, oi.oa, null, oi.collisionFilter);
			}

			oi = new OccInfo(oi.oa, oi.shapeAgents,
					oi.squeezeFactor,
					oi.shapeGeom,
					oi.shapeGeomDefault,
					oi.priority,
					oi.collisionFilter,
					oi.raisedPriorityFilter,
					new OccInfo.CachedData(maxSpeed,
							oi.cache.currVel),
					oi.tightGeometry);
		}
		final OccInfo foi = oi;

		// see if this occupant is currently social distancing
		boolean isSocialDistancing = socialDist.map(SocialDistance::isDistancing).orElse(false);

		// init additional cost calc's w/ ray set
		for (ICostCalc cc : d_additionalCalcs) {
			cc.init(world, oi, seekInfo, senses);
		}

		// initialize additional behaviors
		boolean raisedPriority = OccPriority.isLocallyHighest(oi.priority);
		// While separating, seek cost is dropped and default weights are used.
		ISeekCalc seek = !sep.isSeparating() ? d_seek : null;
		BehaviorWeights weights = seek != null ? seek.getWeights(world, oi, isSocialDistancing)
				: new BehaviorWeights(oi.oa, oi.oa.getOcc().bodyShape, isSocialDistancing);

		// Each behaviour is built only when its weight is nonzero and its preconditions hold; a
		// null behaviour adds no cost.
		final LaneBehavior lb = weights.laneBehavior != 0 && seekInfo.seekDir != null // don't provide lane behavior if no seek-dir
				? new LaneBehavior(world, oi, senses, seekInfo, !sep.isSeparating())
				: null;
		boolean isLaneLeader = false;

		// Corner behaviour is skipped for counterflowing lane members.
		final CornerBehavior cb = weights.cornerBehavior != 0 && (lb == null || !lb.isInCounterFlow())
				? new CornerBehavior(world, oi, seekInfo, senses)
				: null;
		final AvoidOccs ao = weights.avoidOccs != 0 ? new AvoidOccs(world, oi, senses, seekInfo, sep.getSepDist(), true,
				isSocialDistancing) : null;
		final SeekSeparation seekSep = seekInfo.seekDir != null
				&& !sep.isSeparating()
				&& oi.cache.currVel > 0
				&& weights.seekSep != 0
						? new SeekSeparation(world, oi, seekInfo, senses, socialDist.isPresent()
								? nearocc -> !socialDist.get().separateFrom(world, foi, nearocc)
								: Predicates.alwaysTrue())
						: null;
		final SeekWallSeparation seekWallSep = seekInfo.seekDir != null
				&& !sep.isSeparating()
				&& oi.cache.currVel > 0
				&& !raisedPriority
				&& weights.seekWallSep != 0
						? new SeekWallSeparation(world, oi, seekInfo, senses)
						: null;
		final AvoidWalls aw = weights.avoidWalls != 0 ? new AvoidWalls(world, oi, senses, seekInfo) : null;
		final AvoidObstacles ab = weights.avoidObstacles != 0
				&& world.hasImpedingTris()
				&& senses.hasNearbyHazards(world, oi)
						? new AvoidObstacles(world, oi, senses, seekInfo)
						: null;
		final PassBehavior pass = weights.pass != 0
				&& PassBehavior.isNeeded(world, oi, seekInfo, senses, lb != null && lb.isInCounterFlow(),
						isSocialDistancing)
								? new PassBehavior()
								: null;

		// Vehicles ignore the occupants they are separating from; other agents ignore every
		// occupant in avoidance while separating.
		final Predicate<OccAgent> sepFilter;
		if (oi.oa.hasVehicle()) {
			sepFilter = Filters.reject(sep.getInfluencingOccs());
		} else {
			sepFilter = sep.isSeparating() ? Predicates.alwaysFalse() : Predicates.alwaysTrue();
		}

		// add separation direction, if there is one
		if (sampleDirs.get(0) != null && sep.isSeparating() && sep.getMoveVec().lengthSquared() > 0d) {
			List<Vector3d> newSampleDirs = new ArrayList<>(sampleDirs.size() + 1);
			newSampleDirs.add(sampleDirs.get(0));
			newSampleDirs.add(new Vector3d(sep.getMoveVec()));
			Util3D.safeNormalize(newSampleDirs.get(1), 1e-9);
			newSampleDirs.addAll(sampleDirs.subList(1, sampleDirs.size()));
			sampleDirs = newSampleDirs;
		}

		// May append a reverse direction for counterflowing vehicles.
		sampleDirs = addVehicleDirs(world, oi, sampleDirs,
				lb != null && lb.isInCounterFlow());

		// for each sample dir
		Vector3d preferredDir = sampleDirs.get(0);
		boolean polygonFreePass = oi.oa.hasVehicle() ? oi.oa.getVehicle().getFreePass() : false;

		CostAccum costAccum = new CostAccum(oi, preferredDir);
		Vector3d bestDir = null;

		// pre-filter the list of directions we're going to consider, avoiding
		// wall segments
		Function<Vector3d, Vector3d> adjustDir = dir -> {
			Vector3d adjustedDir = AvoidWalls.adjustDir(world, foi.oa, senses, dir);
			if (adjustedDir.epsilonEquals(dir, 1e-6)
					|| (adjustedDir.lengthSquared() != 0
							&& (seek == null || seek.isDirectionAllowed(world, foi.oa, preferredDir, adjustedDir)))) {
				// direction was not filtered
				return adjustedDir;
			}

			return null;
		};

		// Null entries stay in place, but filtered directions are removed, which shifts later
		// indices. If the first entry is filtered, it still records a high-cost wall.
		List<Vector3d> adjustedDirs = new ArrayList<>(sampleDirs.size());
		for (int m = 0; m < sampleDirs.size(); m++) {
			Vector3d dir = sampleDirs.get(m);
			if (dir == null) {
				adjustedDirs.add(null);
			} else {
				Vector3d adjustedDir = adjustDir.apply(dir);
				if (adjustedDir != null) {
					adjustedDirs.add(adjustedDir);
				} else if (m == 0) {
					// we still want to capture high cost walls for the seek direction
					costAccum.newDir(oi, dir, true);
					Consumer<Boolean> hcWalls = costAccum.getHighCostWallConsumer();
					if (hcWalls != null) {
						hcWalls.accept(true);
					}
				}
			}
		}

		sampleDirs = adjustedDirs;

		// initialize social distance stuff
		if (socialDist.isPresent()) {
			// Social distancing sees the final, wall-adjusted direction list.
			socialDist.get().init(world, oi, senses, seekInfo, sampleDirs);
		}

		// Each add may reject the direction as soon as its partial sum can no longer beat the
		// best; the continue then skips the remaining behaviours. For example, with best 0.4, a
		// seek cost of 0.3 passes, but a further wall cost of 0.15 reaches 0.45 and the direction
		// is dropped.
		oiloop: for (int m = 0; m < sampleDirs.size(); m++) {
			final Vector3d dir = sampleDirs.get(m);

			OccInfo diroi = oi;
			costAccum.newDir(diroi, dir, m == 0);
			if (seek != null) {
				double[] seekCost = seek.getCost(world, diroi, senses, seekInfo, preferredDir, dir);
				if (!costAccum.add(Behavior.SEEK, weights.seek, seekCost)) {
					continue oiloop;
				}
			}
			// These consumers are null unless CostAccum is recording for this direction.
			Consumer<OccAgent> hcOccs = costAccum.getHighCostOccConsumer();
			Consumer<Boolean> hcWalls = costAccum.getHighCostWallConsumer();
			if (seekSep != null) {
				double[] seekSepCost = seekSep.getCost(world, diroi, senses, seekInfo, dir, isSocialDistancing, hcOccs);
				if (!costAccum.add(Behavior.SEEKSEP, weights.seekSep, seekSepCost)) {
					continue oiloop;
				}
			}
			if (socialDist.isPresent()) {
				double[] cost = socialDist.get().getCost(world, diroi, senses, seekInfo, dir, hcOccs);
				if (!costAccum.add(Behavior.SOCIALDIST, weights.socialDist, cost)) {
					continue oiloop;
				}
			}
			if (seekWallSep != null) {
				double[] seekWallSepCost = seekWallSep.getCost(world, diroi, senses, seekInfo, dir, isSocialDistancing);
				if (!costAccum.add(Behavior.SEEKWALLSEP, weights.seekWallSep, seekWallSepCost)) {
					continue oiloop;
				}
			}
			if (pass != null) {
				double[] passCost = pass.getCost(world, diroi, senses, seekInfo, dir, hcOccs);
				if (!costAccum.add(Behavior.PASS, weights.pass, passCost)) {
					continue oiloop;
				}
			}

			if (sep.isSeparating()) {
				double[] sepCost = sep.getCost(world, diroi, senses, seekInfo, dir, hcOccs);
				if (!costAccum.add(Behavior.SEP, 1d, sepCost)) {
					continue oiloop;
				}
			}

			if (aw != null) {
				double[] awCost = aw.getCost(world, diroi, senses, seekInfo, sep.isSeparating(), dir, m == 0);
				// A wall cost of exactly 1 (within 1e-6) marks a high-cost wall when recording for
				// the preferred direction.
				if (hcWalls != null 
						&& theUtil.eq(awCost[0],  1.0, 1e-6)) {
					hcWalls.accept(true);
				}
				// A wall cost of 1 or more discards the direction even if add accepted it. Agents
				// with a vehicle are never pruned here, even when add rejects the direction.
				if ((!costAccum.add(Behavior.AVOIDWALLS, weights.avoidWalls, awCost) || awCost[0] >= 1)
						&& !polygonFreePass
						&& !oi.oa.hasVehicle()) {
					// polygon merging objects can path through walls if free-passing
					// polygon vehicles avoid walls normally (free passing only asserts physics, does not ignore the environment)
					continue oiloop;
				}
			}

			if (ao != null) {
				double[] aoCost = ao.getCost(world, diroi, senses, seekInfo, dir, sepFilter,
						sep.getSepDist(), hcOccs);
				// A null cost means avoidance does not apply to this direction.
				if (aoCost != null && !costAccum.add(Behavior.AVOIDOCCS, weights.avoidOccs, aoCost)) {
					continue oiloop;
				}
			}
			if (lb != null) {
				double[] lbCost = lb.getCost(world, diroi, senses, seekInfo, dir);
				if (lbCost != null) {
					// Holds the lane-leader answer from the last direction lane behaviour scored.
					isLaneLeader = lb.isLaneLeader();
					if (costAccum.navMeshData != null) {
						world.getProps().setDbg(oi.oa.getOcc(), "LANE_BEHAVIOR", lb);
					}
					if (!costAccum.add(Behavior.LANEBEHAVIOR, weights.laneBehavior, lbCost)) {
						continue oiloop;
					}
				}
			}
			if (cb != null) {
				double[] cbCost = cb.getCost(dir, diroi, seekInfo, !sep.isSeparating(),
						sep.getSepDist(), preferredDir);
				if (cbCost != null && !costAccum.add(Behavior.CORNERBEHAVIOR, weights.cornerBehavior, cbCost)) {
					continue oiloop;
				}
			}
			if (ab != null) {
				double[] abCost = ab.getCost(world, diroi, senses, seekInfo, sep.isSeparating(), dir, m == 0);
				if (abCost != null
						&& !costAccum.add(Behavior.AVOIDOBSTACLES, weights.avoidObstacles, abCost)) {
					continue oiloop;
				}
			}

			for (ICostCalc cc : d_additionalCalcs) {
				double[] ccCost = cc.getCost(world, diroi.oa, senses, seekInfo, dir);
				if (!costAccum.add(Behavior.ADDITIONAL, 1d, ccCost)) {
					continue oiloop;
				}
			}
			// Reaching this point means the direction beat the best so far. A null direction
			// recorded here ends up as zero movement.
			costAccum.record(m);
			bestDir = dir;
			if (costAccum.dirCost <= LOWCOST_THRESHHOLD) {
				// found a pretty good ray; exit early
				break;
			}
		}
		
		costAccum.finalizeData(world);
		world.getProps().setDbgFunc(oi.oa.getOcc(), "COUNTERFLOWING",
				() -> {
					if (lb != null && lb.isInCounterFlow()) {
						return !lb.isLaneLeader() ? 1 : 2;
					}
					return 0;
				});

		// take best speed and interior rays
		if (bestDir == null) {
			// something has gone wrong!  but this is mostly likely
			// due to tight spaces.  so supply a zero movement dir.
			bestDir = new Vector3d(0, 0, 0);
		}
		Collection<OccAgent> highCostOccs = costAccum.bestHCOccs;
		boolean highCostWall = costAccum.bestHighCostWall;

		// prevent deadlocks with occupant squeezes
		boolean squeeze = shouldSqueeze(world, oi, senses, seekInfo, preferredDir, sep, highCostOccs);
		double squeezeFactor = squeeze ? oi.oa.getOcc().minSqueezeFactor : 1;

		// A separating agent that cannot move forward reports the occupants it separates from as
		// high-cost. They then reach avoidOccs and the free-pass logic upstream.
		if (sep.isSeparating() && preferredDir != null
				&& (theUtil.lt0(bestDir.dot(preferredDir), 1e-9)
						|| costAccum.bestTravelSpeed == 0)) { // no progress can be made
			// facilitate a space opening for the individual being separated from, if the path is obstructed
			highCostOccs = new ListSet(highCostOccs);
			highCostOccs.addAll(sep.getInfluencingOccs());
		}

		// Times are left at 0 here; the outer method fills in the persistent fields. The memento
		// records whether this pass was separating.
		InvSteerMeta meta = new InvSteerMeta(0,
				0,
				null,
				null,
				new InvSteerMeta.Memento(sep.isSeparating()),
				oi.tightGeometry,
				Double.NaN,
				isLaneLeader);

		// The orientation comes from AvoidWalls when it ran, otherwise it is the chosen direction.
		return new Dir(bestDir,
				costAccum.bestTravelSpeed,
				oi.priority,
				squeezeFactor,
				theUtil.toArray(highCostOccs, OccAgent.class),
				highCostWall,
				oi.collisionFilter,
				meta,
				aw != null ? aw.getGoalOrient(bestDir) : bestDir);
	}

	/**
	 * Like the original loop, but occupant-avoidance costs are computed for all rays first. High
	 * costs caused by crossing traffic then set a minimum cost for every ray on the side that
	 * traffic heads toward.
	 */
	private Dir getLowestCostDirUsingDominance(final KB world,
			OccInfo oi,
			final SeekInfo seekInfo,
			final Vector3d[] sampleDirections,
			final Senses senses,
			final IdleSeparation sep) {

		Vector3d[] sampleDirs = sampleDirections;

		// update max vel
		if (!sep.isSeparating()) {
			Vector3d dir = oi.cache.currVel > 0 ? oi.oa.getVel() : seekInfo.seekCurve.getTangent(0);
			double maxSpeed = getSpeedFromDensity(world, oi, dir, senses, seekInfo);
			if (maxSpeed == 0) {
				return getNoMovementDir(world, oi.oa, null, oi.collisionFilter);
			}

			oi = new OccInfo(oi.oa, oi.shapeAgents,
					oi.squeezeFactor,
					oi.shapeGeom,
					oi.shapeGeomDefault,
					oi.priority,
					oi.collisionFilter,
					oi.raisedPriorityFilter,
					new OccInfo.CachedData(maxSpeed,
							oi.cache.currVel),
					oi.tightGeometry);
		}

		// social distancing is not considered here
		final boolean isSocialDistancing = false;

		// init additional cost calc's w/ ray set
		for (ICostCalc cc : d_additionalCalcs) {
			cc.init(world, oi, seekInfo, senses);
		}

		// initialize additional behaviors
		final boolean raisedPriority = OccPriority.isLocallyHighest(oi.priority);
		ISeekCalc seek = !sep.isSeparating() ? d_seek : null;
		BehaviorWeights weights = seek != null ? seek.getWeights(world, oi, isSocialDistancing)
				: new BehaviorWeights(oi.oa, oi.oa.getOcc().bodyShape, isSocialDistancing);

		final LaneBehavior lb = weights.laneBehavior != 0 && seekInfo.seekDir != null // don't provide lane behavior if
																						// no seek-dir
						? new LaneBehavior(world, oi, senses, seekInfo, !sep.isSeparating())
						: null;
		boolean isLaneLeader = false;

		final CornerBehavior cb = weights.cornerBehavior != 0 && (lb == null || !lb.isInCounterFlow())
				? new CornerBehavior(world, oi, seekInfo, senses)
				: null;

		final AvoidOccs ao = weights.avoidOccs != 0 ? new AvoidOccs(world, oi, senses, seekInfo, sep.getSepDist(), true,
				isSocialDistancing) : null;
		final SeekSeparation seekSep = seekInfo.seekDir != null
				&& !sep.isSeparating()
				&& oi.cache.currVel > 0
				&& weights.seekSep != 0
						? new SeekSeparation(world, oi, seekInfo, senses, Predicates.alwaysTrue())
						: null;
		final SeekWallSeparation seekWallSep = seekInfo.seekDir != null
				&& !sep.isSeparating()
				&& oi.cache.currVel > 0
				&& !raisedPriority
				&& weights.seekWallSep != 0
						? new SeekWallSeparation(world, oi, seekInfo, senses)
						: null;
		final AvoidWalls aw = weights.avoidWalls != 0 ? new AvoidWalls(world, oi, senses, seekInfo) : null;
		final PassBehavior pass = weights.pass != 0
				&& PassBehavior.isNeeded(world, oi, seekInfo, senses, lb != null && lb.isInCounterFlow(),
						isSocialDistancing)
								? new PassBehavior()
								: null;

		final Predicate<OccAgent> sepFilter;
		if (oi.oa.hasVehicle()) {
			sepFilter = Filters.reject(sep.getInfluencingOccs());
		} else {
			sepFilter = sep.isSeparating() ? Predicates.alwaysFalse() : Predicates.alwaysTrue();
		}

		// add separation direction, if there is one
		if (sampleDirs[0] != null && sep.isSeparating() && sep.getMoveVec().lengthSquared() > 0d) {
			Vector3d[] newSampleDirs = new Vector3d[sampleDirs.length + 1];
			newSampleDirs[0] = sampleDirs[0];
			newSampleDirs[1] = sep.getMoveVec();
			Util3D.safeNormalize(newSampleDirs[1], 1e-9);
			for (int m = 1; m < sampleDirs.length; m++) {
				newSampleDirs[m + 1] = sampleDirs[m];
			}
			sampleDirs = newSampleDirs;
		}

		sampleDirs = theUtil.toArray(addVehicleDirs(world, oi, Arrays.asList(sampleDirs),
				lb != null && lb.isInCounterFlow()), Vector3d.class);

		// for each sample dir
		Vector3d preferredDir = sampleDirs[0];
		boolean polygonFreePass = oi.oa.hasVehicle() ? oi.oa.getVehicle().getFreePass() : false;

		// run avoid occs separately so we can make ray sides dominate
		double[][] avoidOccsCosts = new double[sampleDirs.length][];
		@SuppressWarnings("unchecked")
		List<OccAgent>[] aoHighCostOccs = new List[sampleDirs.length];
		if (ao != null) {
			List<Integer> leftRays = new ArrayList<>();
			List<Integer> rightRays = new ArrayList<>();

			// costs from crossflow occs
			double[] highCosts = new double[] { 0d, 0d };
			for (int m = 0; m < sampleDirs.length; m++) {
				Vector3d dir = sampleDirs[m];
				List<OccAgent> hcOccs = new ArrayList<>();
				aoHighCostOccs[m] = hcOccs;

				// Same wall filter as the original loop; a filtered ray gets no avoidance cost and
				// no side.
				if (dir != null) {
					Vector3d adjustedDir = AvoidWalls.adjustDir(world, oi.oa, senses, dir);
					if (adjustedDir.epsilonEquals(dir, 1e-6)
							|| (adjustedDir.lengthSquared() != 0
									&& (seek == null || seek.isDirectionAllowed(world, oi.oa, preferredDir,
											adjustedDir)))) {
						// direction was not filtered
						dir = adjustedDir;
					} else {
						// direction was filtered
						continue;
					}
				}

				OccInfo diroi = oi;

				double[] aoCost = ao.getCost(world, diroi, senses, seekInfo, dir, sepFilter,
						sep.getSepDist(), hcOccs::add);
				avoidOccsCosts[m] = aoCost;

				if (sampleDirs[0] != null) {
					if (!hcOccs.isEmpty() && seekInfo.seekDir != null) {

						// drop high costs from ray if there is no crossing traffic
						boolean crossflow = hcOccs.stream().anyMatch(oa -> senses.getFlow(world, diroi.oa, seekInfo, oa,
								Senses.getSeekDir(oa)) == Senses.Flow.CROSS);
						if (crossflow) {
							int travelSide = -1;
							for (OccAgent otherOcc : hcOccs) {
								Vector3d otherVel = InvSteerUtil.getCollisionVel(otherOcc);
								// For example, preferred (1,0,0) and other velocity (0,1,0) give a
								// cross z of 1, so side 0, and the left rays such as (0.7,0.7,0)
								// get the raised minimum.
								Vector3d dirCross = Util3D.cross(sampleDirs[0], otherVel);
								double dot = dirCross.dot(GeomConstants.VEC3D_ZPOS);
								int comp = theUtil.compare(dot, 0d, 1e-6);
								if (comp != 0) {
									travelSide = comp > 0 ? 0 : 1;
									break;
								}
							}

							if (travelSide != -1 && aoCost[0] > highCosts[travelSide]) {
								highCosts[travelSide] = aoCost[0];
							}
						}
					}

					// Rays other than index 0 are split by the sign of cross(preferred, ray).z;
					// rays within 1e-6 of parallel, such as straight back, count as right.
					if (m != 0 && dir != null) {
						Vector3d dirCross = Util3D.cross(sampleDirs[0], dir);
						double dot = dirCross.dot(GeomConstants.VEC3D_ZPOS);
						if (theUtil.gt0(dot, 1e-6)) {
							leftRays.add(m);
						} else {
							rightRays.add(m);
						}
					}

				}
			}

			// assign costs to each side accordingly
			BiConsumer<Double, List<Integer>> assignCostsToSide = (hcost, ixes) -> {
				// Each ray on a side gets at least hcost times IGNORE_IF_DOMINANT; higher existing
				// costs are kept.
				if (hcost == 0 || ixes.isEmpty()) {
					return;
				}

				hcost *= AvoidOccs.IGNORE_IF_DOMINANT;
				for (int oix : ixes) {
					double[] ocost = avoidOccsCosts[oix];
					if (hcost > ocost[0]) {
						ocost[0] = hcost;
					}
				}
			};
			assignCostsToSide.accept(highCosts[1], rightRays);
			assignCostsToSide.accept(highCosts[0], leftRays);
		}

		CostAccum costAccum = new CostAccum(oi, preferredDir);
		Vector3d bestDir = null;
		// The second pass repeats the wall filter, then adds the precomputed avoidance cost first,
		// followed by the remaining behaviours.
		oiloop: for (int m = 0; m < sampleDirs.length; m++) {
			Vector3d dir = sampleDirs[m];
			if (dir != null) {
				Vector3d adjustedDir = AvoidWalls.adjustDir(world, oi.oa, senses, dir);
				if (adjustedDir.epsilonEquals(dir, 1e-6)
						|| (adjustedDir.lengthSquared() != 0
								&& (seek == null || seek.isDirectionAllowed(world, oi.oa, preferredDir, adjustedDir)))) {
					// direction was not filtered
					dir = adjustedDir;
				} else {
					// direction was filtered
					continue oiloop;
				}
			}

			OccInfo diroi = oi;
			costAccum.newDir(diroi, dir, m == 0);
			Consumer<OccAgent> hcOccs = costAccum.getHighCostOccConsumer();
			if (ao != null) {
				double[] aoCost = avoidOccsCosts[m];
				List<OccAgent> hcoccs = aoHighCostOccs[m];
				// Precomputed high-cost occupants are forwarded only while CostAccum is recording
				// for this ray.
				if (hcOccs != null) {
					hcoccs.forEach(hcOccs);
				}
				if (aoCost != null && !costAccum.add(Behavior.AVOIDOCCS, weights.avoidOccs, aoCost)) {
					continue oiloop;
				}
			}
			if (seek != null) {
				double[] seekCost = seek.getCost(world, diroi, senses, seekInfo, preferredDir, dir);
				if (!costAccum.add(Behavior.SEEK, weights.seek, seekCost)) {
					continue oiloop;
				}
			}

			if (seekSep != null) {
				double[] seekSepCost = seekSep.getCost(world, diroi, senses, seekInfo, dir, isSocialDistancing, hcOccs);
				if (!costAccum.add(Behavior.SEEKSEP, weights.seekSep, seekSepCost)) {
					continue oiloop;
				}
			}
			if (seekWallSep != null) {
				double[] seekWallSepCost = seekWallSep.getCost(world, diroi, senses, seekInfo, dir, isSocialDistancing);
				if (!costAccum.add(Behavior.SEEKWALLSEP, weights.seekWallSep, seekWallSepCost)) {
					continue oiloop;
				}
			}
			if (pass != null) {
				double[] passCost = pass.getCost(world, diroi, senses, seekInfo, dir, hcOccs);
				if (!costAccum.add(Behavior.PASS, weights.pass, passCost)) {
					continue oiloop;
				}
			}

			if (sep.isSeparating()) {
				double[] sepCost = sep.getCost(world, diroi, senses, seekInfo, dir, hcOccs);
				if (!costAccum.add(Behavior.SEP, 1d, sepCost)) {
					continue oiloop;
				}
			}

			if (aw != null) {
				double[] awCost = aw.getCost(world, diroi, senses, seekInfo, sep.isSeparating(), dir, m == 0);
				// As in the original loop, agents with a vehicle are not pruned by walls here.
				if ((!costAccum.add(Behavior.AVOIDWALLS, weights.avoidWalls, awCost) || awCost[0] >= 1)
						&& !polygonFreePass
						&& !oi.oa.hasVehicle()) {
					// polygon merging objects can path through walls if free-passing
					// polygon vehicles avoid walls normally (free passing only asserts physics, does not ignore the environment)
					continue oiloop;
				}
			}
			if (lb != null) {
				double[] lbCost = lb.getCost(world, diroi, senses, seekInfo, dir);
				if (lbCost != null) {
					isLaneLeader = lb.isLaneLeader();
					if (costAccum.navMeshData != null) {
						world.getProps().setDbg(oi.oa.getOcc(), "LANE_BEHAVIOR", lb);
					}
					if (!costAccum.add(Behavior.LANEBEHAVIOR, weights.laneBehavior, lbCost)) {
						continue oiloop;
					}
				}
			}
			if (cb != null) {
				double[] cbCost = cb.getCost(dir, diroi, seekInfo, !sep.isSeparating(),
						sep.getSepDist(), preferredDir);
				if (cbCost != null && !costAccum.add(Behavior.CORNERBEHAVIOR, weights.cornerBehavior, cbCost)) {
					continue oiloop;
				}
			}
			for (ICostCalc cc : d_additionalCalcs) {
				double[] ccCost = cc.getCost(world, diroi.oa, senses, seekInfo, dir);
				if (!costAccum.add(Behavior.ADDITIONAL, 1d, ccCost)) {
					continue oiloop;
				}
			}
			costAccum.record(m);
			bestDir = dir;
			if (costAccum.dirCost <= LOWCOST_THRESHHOLD) {
				// found a pretty good ray; exit early
				break;
			}
		}
		
		costAccum.finalizeData(world);
		world.getProps().setDbgFunc(oi.oa.getOcc(), "COUNTERFLOWING",
				() -> {
					if (lb != null && lb.isInCounterFlow()) {
						return !lb.isLaneLeader() ? 1 : 2;
					}
					return 0;
				});

		// take best speed and interior rays
		if (bestDir == null) {
			// something has gone wrong!  but this is mostly likely
			// due to tight spaces.  so supply a zero movement dir.
			bestDir = new Vector3d(0, 0, 0);
		}
		Collection<OccAgent> highCostOccs = costAccum.bestHCOccs;

		// prevent deadlocks with occupant squeezes
		boolean squeeze = shouldSqueeze(world, oi, senses, seekInfo, preferredDir, sep, highCostOccs);
		double squeezeFactor = squeeze ? oi.oa.getOcc().minSqueezeFactor : 1;

		if (sep.isSeparating() && preferredDir != null
				&& (theUtil.lt0(bestDir.dot(preferredDir), 1e-9)
						|| costAccum.bestTravelSpeed == 0)) { // no progress can be made
			// facilitate a space opening for the individual being separated from, if the path is obstructed
			highCostOccs = new ListSet(highCostOccs);
			highCostOccs.addAll(sep.getInfluencingOccs());
		}

		InvSteerMeta meta = new InvSteerMeta(0,
				0,
				null,
				null,
				new InvSteerMeta.Memento(sep.isSeparating()),
				oi.tightGeometry,
				Double.NaN,
				isLaneLeader);

		// The wall-stuck flag is always false here, so this variant never triggers tight geometry
		// through stuckOnWall.
		return new Dir(bestDir,
				costAccum.bestTravelSpeed,
				oi.priority,
				squeezeFactor,
				theUtil.toArray(highCostOccs, OccAgent.class),
				false,
				oi.collisionFilter,
				meta,
				aw != null ? aw.getGoalOrient(bestDir) : bestDir);
	}

	/**
	 * Counterflowing vehicles not stuck for 2.5 s get the reverse of their facing appended as the
	 * last candidate; in every other case the input list is returned unchanged.
	 */
	private List<Vector3d> addVehicleDirs(KB kb,
			OccInfo oi,
			List<Vector3d> sampleDirs,
			boolean isInCounterFlow) {
		if (oi.oa.hasVehicle()) {
			boolean add = isInCounterFlow &&
					!oi.oa.getVehicle().isStuckForAtLeast(kb, 2.5);

			ArrayList<Vector3d> newDirs = new ArrayList<>(sampleDirs.size() + 1);
			if (add) {
				newDirs.addAll(sampleDirs);

				// add vehicle's opposite direction at the end
				Vector3d backupStraight = new Vector3d(oi.oa.getDirFacing());
				backupStraight.negate();
				newDirs.add(backupStraight);
				return newDirs;
			} else {
				return sampleDirs;
			}
		} else {
			return sampleDirs;
		}
	}

	/**
	 * Keeps the first skipCount entries in front and appends toAdd to the rest. When seeking, that
	 * rest is sorted by ascending 2D dot with the seek direction, nulls first. For example, [p, a]
	 * with toAdd [b] and dots a = 0.9, b = -0.2 gives [p, b, a].
	 */
	private static Vector3d[] addDirs(OccInfo oi,
			SeekInfo seek,
			final int skipCount,
			Vector3d[] dirs,
			Collection<Vector3d> toAdd) {
		if (toAdd.isEmpty()) {
			return dirs;
		}

		List<Vector3d> newDirs = new ArrayList<>(dirs.length + toAdd.size());
		newDirs.addAll(Arrays.asList(dirs).subList(skipCount, dirs.length));
		newDirs.addAll(toAdd);

		if (seek.seeking) {
			Collections.sort(newDirs, (v1, v2) -> {
				if (v1 == null && v2 == null) {
					return 0;
				}
				if (v1 == null) {
					return -1;
				}
				if (v2 == null) {
					return 1;
				}

				double dot1 = Util.dot2d(v1, seek.seekDir);
				double dot2 = Util.dot2d(v2, seek.seekDir);
				return Double.compare(dot1, dot2);
			});
		}

		newDirs.addAll(0, Arrays.asList(dirs).subList(0, skipCount));
		return theUtil.toArray(newDirs, Vector3d.class);
	}

	/**
	 * Decides whether the agent squeezes, checking both the separation influencers and the
	 * high-cost occupants.
	 */
	private static boolean shouldSqueeze(KB world,
			OccInfo oi,
			Senses senses,
			SeekInfo seekInfo,
			Vector3d prefDir,
			IdleSeparation sep,
			Collection<OccAgent> highCostOccs) {
		if (OccPriority.isLocallyHighest(oi.priority)) {
			// ignore rule for high priority agents
			return true;
		}

		// check any occs that were considered to be in the way
		Collection<OccAgent>[] highPriorTestAgents = new Collection[] {
				sep.getInfluencingOccs(),
				highCostOccs };

		for (Collection<OccAgent> otherOccs : highPriorTestAgents) {
			for (OccAgent otherOcc : otherOccs) {
				// Squeeze whenever any blocking occupant outranks this agent.
				if (InvSteerUtil.compare(world, oi, otherOcc) > 0) {
					// lower priority than other agent
					// we prevent deadlock
					return true;
				}
			}
		}

		// When waiting or without a direction, squeeze only if a moving blocker does not yield to
		// idlers.
		if (oi.oa.isWaiting(world) || seekInfo.seekDir == null || prefDir == null) {
			for (Collection<OccAgent> otherOccs : highPriorTestAgents) {
				for (OccAgent otherOcc : otherOccs) {
					if (!otherOcc.isWaiting(world)
							&& !InvSteerUtil.getYieldToIdler(world, otherOcc, oi.oa)) {
						// there is a non-idler in the way that does not yield
						return true;
					}
				}
			}

			return false;
		}

		int nearbyCount = 0;
		int crossCount = 0;
		boolean hasMergeOccs = false;
		for (Collection<OccAgent> otherOccs : highPriorTestAgents) {
			nearbyCount += otherOccs.size();
			for (OccAgent otherOcc : otherOccs) {
				// Waiting occupants that this agent need not yield to are skipped; occupants of a
				// different priority are skipped too.
				if (otherOcc.isWaiting(world) && !InvSteerUtil.getYieldToIdler(world, oi.oa, otherOcc)) {
					continue; // ignore idlers (yieldsToIdle == false)
				}

				if (InvSteerUtil.compare(world, oi, otherOcc) != 0) {
					continue; // ignore others with diff. priority
				}

				Senses.Flow flow = getFlow(world, oi, senses, seekInfo, otherOcc);
				switch (flow) {
				case COUNTER:
					return true;
				case CROSS:
					++crossCount;
					break;
				case FLOW:
					hasMergeOccs = true;
					break;
				case MERGE:
					hasMergeOccs = true;
					break;
				case OBSTRUCT:
					return true;
				}
			}
		}

		// Squeeze when nobody merges or flows along, there is at least one blocker, and not all
		// blockers cross. Skipped occupants still count as nearby: for example, 3 nearby with 2
		// crossing and 1 skipped gives 2 != 3, so true.
		return !hasMergeOccs && nearbyCount != 0 && nearbyCount != crossCount;
	}

	/**
	 * Waiting occupants count as obstructions; others are classified by their own seek direction.
	 */
	private static Senses.Flow getFlow(KB kb,
			OccInfo oi,
			Senses senses,
			SeekInfo seek,
			OccAgent agent2) {
		if (agent2.isWaiting(kb)) {
			return Senses.Flow.OBSTRUCT;
		}
		Vector3d dir2 = Senses.getSeekDir(agent2); // this might not be entirely correct
		return senses.getFlow(kb, oi.oa, seek, agent2, dir2);
	}

	/**
	 * Three-argument predicate for the progress tests in getLowestCostDir.
	 */
	private interface TriPredicate<T, U, V> {
		boolean test(T t, U u, V v);
	}

	/**
	 * Accumulates one direction's cost and speed and compares it with the best recorded so far.
	 * allHCOccs gathers high-cost occupants across every recorded direction and is never cleared,
	 * and newDir does not reset highCostWall.
	 */
	private static class CostAccum {
		public final OccInfo oi;
		public double bestCost;
		public double bestTravelSpeed;
		public Collection<OccAgent> bestHCOccs = Collections.emptySet();
		public Set<OccAgent> allHCOccs = new ListSet(2);
		public boolean bestHighCostWall = false;
		public boolean highCostWall = false;
		public Vector3d dir;
		public double dirCost;
		public double dirTravelSpeed;
		public NavigateMeshData navMeshData;
		private final Vector3d d_preferredDir;
		private boolean recordHC = true;
		private boolean recordHCWalls = false;

		public CostAccum(OccInfo oi, Vector3d preferredDir) {
			this.oi = oi;
			d_preferredDir = preferredDir;
			bestCost = Double.MAX_VALUE;
			// The best speed starts at the max velocity so that zero-speed directions are not
			// pruned before any record.
			bestTravelSpeed = oi.cache.maxVel;
			navMeshData = oi.oa.isSelected() ? new NavigateMeshData() : null;
		}

		/**
		 * Resets the running cost and speed. High-cost occupants are recorded only for directions
		 * with a non-negative dot against the preferred one; walls only when that direction is
		 * also in the preferred slot.
		 */
		public void newDir(OccInfo oi, Vector3d dir, boolean preferred) {
			this.dir = dir;
			dirCost = 0;
			dirTravelSpeed = oi.cache.maxVel;
			recordHC = d_preferredDir != null && dir != null
					&& dir.dot(d_preferredDir) >= 0;

			recordHCWalls = this.recordHC && preferred;
			if (navMeshData != null) {
				navMeshData.addDir(dir);
			}
		}

		public Consumer<OccAgent> getHighCostOccConsumer() {
			return recordHC ? allHCOccs::add : null;
		}

		public Consumer<Boolean> getHighCostWallConsumer() {
			return recordHCWalls ? hcw -> highCostWall = hcw : null;
		}

		/**
		 * Adds one cost and caps the travel speed. It returns false once this direction cannot
		 * win: a higher cost, or an equal cost within 1e-6 without a higher speed. A non-null
		 * direction is also dropped when both its speed and the best speed are 0.
		 */
		public boolean add(Behavior behavior, double cost, double maxSpeed) {
			if (navMeshData != null) {
				navMeshData.addData(behavior,
						cost,
						maxSpeed);
			}
			dirCost += cost;
			
			if (maxSpeed < dirTravelSpeed) {
				dirTravelSpeed = maxSpeed;
			}
			if (dirTravelSpeed == 0 && bestTravelSpeed == 0 && dir != null) {
				return false;
			}

			if (theUtil.eq(dirCost, bestCost, 1e-6)) {
				return dirTravelSpeed > bestTravelSpeed;
			} else {
				return dirCost < bestCost;
			}
		}

		/**
		 * Element 0 is the cost, weighted here; element 1 is the behaviour's speed limit.
		 */
		public boolean add(Behavior behavior, double weight, double[] cost) {
			return add(behavior, weight * cost[0], cost[1]);
		}

		/**
		 * Makes the current direction the best. Vehicles get a copy of the high-cost set; other
		 * agents share the live set, which later directions may still grow.
		 */
		public void record(int bestDirIx) {
			bestCost = dirCost;
			bestTravelSpeed = dirTravelSpeed;
			if (d_preferredDir != null) {
				if (recordHC && oi.oa.hasVehicle()) {
					// copy the accumulated occupants
					bestHCOccs = new ArrayList<>(allHCOccs);
				} else {
					bestHCOccs = allHCOccs;
				}
				bestHighCostWall = highCostWall;
			}

			if (navMeshData != null) {
				navMeshData.setBestDirIndex(bestDirIx);
			}
		}

		/**
		 * Publishes the per-direction data only for the selected agent.
		 */
		public void finalizeData(KB world) {
			if (navMeshData != null) {
				navMeshData.setHighCostOccs(bestHCOccs);
				world.getProps().setDbg(oi.oa.getOcc(), "NAVMESH_DIR", navMeshData);
			}
		}
	}

	/**
	 * A scored choice: direction, speed, priority, squeeze factor, occupants to avoid, wall-stuck
	 * flag, collision filter, meta and orientation.
	 */
	private static class Dir {
		public final Vector3d dir;
		public final double speed;
		public final double priority;
		public final OccAgent[] avoidOccs;
		public final boolean stuckOnWall;
		public final double squeezeFactor;
		public final InvSteerMeta meta;
		public final Predicate<OccAgent> collisionFilter;
		public Vector3d orient;

		public Dir(Vector3d dir, double speed, double priority, double squeezeFactor,
				OccAgent[] avoidOccs, boolean stuckOnWall, Predicate<OccAgent> collisionFilter,
				InvSteerMeta meta, Vector3d orient) {
			this.dir = dir;
			this.speed = speed;
			this.priority = priority;
			this.avoidOccs = avoidOccs;
			this.stuckOnWall = stuckOnWall;
			this.squeezeFactor = squeezeFactor;
			this.collisionFilter = collisionFilter;
			this.meta = meta;
			this.orient = orient;
		}

		@Override
		public String toString() {
			return (dir != null ? String.format("%s @ %g m/s", dir.toString(), speed) : "stopped");
		}
	}

	/**
	 * Adds the seek curve that steer hands to the Steer and re-applies between updates.
	 */
	private static class BestDir extends Dir {
		public final SeekCurve seek;

		public BestDir(SeekCurve seek, Vector3d dir, double speed, double priority, double squeezeFactor,
				OccAgent[] avoidOccs, boolean stuckOnWall, Predicate<OccAgent> collisionFilter, InvSteerMeta meta,
				Vector3d orient) {
			super(dir, speed, priority, squeezeFactor, avoidOccs, stuckOnWall, collisionFilter, meta, orient);
			this.seek = seek;
		}
	}
}
