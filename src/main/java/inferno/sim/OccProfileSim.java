package inferno.sim;

import common.data.EscalatorPreference;
import common.data.SpeedInSmoke;

import inferno.data2.ANode;
import inferno.data2.AttractorSim;
import inferno.data2.CommonAnimTags;
import inferno.data2.CylinderShape;
import inferno.data2.IAgentBodyShape;
import inferno.data2.OccPriority;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.SlopeSpeed;
import inferno.data2.SpeedInSmokeSim;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.data2.ai.IGoal;
import inferno.data2.value.IFunction1d;
import inferno.data2.value.PiecewiseFunction1d;
import inferno.elevator.Elevator;
import inferno.elevator.ElevatorGoal;
import inferno.geom.Inter;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.NodeFilters;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.path.TriFilters;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Color3b;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.theUtil;

/**
 * Holds the values of all modifiable properties of {@link Occupant}s without actually having an occupant in the
 * simulation. These values are then applied to the occupant using some {@link #applyToOcc(Occupant, Random, long, IOccProp, KB)}
 * method.
 */
public class OccProfileSim implements Serializable {
	static final long serialVersionUID = 1;
	/**
	 * The default speed fraction on stairs as a piecewise function of the stair slope.
	 */
	public static final IFunction1d SFPE_STAIR_FUNCTION = PiecewiseFunction1d.newFunction(false,
		0.0, 1.0,
		0.5, 0.8785714285714287,
		0.541, 0.8285714285714285,
		0.638, 0.7714285714285716,
		0.748, 0.7142857142857143,
		1.8, 0.02428571428571429);

	/**
	 * A ramp function with no effects. Equivalent to using a constant slope correction of unity for ramps.
	 */
	public static final IFunction1d SFPE_RAMP_FUNCTION = PiecewiseFunction1d.newFunction(false,
		0.0, 1.0,
		1.0, 1.0);

	public static final Unit SPEED_UNIT = SI.METER.divide(SI.SECOND);

	public final static Prop<String> PROP_NAME = new Prop<>("OccProfile.NAME", "", String.class);
	public final static Prop<String> PROP_DESC = new Prop<>("OccProfile.DESC", "", String.class);

	/**
	 * The maximum speed of this occupant's model.
	 */
	public final static OccProp<ICurve> PROP_MAXVEL = new OccProp<>("OccProfile.MAXVEL", 160705858904975L,
		cc(1.19, SPEED_UNIT),
		ICurve.class, SPEED_UNIT, applyDistUdoubleToOcc(SPEED_UNIT, (o, v) -> o.maxVel = (float) v),
		(kb, o) -> new UnitDouble(o.maxVel, SPEED_UNIT));

	/**
	 * The speed-density fundamental diagram used. This defines the maximum speed as a function of the current occupant
	 * density.
	 */
	public final static Function1dProp PROP_FUNDAMENTAL = newFundamentalProp(
		"OccProfile.FUNDAMENTAL",
		"Speed-Density Profile",
		"Modifies an occupant's maximum speed as a function of local occupant density.",
		getSFPEFundamentalCurve(0.15),
		(occ, func) -> occ.fundamental = func, occ -> occ.fundamental);

	/**
	 * The up speed fraction function for stairs. This defines the speed fraction as a function of the slope.
	 */
	public final static Function1dProp PROP_STAIR_SPEED_UP = newSlopeProp(
		"OccProfile.SPEED_STAIR_UP",
		"Speed Fraction Up",
		"<html>Modifies an occupant's maximum speed up stairs as a function<br>of stair slope (tread rise/tread run).",
		SFPE_STAIR_FUNCTION,
		(occ, func) -> occ.stairSpeed = occ.stairSpeed.modify(true, true, func),
		occ -> occ.stairSpeed.upSpeed);

	/**
	 * The fundamental diagram that is used when travelling up on stairs. This defines the maximum up speed as a function
	 * of occupant density on the stair.
	 */
	public final static ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_UP = new ProfileFunctionProp(newFundamentalProp(
		"OccProfile.FUNDAMENTAL_STAIR_UP",
		"Speed-Density Up",
		"The speed-density function to use when the occupant travels up stairs.",
		null,
		(occ, func) -> occ.stairSpeed = occ.stairSpeed.modify(false, true, func),
		occ -> occ.stairSpeed.upFundamental));

	/**
	 * The down speed fraction function for stairs. This defines the speed fraction as a function of the slope.
	 */
	public final static Function1dProp PROP_STAIR_SPEED_DOWN = newSlopeProp(
		"OccProfile.SPEED_STAIR_DOWN",
		"Speed Fraction Down",
		"<html>Modifies an occupant's maximum speed down stairs as a function<br>of stair slope (tread rise/tread run).",
		SFPE_STAIR_FUNCTION,
		(occ, func) -> occ.stairSpeed = occ.stairSpeed.modify(true, false, func),
		occ -> occ.stairSpeed.downSpeed);

	/**
	 * The fundamental diagram that is used when travelling down on stairs. This defines the maximum down speed as a
	 * function of occupant density on the stair.
	 */
	public final static ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_DOWN = new ProfileFunctionProp(newFundamentalProp(
		"OccProfile.FUNDAMENTAL_STAIR_DOWN",
		"Speed-Density Down",
		"The speed-density function to use when the occupant travels down stairs.",
		null,
		(occ, func) -> occ.stairSpeed = occ.stairSpeed.modify(false, false, func),
		occ -> occ.stairSpeed.downFundamental));

	public final static SlopeSpeedProp PROP_STAIR_SPEED = new SlopeSpeedProp(PROP_STAIR_SPEED_UP,
		PROP_STAIR_FUNDAMENTAL_UP, PROP_STAIR_SPEED_DOWN, PROP_STAIR_FUNDAMENTAL_DOWN,
		(o, s) -> o.stairSpeed = s, o -> o.stairSpeed);

	/**
	 * The up speed fraction function for ramps. This defines the speed fraction as a function of the slope.
	 */
	public final static Function1dProp PROP_RAMP_SPEED_UP = newSlopeProp(
		"OccProfile.SPEED_RAMP_UP",
		"Speed Fraction Up",
		"<html>Modifies an occupant's maximum speed up ramps as a function<br>of ramp slope.",
		SFPE_RAMP_FUNCTION,
		(occ, func) -> occ.rampSpeed = occ.rampSpeed.modify(true, true, func),
		occ -> occ.rampSpeed.upSpeed);

	/**
	 * The fundamental diagram that is used when travelling up ramps. This defines the maximum up speed as a function
	 * of occupant density on the ramp.
	 */
	public final static ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_UP = new ProfileFunctionProp(newFundamentalProp(
		"OccProfile.FUNDAMENTAL_RAMP_UP",
		"Speed-Density Up",
		"The speed-density function to use when the occupant travels up ramps.",
		null,
		(occ, func) -> occ.rampSpeed = occ.rampSpeed.modify(false, true, func),
		occ -> occ.rampSpeed.upFundamental));

	/**
	 * The down speed fraction function for ramps. This defines the speed fraction as a function of the slope.
	 */
	public final static Function1dProp PROP_RAMP_SPEED_DOWN = newSlopeProp(
		"OccProfile.SPEED_RAMP_DOWN",
		"Speed Fraction Down",
		"<html>Modifies an occupant's maximum speed down ramps as a function<br>of ramp slope.",
		SFPE_RAMP_FUNCTION,
		(occ, func) -> occ.rampSpeed = occ.rampSpeed.modify(true, false, func),
		occ -> occ.rampSpeed.downSpeed);

	/**
	 * The fundamental diagram that is used when travelling down ramps. This defines the maximum down speed as a
	 * function of occupant density on the ramp.
	 */
	public final static ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_DOWN = new ProfileFunctionProp(newFundamentalProp(
		"OccProfile.FUNDAMENTAL_RAMP_DOWN",
		"Speed-Density Down",
		"The speed-density function to use when the occupant travels down ramps.",
		null,
		(occ, func) -> occ.rampSpeed = occ.rampSpeed.modify(false, false, func),
		occ -> occ.rampSpeed.downFundamental));

	public final static SlopeSpeedProp PROP_RAMP_SPEED = new SlopeSpeedProp(PROP_RAMP_SPEED_UP,
		PROP_RAMP_FUNDAMENTAL_UP, PROP_RAMP_SPEED_DOWN, PROP_RAMP_FUNDAMENTAL_DOWN,
		(o, s) -> o.rampSpeed = s, o -> o.rampSpeed);

	public final static OccProp<SpeedInSmokeSim> PROP_SPEED_IN_SMOKE = new OccProp<>("speedInSmoke",
		new SpeedInSmokeSim(SpeedInSmoke.Data.DEFAULT), SpeedInSmokeSim.class, SI.METER.divide(SI.SECOND),
		(rgen, prop, value, occ, seed, kb) -> occ.smokeSpeed = value,
		(kb, occ) -> occ.smokeSpeed);

	/**
	 * Defines the acceleration time of the occupant. The occupant accelerates from zero to max velocity in this amount
	 * of time. The acceleration value is the inverse of this amount.
	 */
	public final static OccProp<ICurve> PROP_ACCEL_TIME = new OccProp<>("OccProfile.ACCEL_TIME", 3772195293760533400L,
		cc(1.1, SI.SECOND),
		ICurve.class, SI.SECOND, applyDistUdoubleToOcc(SI.SECOND, (o, at) -> o.accelFactor = (float) 1 / (float) at),
		(kb, o) -> new UnitDouble(1f / o.accelFactor, SI.SECOND));

	/**
	 * The occupant's body shape generator. This defines the occupant's shoulder widths, and geometric body shape.
	 */
	public final static OccProp<IShapeGen> PROP_SHAPE = new OccProp<>("OccProfile.SHAPE",
		new CylShapeGen(cc(0.4558, SI.METER), null, cc(1.8288, SI.METER)),
		IShapeGen.class, null,
		(rgen, prop, value, occ, seed, kb) -> occ.bodyShape = value.generateShape(occ, rgen, seed, kb),
		(kb, o) -> o.bodyShape, PropOption.GEOMETRY, PropOption.AFFECTS_PATH);

	/**
	 * The constant minimum squeeze factor. If the value is null, 1.0 is used.
	 */
	public final static OccProp<Double> PROP_MIN_SQUEEZE_FACTOR_CONST = new NullableProp<>(
		"OccProfile.MIN_SQUEEZE_FACTOR_CONST", 9424230529086L, 0.7, Double.class, null,
		(rgen, prop, value, occ, seed, kb) -> occ.minSqueezeFactor = (value != null) ? value.floatValue() : 1f,
		(kb, o) -> o.minSqueezeFactor, 1.0);

	/**
	 * The occupant's color
	 */
	public final static OccProp<Point3f> PROP_COLOR = new OccProp<>("OccProfile.COLOR",
		new Point3f(0.4f, 0.4f, 1f), Point3f.class, null,
		(rgen, prop, c, occ, seed, kb) -> occ.visColor = new Color3b(theUtil.toCCb(c.x), theUtil.toCCb(c.y), theUtil.toCCb(c.z)),
		(kb, o) -> o.visColor, PropOption.SKIP_PARAM);

	/**
	 * The occupant's default 3D model. This is a distribution of model paths used by the model display engine.
	 */
	public final static OccProp<IUrn<String>> PROP_OCCMODEL = new OccProp<>("OccProfile.OCCMODEL", 59846346733L,
		new Urn<>(getDefaultAvatars()),
		IUrn.class, null, applyDistToOcc((o, m) -> o.avatar = m), (kb, o) -> o.avatar);

	public final static OccProp<IUrn<Integer>> PROP_PRIORITY_LEVEL = new OccProp<>("OccProfile.PRIORITY_LEVEL",
		691837209914168L, new Urn<>(0), IUrn.class, null,
		(rgen, prop, value, occ, seed, kb) -> {
			int pLevel = getDistVal(value, prop.seed, rgen, seed);
			ICurve resolveCurve = new UniformCurve(new UnitDouble(0, Unit.ONE), new UnitDouble(1, Unit.ONE));
			// The generator is reseeded with a different mask after the level draw. The tie-break
			// parameter is a fresh uniform draw in [0, 1] that does not depend on the level
			// distribution.
			rgen.setSeed(seed ^ 0x245AFE234E32L);
			final double resolveParam = resolveCurve.getValue(rgen).getValue(Unit.ONE);
			occ.priority = OccPriority.init(pLevel, resolveParam);
		}, (kb, o) -> OccPriority.getLevel(o.priority));

	public final static OccProp<ICurve> PROP_PERSIST_TIME = new OccProp<>("OccProfile.PERSIST_TIME", 4501553410181778L,
		cc(1.0, SI.SECOND),
		ICurve.class, SI.SECOND, applyDistUdoubleToOcc(SI.SECOND, (o, t) -> o.persistTime = (float) t),
		(kb, o) -> new UnitDouble(o.persistTime, SI.SECOND));

	public final static OccProp<ICurve> PROP_COLLISION_RESPONSE_TIME = new OccProp<>(
		"OccProfile.COLLISION_RESPONSE_TIME", 2872109906997839L, cc(1.5, SI.SECOND),
		ICurve.class, SI.SECOND,
		applyDistUdoubleToOcc(SI.SECOND, (o, t) -> o.collisionResponseTime = (float) t),
		(kb, o) -> new UnitDouble(o.collisionResponseTime, SI.SECOND));

	public final static OccProp<Spacing> PROP_SPACING = new OccProp<>("OccProfile.PROP_SPACING", 685236812626031156L,
		new Spacing(SpacingType.COMFORT_DIST, cc(0.08, SI.METER)), Spacing.class, SI.METER,
		(rgen, prop, value, occ, seed, kb) -> {
			UnitDouble sval = getDistVal((IDistributedVal<UnitDouble>) value.val, prop.seed, rgen, seed);
			// This reads the body shape radius, so PROP_SHAPE must be applied first; sortOccProps
			// enforces that. The same seed rule as getSpacingVal is used, so both give the same
			// spacing draw.
			occ.comfortDist = (float) value.type.comfortDist.get(new UnitDouble(occ.bodyShape.getOccRadius(), SI.METER), sval)
				.get(SI.METER);
		}, (kb, o) -> new UnitDouble(o.comfortDist, SI.METER));

	public final static OccProp<ICurve> PROP_SOCIAL_DIST = new OccProp<>("OccProfile.PROP_SOCIAL_DIST",
		756474136765175587L, cc(Double.NaN, SI.METER), ICurve.class, SI.METER,
		applyDistUdoubleToOcc(SI.METER, (o, t) -> o.socialDist = (float) t),
		(kb, o) -> Float.isNaN(o.socialDist) ? null : new UnitDouble(o.socialDist, SI.METER));

	/**
	 * Default is {@link Predicates#alwaysFalse()}.
	 */
	public final static OccProp<Predicate<Occupant>> PROP_SOCIAL_DIST_FILTER = new OccProp<>(
		"OccProfile.PROP_SOCIAL_DIST_FILTER", 1068669139343184650L, Predicates.alwaysFalse(), Predicate.class, Unit.ONE,
		applyDirectToOcc((occ, value) -> occ.socialDistFilter = value),
		(kb, o) -> o.socialDistFilter);

	public final static OccProp<ICurve> PROP_SLOW_FACTOR = new OccProp<>("OccProfile.SLOW_FACTOR", 41361678648555699L,
		cc(0.1),
		ICurve.class, null, applyDistUdoubleToOcc(Unit.ONE, (o, f) -> o.slowFactor = (float) f), (kb, o) -> o.slowFactor);

	public final static OccProp<ICurve> PROP_BOUNDARY_LAYER = new OccProp<>("OccProfile.BOUNDARY_LAYER",
		265469670362069667L,
		cc(15, SI.CENTI(SI.METER)), ICurve.class, SI.CENTI(SI.METER), applyDistUdoubleToOcc(SI.METER,
		(o, b) -> o.boundaryLayer = (float) b), (kb, o) -> new UnitDouble(o.boundaryLayer, SI.METER));

	/////// Symbolic Fields ////////
	public final static OccProp<IUrn<Boolean>> PROP_ASSIST = new OccProp<>("OccProfile.ASSIST", 9435912272635L,
		new Urn<>(false), IUrn.class, null, applyDistToOcc((o, a) -> o.reqAssistedBy = a), (kb, o) -> o.reqAssistedBy,
		PropOption.SKIP_PARAM, PropOption.AFFECTS_PATH);

	/**
	 * Whether or not the occupant (if reactive) should follow the one-way doors.
	 */
	public final static OccProp<IUrn<Boolean>> PROP_OBEY_ONEWAY_DOORS = new OccProp<>("OccProfile.OBEY_ONEWAY_DOORS",
		1527562427425878947L,
		new Urn<>(true), IUrn.class, null, applyDistToOcc((o, v) -> o.obeyOnewayDoors = v), (kb, o) -> o.obeyOnewayDoors,
		PropOption.AFFECTS_PATH);

	/**
	 * The occupant's default escalator preference. Default is {@link EscalatorPreference#STAND_ANYWHERE}.
	 */
	public final static OccProp<IUrn<EscalatorPreference>> PROP_ESCALATOR_PREF = new OccProp<>(
		"OccProfile.ESCALATOR_PREF", -6968375068520378298L, new Urn<>(EscalatorPreference.STAND_ANYWHERE),
		IUrn.class, null, applyDistToOcc((o, v) -> o.movingTerrainPref = v), (kb, o) -> o.movingTerrainPref,
		PropOption.AFFECTS_PATH);

	public final static OccProp<ICurve> PROP_LOCAL_QUEUE_TIME_FACTOR = new OccProp<>(
		"OccProfile.LOCAL_QUEUE_TIME_FACTOR", 725907575970042L, cc(1.0), ICurve.class, null,
		applyDistUdoubleToOcc(Unit.ONE, (o, v) -> o.localQueueTimeFactor = v), (kb, o) -> o.localQueueTimeFactor);

	public final static OccProp<ICurve> PROP_LOCAL_TRAVEL_TIME_FACTOR = new OccProp<>(
		"OccProfile.LOCAL_TRAVEL_TIME_FACTOR", 625208248450526L, cc(1.0), ICurve.class, null,
		applyDistUdoubleToOcc(Unit.ONE, (o, v) -> o.localTravelTimeFactor = v), (kb, o) -> o.localTravelTimeFactor);

	public final static OccProp<ICurve> PROP_TAIL_TIME_FACTOR = new OccProp<>("OccProfile.TAIL_TIME_FACTOR",
		686610875145200458L, cc(1.0),
		ICurve.class, null, applyDistUdoubleToOcc(Unit.ONE, (o, v) -> o.tailTimeFactor = v), (kb, o) -> o.tailTimeFactor);

	public final static OccProp<ICurve> PROP_CURR_DOOR_PREF = new OccProp<>("OccProfile.CURR_DOOR_PREF", 9478288431L,
		cc(35.0, NonSI.PERCENT), ICurve.class, NonSI.PERCENT,
		applyDistUdoubleToOcc(Unit.ONE, (o, v) -> o.currDoorFactor = Util.clampT(1 - v, 0.0, 1.0)),
		(kb, o) -> new UnitDouble(1 - o.currDoorFactor, Unit.ONE));

	public final static OccProp<ICurve> PROP_CURRENT_ROOM_DIST_PENALTY = new OccProp<>(
		"OccProfile.DIST_TRAVELLED_DOUBLE_DIST", 18843351117539L, cc(35.0, SI.METER), ICurve.class, SI.METER,
		applyDistUdoubleToOcc(SI.METER, (o, distTravelledDoubleDist) -> {
			// This stores ln 2 divided by the doubling distance. The 35 m default gives 0.693 / 35
			// ≈ 0.0198 per metre. A zero distance maps to a factor of 0. The getter maps a zero
			// factor back to 0 m, so the round trip is kept.
			o.distTravelledFactor = (distTravelledDoubleDist == 0) ? 0 : Math.log(2) / distTravelledDoubleDist;
		}),
		(kb, o) -> new UnitDouble(((o.distTravelledFactor == 0) ? 0 : Math.log(2) / o.distTravelledFactor), SI.METER));

	public final static OccProp<IUrn<Boolean>> PROP_PRINT_EXTRA_OUTPUT = new OccProp<>(
		"OccProfile.PRINT_EXTRA_OUTPUT", 14614216L, new Urn<>(false), IUrn.class, null,
		applyDistToOcc((o, v) -> o.outputTimeHistory = v ? 1 : 0), (kb, o) -> o.outputTimeHistory != 0, PropOption.SKIP_PARAM);

	/**
	 * Whether or not the occupant requires assistance.
	 */
	public final static OccProp<IUrn<Boolean>> PROP_REQUIRES_ASSISTANCE = new OccProp<>("OccProfile.REQUIRES_ASSISTANCE",
		281103528794162L,
		new Urn<>(false), IUrn.class, null, applyDistToOcc((occ, ra) -> occ.requiresAssistance = ra),
		(kb, o) -> o.requiresAssistance, PropOption.GEOMETRY, PropOption.AFFECTS_PATH);

	public final static Vector3d INIT_ORIENT_REF = GeomConstants.VEC3D_XPOS;

	public final static OccProp<ICurve> PROP_INIT_ORIENT = new OccProp<>("OccProfile.INIT_ORIENT",
		new UniformCurve(new UnitDouble(0.0, SI.RADIAN), new UnitDouble(2 * Math.PI, SI.RADIAN)),
		ICurve.class, NonSI.DEGREE_ANGLE,
		applyDistUdoubleToOcc(SI.RADIAN, (o, angleRad) -> {
			Vector3d orient = new Vector3d(INIT_ORIENT_REF);
			// The +X reference vector is rotated in the plane by the sampled angle. The default
			// draws uniformly over a full turn. The getter measures the angle back from +X about
			// +Z in the range 0 to 2π.
			Inter.rotateTuple2D(orient, (float) angleRad, new Point3d(0, 0, 0));
			o.orient = orient;
		}), (kb, o) -> new UnitDouble(Util3D.angle0To2PI(INIT_ORIENT_REF, o.orient, GeomConstants.VEC3D_ZPOS),
			SI.RADIAN), PropOption.GEOMETRY);

	public final static OccProp<Float> PROP_REAC_TIME = new OccProp<>("OccProfile.REAC_TIME", 0.1f,
		Float.class, SI.SECOND, applyDirectToOcc((o, v) -> o.reacTime = v),
		(kb, o) -> new UnitDouble(o.reacTime, SI.SECOND), PropOption.SKIP_PARAM);

	/**
	 * Whether or not to remove an occupant from the world once they have finished their goal queue. Defaults to true.
	 */
	public final static OccProp<IUrn<Boolean>> PROP_REMOVE_WHEN_FINISHED = new OccProp<>(
		"OccProfile.REMOVE_WHEN_FINISHED", new Urn<>(true), IUrn.class, null,
		applyDistToOcc((o, v) -> o.removeWhenFinished = v), (kb, o) -> o.removeWhenFinished, PropOption.SKIP_PARAM);

	/**
	 * Which components this occupant definitely should or should not travel on
	 */
	public final static OccProp<CompRestrictions> PROP_RESTRICTED_COMPONENTS = new OccProp<>(
		"OccProfile.RESTRICTED_COMPONENTS", new CompRestrictions(), CompRestrictions.class, null,
		applyDirectToOcc((o, v) -> o.compRestrictions = v), (kb, o) -> o.compRestrictions,
		PropOption.GEOMETRY, PropOption.SKIP_PARAM, PropOption.AFFECTS_PATH);

	/**
	 * THe time an occupant will wait before triggering updated path
	 */
	public final static OccProp<ICurve> PROP_ELEVATOR_WAIT_TIME = new OccProp<>("OccProfile.ELEVATOR_WAIT_TIME",
		new ConstantCurve(new UnitDouble(0.0, SI.SECOND)), ICurve.class, SI.SECOND,
		applyDistUdoubleToOcc(SI.SECOND, (o, v) -> o.elevatorWaitTime = new ElevatorWaitTime(v)),
		(kb, o) -> new UnitDouble(o.elevatorWaitTime.maxWaitTime, SI.SECOND));

	public final static Prop<Boolean> PROP_NO_CHANGE = new Prop<>("OccProfile.NO_CHANGE", false, Boolean.class,
		PropOption.SKIP_PARAM);

	private final static IDistributedVal<UnitDouble> DEF_ATTRACTOR_SUSCEPTIBILITY_IDLE = (IDistributedVal<UnitDouble>)
		cc(5, NonSI.PERCENT);
	private final static IDistributedVal<UnitDouble> DEF_ATTRACTOR_SUSCEPTIBILITY_SEEK = (IDistributedVal<UnitDouble>)
		cc(1, NonSI.PERCENT);

	/**
	 * Determines whether an occupant should respond to an attractor.
	 */
	public final static OccProp<IDistributedVal<UnitDouble>> PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK =
		new OccProp<>("OccProfile.ATTRACTOR_SUSCEPTIBILITY", 574529506091934536L,
			DEF_ATTRACTOR_SUSCEPTIBILITY_SEEK, IDistributedVal.class, Unit.ONE,
			applyDistUdoubleToOcc(Unit.ONE, (occ, suscp) -> occ.attractorSuscSeek = (float) suscp),
			(kb, occ) -> occ.attractorSuscSeek);

	public final static OccProp<IDistributedVal<UnitDouble>> PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE =
		new OccProp<>("OccProfile.ATTRACTOR_SUSCEPTIBILITY_IDLE", 574529506091934536L,
			DEF_ATTRACTOR_SUSCEPTIBILITY_IDLE, IDistributedVal.class, Unit.ONE,
			applyDistUdoubleToOcc(Unit.ONE, (occ, suscp) -> occ.attractorSuscIdle = (float) suscp),
			(kb, occ) -> occ.attractorSuscIdle);

	/**
	 * Determines which attractors this occupant should be attracted too
	 */
	public final static OccProp<Predicate<AttractorSim>> PROP_ATTRACTOR_RESTRICTIONS = new OccProp<>(
		"OccProfile.ATTRACTOR_RESTRICTIONS", Predicates.alwaysTrue(), Predicate.class, Unit.ONE,
		applyDirectToOcc((occ, value) -> occ.allowedAttractors = value), (kb, occ) -> occ.allowedAttractors);

	/**
	 * The set of tags this agent has.
	 */
	public static final OccProp<IUrn<Set<Tag>>> PROP_TAGS = new OccProp<>(
		"OccProfile.TAGS", 1063700865834L,
		new Urn<>(Collections.<Set<Tag>>singleton(Collections.emptySet())), IUrn.class, null,
		applyDistToOcc2((kb, occ, tags) -> kb.replaceClearableTags(occ, tags)),
		(kb, o) -> kb.getTags(o));

	@SuppressWarnings("unchecked")
	private static final IUrn<Set<String>> DEFAULT_ANIM_TAGS = new Urn<>(
		Collections.singleton(CommonAnimTags.DEFAULT_UPRIGHT.tags));

	public final static OccProp<IUrn<Set<String>>> PROP_ANIMS_MOVING = new OccProp<>(
		"OccProfile.MOVE_ANIMS", 1252506382136L, DEFAULT_ANIM_TAGS, IUrn.class, null,
		applyDistToOcc2((kb, occ, tags) -> occ.animTagsMoving = tags), (kb, o) -> o.animTagsMoving);

	public final static OccProp<IUrn<Set<String>>> PROP_ANIMS_IDLE = new OccProp<>(
		"OccProfile.IDLE_ANIMS", 113466752117554L, DEFAULT_ANIM_TAGS, IUrn.class, null,
		applyDistToOcc2((kb, occ, tags) -> occ.animTagsIdling = tags), (kb, o) -> o.animTagsIdling);

	/////// List of all properties ////////
	public final static List<IPropertySet.Prop<?>> PROFILE_PROPS = IPropertySet
		.getAllDeclaredPublicStaticProps(OccProfileSim.class);
	/**
	 * Props are indexed by key. A later prop with a duplicate key replaces the earlier entry, but
	 * the earlier position is kept.
	 */
	public final static Map<Object, IPropertySet.Prop<?>> PROFILE_PROPS_MAP = getAllPropTypesMap(PROFILE_PROPS);
	public final static List<IOccProp<?>> ALL_OCC_PROPS;

	static {
		// filter for props which can be applied to Occupants
		Collection<IOccProp<?>> props = theUtil.map(theUtil.filter(PROFILE_PROPS, IOccProp.class), p -> (IOccProp<?>) p);
		// Only props that can be applied to occupants are kept. They are then ordered so shape
		// comes before spacing.
		ALL_OCC_PROPS = new ArrayList<>(props);
		sortOccProps(ALL_OCC_PROPS);
	}

	/**
	 * Sort occupant props so they are standardized with regard to one another. The following rules are being followed
	 * here:
	 * <ul>
	 * <li>Shape needs to be before Spacing.
	 * </ul>
	 *
	 * @param props
	 *            The props to sort.
	 */
	public static void sortOccProps(List<? extends IOccProp<?>> props) {
		// Only the shape-versus-spacing pair is ordered; every other pair compares equal.
		// Collections.sort is stable, so all other props keep their list order. Shape must come
		// first because the spacing setter reads occ.bodyShape to get the occupant radius.
		Collections.sort(props, (o1, o2) -> {
			if (o1 == PROP_SHAPE && o2 == PROP_SPACING)
				return -1;
			if (o1 == PROP_SPACING && o2 == PROP_SHAPE)
				return 1;
			return 0;
		});
	}

	/**
	 * The name of this profile
	 */
	public String getName() {
		return getProperty(PROP_NAME);
	}

	/**
	 * The name of this profile
	 */
	public void setName(String name) {
		setProperty(PROP_NAME, name);
	}

	private Map<Object, Object> d_data = new ListMap<>();

	private final static Random s_curveSeedGen = new Random();

	/**
	 * Shared instances of equal slope speeds.
	 */
	private final static WeakHashMap<SlopeSpeed, SlopeSpeed> s_slopeSpeedMap = new WeakHashMap<>();

	public static long newSeed() {
		return theUtil.randomSeed(s_curveSeedGen);
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this || obj instanceof OccProfileSim && ((OccProfileSim) obj).d_data.equals(d_data);
	}

	private static LinkedHashMap<Object, IPropertySet.Prop<?>> getAllPropTypesMap(
		Collection<IPropertySet.Prop<?>> allProps) {
		LinkedHashMap<Object, IPropertySet.Prop<?>> types = new LinkedHashMap<>();
		for (IPropertySet.Prop<?> prop : allProps) {
			types.put(prop.key, prop);
		}
		return types;
	}

	/**
	 * @param prop
	 *            The type of occupant property to get
	 * @return The value of the property, or {@code null} if the given prop is not a {@link IPropertySet.Prop}.
	 */
	public <T> T getProp(IOccProp<T> prop) {
		// Non-Prop arguments return null when assertions are off. This null cannot be told apart
		// from a stored null.
		assert prop instanceof IPropertySet.Prop;
		if (prop instanceof IPropertySet.Prop)
			return getProperty((IPropertySet.Prop<T>) prop);
		else
			return null;
	}

	public <T> boolean isDefined(IOccProp<T> prop) {
		assert prop instanceof IPropertySet.Prop;
		if (!(prop instanceof IPropertySet.Prop))
			return false;
		else
			return isDefined((IPropertySet.Prop<T>) prop);
	}

	public <T> boolean isDefined(IPropertySet.Prop<T> prop) {
		return d_data.containsKey(prop.key);
	}

	public <T> boolean isDefined(OccProp<T> prop) {
		return isDefined((IPropertySet.Prop<T>) prop);
	}

	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertySet.Prop<T> prop) {
		if (prop instanceof SlopeSpeedProp) {
			SlopeSpeedProp sprop = (SlopeSpeedProp) prop;
			// A slope speed is never stored. It is rebuilt from the four component props on every
			// read, which is why its own key and default are left empty.
			SlopeSpeed sspeed = new SlopeSpeed(getProperty(sprop.fracUpProp),
				getProperty(sprop.fundUpProp).apply(this),
				getProperty(sprop.fracDownProp),
				getProperty(sprop.fundDownProp).apply(this));
			SlopeSpeed speed;
			// The map is static and shared by all profiles, so access is synchronized. putIfAbsent
			// returns an existing equal instance, and that instance is reused, so equal slope
			// speeds share one object. The map is weak, so entries go away once no occupant holds
			// them.
			synchronized (s_slopeSpeedMap) {
				SlopeSpeed espeed = s_slopeSpeedMap.putIfAbsent(sspeed, sspeed);
				speed = (espeed != null) ? espeed : sspeed;
			}
			return (T) (Object) speed;
		}
		// return the value or the default
		if (d_data.containsKey(prop.key))
			return (T) d_data.get(prop.key);
		else
			return prop.defVal;
	}

	/**
	 * Applies this property to the given occupant according to the given random seed and current KB.
	 *
	 * @param occ
	 *            The occupant to set.
	 * @param rgen
	 *            The random generator to use for distribution values. This should be reset to the global environment
	 *            seed for reproducibility.
	 * @param envSeed
	 *            The global environment seed used for reproducibility.
	 * @param prop
	 *            The occupant property to change.
	 * @param kb
	 *            The current KB, whose properties should be referenced when applying the values (e.g. speed-in-smoke).
	 */
	public <T> void applyToOcc(Occupant occ, Random rgen, long envSeed, IOccProp<T> prop, KB kb) {
		// The cast requires an IPropertySet.Prop. Props of any other kind fail the assertion, or
		// throw when assertions are off.
		assert prop instanceof IPropertySet.Prop;
		prop.apply(occ, rgen, envSeed, getProperty((IPropertySet.Prop<T>) prop), kb);
	}

	/**
	 * @param occ
	 *            The occupant to set.
	 * @param rgen
	 *            The random generator to use for distribution values. This should be reset to the global environment
	 *            seed for reproducibility.
	 * @param envSeed
	 *            The global environment seed used for reproducibility.
	 * @param filter
	 *            The filter used to select which props to apply to the occupant.
	 * @param kb
	 *            The current KB. This should be used to reference KB-specific properties (speed-in-smoke profile index).
	 */
	public void applyToOcc(Occupant occ, Random rgen, long envSeed, Predicate<? super IOccProp<?>> filter, KB kb) {
		// Props are applied in ALL_OCC_PROPS order, so shape still precedes spacing when both pass
		// the filter.
		ALL_OCC_PROPS.stream().filter(filter).forEach(prop -> applyToOcc(occ, rgen, envSeed, prop, kb));
	}

	/**
	 * @param prop
	 *            The distributed value to get.
	 * @param rand
	 *            The random number generator.
	 * @param baseSeed
	 *            The base seed, combined with the property seed.
	 * @return The value drawn from the distribution.
	 */
	public <T> T getDistVal(Prop<? extends IDistributedVal<T>> prop, Random rand, long baseSeed) {
		return getDistVal(getProperty(prop), prop.seed, rand, baseSeed);
	}

	public static <T> T getDistVal(IDistributedVal<T> distVal, long propSeed, Random rand, long baseSeed) {
		// A null distribution gives null instead of a draw. Callers that call get() on the result
		// must handle this.
		if (distVal == null)
			return null;
		// The generator is reseeded from the base seed XOR the prop seed on every draw. Each
		// property's value therefore depends only on the environment seed and that prop, never on
		// how many draws came before it. A prop built without a seed uses 0, so its draw uses the
		// base seed itself.
		long newSeed = baseSeed ^ propSeed;
		rand.setSeed(newSeed);
		return distVal.getValue(rand);
	}

	public UnitDouble getSpacingVal(Random rand, long baseSeed) {
		Spacing spacing = getProperty(PROP_SPACING);
		assert spacing != null;
		// The XOR with the spacing prop seed matches the seed used when spacing is applied. This
		// returns the same value the occupant received.
		long newSeed = baseSeed ^ PROP_SPACING.seed;
		rand.setSeed(newSeed);
		return spacing.val.getValue(rand);
	}

	public UnitDouble getComfortDistance(Random rand, long baseSeed, UnitDouble occRadius) {
		Spacing spacing = getProperty(PROP_SPACING);
		UnitDouble spacingVal = getSpacingVal(rand, baseSeed);
		return spacing.type.comfortDist.get(occRadius, spacingVal);
	}

	/**
	 * Sets a property. Objects that are not properties are silently ignored.
	 */
	public <T> void setProperty(Object property, T value) {
		// Anything that is not a prop is dropped without error.
		if (property instanceof IPropertySet.Prop)
			setProperty((IPropertySet.Prop<T>) property, value);
	}

	/**
	 * Sets a property.
	 */
	public <T> void setProperty(IPropertySet.Prop<T> prop, T value) {
		// Values are stored by the prop key, so two props sharing a key overwrite each other.
		d_data.put(prop.key, value);
	}

	@Override
	public String toString() {
		return "OccProfile[name=" + getName() + "]";
	}

	/**
	 * @return The number of properties set on this object
	 */
	public int getNumLocal() {
		return d_data.size();
	}

	private static final ConstantCurve cc(double val) {
		return cc(val, Unit.ONE);
	}

	private static final ConstantCurve cc(double val, Unit unit) {
		return new ConstantCurve(new UnitDouble(val, unit));
	}

	private static String bea(String name) {
		// The name is used twice: as the folder name and as the file name.
		return String.format("md5/%1$s/%1$s.bea", name);
	}

	public static Collection<String> getDefaultAvatars() {
		return Arrays.asList(
			bea("BMan0001"), bea("BMan0002"), bea("BMan0003"), bea("BMan0012"),
			bea("BWom0001"), bea("BWom0002"), bea("BWom0011"),
			bea("CMan0001"), bea("CMan0002"), bea("CMan0003"), bea("CMan0012"),
			bea("CWom0001"), bea("CWom0018"), bea("CWom0019")
		);
	}

	public static Collection<String> getDefault3dModels() {
		return Arrays.asList(
			"BMan0001", "BMan0002", "BMan0003", "BMan0012", "BWom0001",
			"BWom0002", "BWom0011", "CMan0001", "CMan0002", "CMan0003",
			"CMan0012", "CWom0001", "CWom0018", "CWom0019"
		);
	}

	public interface GetFromOcc<T> {

		T get(KB kb, Occupant occ);

	}

	public interface ApplyDoubleToOcc {
		void accept(Occupant occ, double value);
	}

	public interface ApplyToOcc<T> {
		void apply(Random rgen, Prop<T> prop, T value, Occupant occ, long seed, KB kb);
	}

	/**
	 * Applies a distributed double value to the given occupant. The simulation unit is given as well as a method for
	 * setting the value.
	 *
	 * @param unit
	 *            The unit at which to evaluate the distribution.
	 * @param doubleToOcc
	 *            The method for setting the occupant.
	 * @return The property implementation for an occupant.
	 */
	private static <T extends IDistributedVal<UnitDouble>> ApplyToOcc<T> applyDistUdoubleToOcc(Unit unit, ApplyDoubleToOcc doubleToOcc) {
		return (rgen, prop, value, occ, seed, kb) -> {
			UnitDouble udVal = getDistVal(value, prop.seed, rgen, seed);
			// A null draw is passed on as NaN, so every setter built here must accept NaN.
			double dval = (udVal != null) ? udVal.get(unit) : Double.NaN;
			doubleToOcc.accept(occ, dval);
		};
	}

	private static <T extends IDistributedVal<UnitDouble>> ApplyToOcc<T> applyNullableCurveToOcc(Unit unit, ApplyDoubleToOcc doubleToOcc) {
		return (rgen, prop, value, occ, seed, kb) -> doubleToOcc.accept(occ, (value != null) ?
			getDistVal(value, prop.seed, rgen, seed).get(unit) : Double.NaN);
	}

	private static <T> ApplyToOcc<T> applyDirectToOcc(BiConsumer<Occupant, T> setter) {
		return (rgen, prop, value, occ, seed, kb) -> setter.accept(occ, value);
	}

	private static <T, T2 extends IDistributedVal<T>> ApplyToOcc<T2> applyDistToOcc(BiConsumer<Occupant, T> setter) {
		return (rgen, prop, value, occ, seed, kb) -> setter.accept(occ, getDistVal(value, prop.seed, rgen, seed));
	}

	private static <T, T2 extends IDistributedVal<T>> ApplyToOcc<T2> applyDistToOcc2(TriConsumer<KB, Occupant, T> setter) {
		return (rgen, prop, value, occ, seed, kb) -> setter.accept(kb, occ, getDistVal(value, prop.seed, rgen, seed));
	}

	/**
	 * Creates a new 1D function property)for use in a goal or profile.
	 *
	 * @param key
	 *            A unique object representing the key used for the property (e.g. a string reference to the key).<br>
	 *            If a string is used as the key it should be **without** spaces, for example {@code GoalX.MY_KEY}.
	 * @param desc
	 *            The simple description of the function, which will show up to the right of the graph in the GUI viewer.
	 * @param longDesc
	 *            (HTML format) The long description for this variable, which will show up in a hover tool-tip.
	 * @param defVal
	 *            The default function value to use for this property.
	 * @param applyToOcc
	 *            Sets the function on an occupant.
	 * @param getFromOcc
	 *            Gets the function from an occupant.
	 * @return A new 1D function property.
	 */
	private static Function1dProp newFundamentalProp(String key, String desc, String longDesc, IFunction1d defVal,
		BiConsumer<Occupant, IFunction1d> applyToOcc, Function<Occupant, IFunction1d> getFromOcc) {
		@SuppressWarnings("unchecked")
		Pair<String, IFunction1d>[] predef = new Pair[]{
			new Pair<>("SFPE", getSFPEFundamentalCurve(0.15))
		};
		// Fundamental functions are bounded at zero on the first two of the four bounds. The SFPE
		// curve, with a floor of 0.15, is offered as the predefined choice.
		return new Function1dProp(key, defVal, applyToOcc, getFromOcc, desc, longDesc,
			new UnitDouble[]{
				new UnitDouble(0, Unit.ONE),
				new UnitDouble(0, Unit.ONE),
				null, null
			}, predef);
	}

	/**
	 * Creates a new 1D function property)for use in a goal or profile.
	 *
	 * @param key
	 *            A unique object representing the key used for the property (e.g. a string reference to the key).<br>
	 *            If a string is used as the key it should be **without** spaces, for example {@code GoalX.MY_KEY}.
	 * @param desc
	 *            The simple description of the function, which will show up to the right of the graph in the GUI viewer.
	 * @param longDesc
	 *            (HTML format) The long description for this variable, which will show up in a hover tool-tip.
	 * @param defFunction
	 *            The default function to use for a property of this type.
	 * @param applyToOcc
	 *            Sets the function on an occupant.
	 * @param getFromOcc
	 *            Gets the function from an occupant.
	 * @return A new 1D function property.
	 */
	private static Function1dProp newSlopeProp(String key, String desc, String longDesc, IFunction1d defFunction,
		BiConsumer<Occupant, IFunction1d> applyToOcc, Function<Occupant, IFunction1d> getFromOcc) {
		@SuppressWarnings("unchecked")
		Pair<String, IFunction1d>[] predefs = new Pair[]{
			new Pair<>("SFPE", defFunction)
		};
		// Slope functions are bounded at zero on the first and third bounds. The default function
		// itself is offered as the predefined choice.
		return new Function1dProp(key, defFunction, applyToOcc, getFromOcc, desc, longDesc,
			new UnitDouble[]{
				new UnitDouble(0, Unit.ONE),
				null,
				new UnitDouble(0, Unit.ONE),
				null
			},
			predefs);
	}

	/**
	 * @return The comfort distance in meters which corresponds to the density passed in.
	 */
	private static double getComfortDistanceFromDensity(double d, double r) {
		// The comfort gap between two occupants of radius r at density d is 2 / (√d · 12^¼) − 2r,
		// floored at 0. At 1 p/m² with r = 0.2279 m: 2 / 1.861 = 1.075, and 1.075 − 0.456 = 0.619
		// m. Dense crowds or wide bodies give 0, not a negative gap.
		return Math.max(2 / (Math.sqrt(d) * Math.pow(12, 0.25)) - 2 * r, 0);
	}

	@SuppressWarnings("unchecked")
	public static <T> Optional<Prop<T>> toProfProp(IPropertySet.Prop<T> prop) {
		if (prop instanceof Prop) {
			return Optional.of((Prop<T>) prop);
		}
		return Optional.empty();
	}

	/**
	 * The default way an agents will transition speeds as a function of occupant density.
	 *
	 * @param ymin
	 *            The resulting fraction of the Vmax when density (in p/m^2) is very high. It is currently visually
	 *            inconvenient for this value to be set to zero, so convention is that if it becomes zero then you should
	 *            visually show that the agent has stopped moving prior to it actually hitting zero.
	 */
	public static IFunction1d getSFPEFundamentalCurve(double ymin) {
		double amplitude = 0.266;
		// fixed slope of the line through (0.55, 1)
		double slope = -0.31158486587794304;
		// The line is anchored at (0.55, 1). The intercept is 1 + 0.31158 × 0.55 ≈ 1.1714.
		double intercept = 1 - slope * 0.55;
		// Calculate XMIN according to the user specified ymin
		double xmin = (ymin - intercept) / slope;
		double[] xs = new double[]{0.55, xmin};
		double[] ys = new double[]{1, ymin};
		return new PiecewiseFunction1d(xs, ys, false);
	}

	/**
	 * Calculates the range of occupant widths, where index 0 is min and index 1 is max. The occupant shape must be
	 * non-zero.
	 *
	 * @param forGeometry
	 *            Whether or not to use the geometrical values of the occupant. See {@link PropOption#GEOMETRY}.
	 */
	public double[] getOccWidthRange(boolean forGeometry) {
		IShapeGen shape = getProperty(PROP_SHAPE);
		return shape.getWidthRange(forGeometry);
	}

	public void getAllOccWidths(boolean forGeometry, DoubleConsumer allWidths) {
		IShapeGen shape = getProperty(PROP_SHAPE);
		shape.getAllWidths(forGeometry, allWidths);
	}

	public static class Prop<T> extends IPropertySet.Prop<T> implements Serializable {
		static final long serialVersionUID = 1;
		/**
		 * A random seed unique to this parameter which will modify the global seed
		 */
		public final long seed;
		/**
		 * An array of options which declare the properties of this prop (e.g.
		 * {@link PropOption} = {@link PropOption#SKIP_PARAM} }
		 */
		public final EnumSet<PropOption> options;
		/**
		 * The type of the value
		 */
		@SuppressWarnings("hiding")
		private Class<T> clazz;

		public Prop(String key, T defVal, Class<T> clazz, PropOption... options) {
			this(key, 0, defVal, clazz, options);
		}

		public Prop(String key, long seed, T defVal, Class<T> clazz, PropOption... options) {
			super(key, defVal);
			this.seed = seed;
			this.clazz = clazz;
			this.options = theUtil.toSet(PropOption.class, options);
		}

		public EnumSet<PropOption> getOptions() {
			return options;
		}

		/**
		 * Returns true if the default value is an instance of IDistributed.
		 */
		public boolean isDistributed() {
			return defVal instanceof IDistributedVal;
		}

		@SuppressWarnings("unchecked")
		public <T2> IDistributedVal<T2> newDistConstant(T2 val) {
			// The constant takes the same form as the default. Urn defaults give a one-element
			// urn, curve defaults need a UnitDouble, and any other default gives null.
			if (defVal instanceof IUrn)
				return new Urn<>(Collections.singleton(val));
			else if (defVal instanceof ICurve) {
				assert defVal instanceof ICurve && val instanceof UnitDouble;
				return (IDistributedVal<T2>) (Object) new ConstantCurve((UnitDouble) val);
			}
			return null;
		}

		@Override
		public String toString() {
			return "[OccProfile.Prop:" + key + "]";
		}

		public Class<T> getType() {
			return clazz;
		}

		/**
		 * @return Whether the given {@link Class} is a supertype of this type
		 */
		public boolean isAssignableTo(Class<?> clazz) {
			// A prop with no class is never assignable.
			return this.clazz != null && clazz.isAssignableFrom(this.clazz);
		}

		/**
		 * @return true if the given object's class is assignable to this type.
		 */
		public boolean isInstance(Object value) {
			// Null counts as an instance of every type.
			return value == null || clazz.isInstance(value);
		}

		public T cast(Object v) {
			return clazz.cast(v);
		}
	}

	public static class OccProp<T> extends Prop<T> implements IOccProp<T> {
		static final long serialVersionUID = 1;
		/**
		 * A method which applies an occupant prop to an occupant.
		 */
		public final ApplyToOcc<T> applyToOcc;
		/**
		 * A method which gets an occupant prop of an occupant.
		 */
		public final GetFromOcc<?> getFromOcc;
		/**
		 * Display unit for the prop. Null means units not applicable.
		 */
		public final Unit displayUnit;

		public OccProp(String key, T defVal, Class<? super T> clazz, Unit displayUnit, ApplyToOcc<T> applyToOcc,
			GetFromOcc<?> getFromOcc, PropOption... options) {
			this(key, 0L, defVal, clazz, displayUnit, applyToOcc, getFromOcc, options);
		}

		@SuppressWarnings("unchecked")
		public OccProp(String key, long seed, T defVal, Class<? super T> clazz, Unit displayUnit, ApplyToOcc<T> applyToOcc,
			GetFromOcc<?> getFromOcc, PropOption... options) {
			super(key, seed, defVal, (Class<T>) clazz, options);
			this.displayUnit = displayUnit;
			this.applyToOcc = applyToOcc;
			this.getFromOcc = getFromOcc;
		}

		@Override
		public String getName() {
			return key.toString();
		}

		@Override
		public boolean canApply() {
			return applyToOcc != null;
		}

		@Override
		public void apply(Occupant occ, Random rgen, long baseSeed, T value, KB kb) {
			// Props without an apply method do nothing here, and no error is raised.
			if (applyToOcc != null)
				applyToOcc.apply(rgen, this, value, occ, baseSeed, kb);
		}

		@Override
		public Object getValue(KB kb, Occupant occ) {
			// Props without a getter always read as null.
			return (getFromOcc != null) ? getFromOcc.get(kb, occ) : null;
		}

		@Override
		public Unit getDisplayUnit() {
			return displayUnit;
		}

	}

	public static class UnitDoubleOccProp extends OccProp<UnitDouble> {
		public static final long serialVersionUID = 1;
		public final Unit defaultUnit;

		public UnitDoubleOccProp(String key, long seed, UnitDouble defVal, Class<UnitDouble> clazz,
			ApplyToOcc<UnitDouble> applyToOcc, GetFromOcc<UnitDouble> getFromOcc,
			Unit defaultUnit, PropOption... options) {
			super(key, seed, defVal, clazz, defaultUnit, applyToOcc, getFromOcc, options);
			this.defaultUnit = defaultUnit;
		}
	}

	public static class NullableProp<T> extends OccProp<T> {
		public static final long serialVersionUID = 1;

		public static final String NULL_KEY = "null";
		/**
		 * Value which represents null
		 */
		public final T nullValue;

		public NullableProp(String key, long seed, T defVal, Class<T> clazz, Unit displayUnit,
			ApplyToOcc<T> applyToOcc, GetFromOcc<?> getFromOcc, T nullValue, PropOption... options) {
			super(key, seed, defVal, clazz, displayUnit, applyToOcc, getFromOcc, options);
			this.nullValue = nullValue;
		}
	}

	public static interface IOccProp<T> {
		/**
		 * Can set Occupant properties using {@link #apply} method.
		 *
		 * @return {@link String} representation of the property key.
		 */
		String getName();

		/**
		 * Whether or not this property has an application method.
		 */
		boolean canApply();

		/**
		 * Sets occupant properties if supported. Otherwise does nothing.
		 *
		 * @param occ
		 *            Sets the property for this occupant.
		 * @param rgen
		 *            The random number generator to use when setting distributed values for the occupant.
		 * @param baseSeed
		 *            If the property has a distributed value, the base seed that will be used along with the property
		 *            seed.
		 * @param value
		 *            The value of the property being set
		 * @param kb
		 *            The current KB. This should be used to reference KB-specific properties (speed-in-smoke profile
		 *            index).
		 */
		void apply(Occupant occ, Random rgen, long baseSeed, T value, KB kb);

		/**
		 * Gets the property given an occupant. Properties without an extraction method always return {@code null}.
		 *
		 * @return The property being retrieved from the given occupant.
		 */
		Object getValue(KB kb, Occupant occ);

		/**
		 * The display unit for this prop, if applicable. Otherwise returns null. Note that an occupant does not need to
		 * have a non-null unit for this value.
		 */
		Unit getDisplayUnit();

		/**
		 * All options set for this prop.
		 */
		EnumSet<PropOption> getOptions();

		/**
		 * Whether or not the given prop option is set
		 */
		default boolean testOption(PropOption option) {
			return getOptions().contains(option);
		}

		/**
		 * Whether the given type is assignable to this type.
		 *
		 * @see Class#isAssignableFrom(Class)
		 */
		default boolean isAssignableTo(Class<?> type) {
			return this.getType().isAssignableFrom(type);
		}

		/**
		 * Whether a value is an instance of this type (null is an instance of every type)
		 */
		default boolean isInstance(Object value) {
			return value == null || this.getType().isInstance(value);
		}

		/**
		 * Casts a value into this type
		 */
		default T cast(Object v) {
			return getType().cast(v);
		}

		/**
		 * The class of type to set/get
		 */
		Class<T> getType();
	}

	public static enum PropOption {
		/**
		 * If present, the property will not show up on the property panel
		 */
		SKIP_PARAM,

		/**
		 * If present, the property is used for geometry validation during generation.
		 */
		GEOMETRY,

		/**
		 * If present, this prop will affect the validity of paths if modified.
		 */
		AFFECTS_PATH
	}

	public static interface IShapeGen {

		/**
		 * Generates an instance of the used shape.
		 *
		 * @param occ
		 *            The owner of the generated shape.
		 * @param rgen
		 *            A random generator used to select from a distribution of possible values for the shape.
		 * @param baseSeed
		 *            The base seed used for property values.
		 * @param kb
		 *            The kb used to access KB-specific properties.
		 * @return The generated shape.
		 */
		IAgentBodyShape generateShape(Occupant occ, Random rgen, long baseSeed, KB kb);

		/**
		 * Accepts all contained shapes (for zero-centered, z-up, x-facing agents) to the result.
		 */
		public void getAllShapes(Consumer<? super IAgentBodyShape> result);

		/**
		 * Accepts all contained widths to the result.
		 *
		 * @param forGeometry
		 *            Whether to accept widths from {@link PropOption#GEOMETRY} values or regular values.
		 */
		public void getAllWidths(boolean forGeometry, DoubleConsumer result);

		/**
		 * Widths range for this gen. Result[0] is min, result[1] is max.
		 */
		public double[] getWidthRange(boolean forGeometry);

		/**
		 * @return The projected area of this shape.
		 * @param isMin
		 *            Get min or max
		 * @param forGeometry
		 *            See {@link PropOption#GEOMETRY}.
		 */
		public double getProjectedArea(boolean isMin, boolean forGeometry);
	}

	public static class CylShapeGen implements IShapeGen, Serializable {
		static final long serialVersionUID = 1;

		/**
		 * the shoulder-shoulder diameter (distance between shoulders)
		 */
		public final ICurve shoulderWidth;
		/**
		 * The diameter for geometry validation. If {@code null}, uses {@link #shoulderWidth}.
		 */
		public final UnitDouble geomWidth;
		/**
		 * the head-toe distance
		 */
		public final ICurve height;

		public CylShapeGen(ICurve width, UnitDouble geomWidth, ICurve height) {
			this.shoulderWidth = width;
			this.height = height;
			this.geomWidth = geomWidth;
		}

		@Override
		public int hashCode() {
			// The hash covers the same three fields that equals compares.
			return 0xa23be ^ Objects.hash(shoulderWidth, geomWidth, height);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if (!(obj instanceof CylShapeGen))
				return false;
			CylShapeGen cyl = (CylShapeGen) obj;
			// Shoulder width and height are compared without null checks, so both must be
			// non-null. The geometry width may be null.
			return shoulderWidth.equals(cyl.shoulderWidth) && Objects.equals(geomWidth, cyl.geomWidth)
				&& height.equals(cyl.height);
		}

		@Override
		public IAgentBodyShape generateShape(Occupant occ, Random rgen, long baseSeed, KB kb) {
			// The radius is half the sampled shoulder width, so the 0.4558 m default gives 0.2279
			// m. The geometry radius differs from it only when a geometry width is set and
			// reactive steering is on. Width and height use fixed seeds here, not a prop seed, so
			// changing these constants changes every generated body.
			double radius = getDistVal(shoulderWidth, 70367, rgen, baseSeed).get(SI.METER) * 0.5;
			double geomRadius = radius;
			if (geomWidth != null && kb.getParams().reactive_steering)
				geomRadius = geomWidth.get(SI.METER) * 0.5;
			double height = getDistVal(this.height, 4823856332702527L, rgen, baseSeed).get(SI.METER);
			return new CylinderShape(occ.loc, radius, geomRadius, height, occ.orient, occ.id);
		}

		/**
		 * Widths range for this gen. Result[0] is min, result[1] is max.
		 *
		 * @param forGeometry
		 *            Whether to get the values used for geometric validation, otherwise uses the shoulder-shoulder
		 *            width. See {@link PropOption#GEOMETRY}.
		 */
		@Override
		public double[] getWidthRange(boolean forGeometry) {
			// A geometry width overrides the shoulder range only when geometry values are asked
			// for. It then gives a zero-width range.
			if (forGeometry && geomWidth != null) {
				double width = geomWidth.get(SI.METER);
				return new double[]{width, width};
			}
			return new double[]{shoulderWidth.getMin().getValue(SI.METER), shoulderWidth.getMax().getValue(SI.METER)};
		}

		@Override
		public double getProjectedArea(boolean isMin, boolean forGeometry) {
			double r;
			if (forGeometry && geomWidth != null)
				r = geomWidth.get(SI.METER) * 0.5;
			else {
				// Projected area uses a circle of half the chosen width. The 0.4558 m default
				// gives π × 0.2279² ≈ 0.163 m².
				r = (isMin) ? shoulderWidth.getMin().get(SI.METER) * 0.5 : shoulderWidth.getMax().get(SI.METER) * 0.5;
			}
			return Math.PI * r * r;
		}

		@Override
		public void getAllShapes(Consumer<? super IAgentBodyShape> shapes) {
			double radius = shoulderWidth.getMax().get(SI.METER) * 0.5;
			// The reference shape uses the largest width and height, sits at the origin facing +X,
			// and takes id −1.
			shapes.accept(new CylinderShape(new Point3d(), radius,
				(geomWidth != null) ? geomWidth.get(SI.METER) * 0.5 : radius, height.getMax().get(SI.METER),
				new Vector3d(1, 0, 0), -1));
		}

		@Override
		public void getAllWidths(boolean forGeometry, DoubleConsumer result) {
			if (forGeometry && geomWidth != null) {
				result.accept(geomWidth.get(SI.METER));
				return;
			}
			double max = shoulderWidth.getMax().get(SI.METER);
			double min = shoulderWidth.getMin().get(SI.METER);
			double avg = shoulderWidth.getAvg().get(SI.METER);
			result.accept(max);
			// The max width is always reported. Min and average are reported only when they differ
			// from max, so a constant curve yields one width. Min and average can still be
			// reported twice when they are equal to each other.
			if (min != max)
				result.accept(min);
			if (avg != max)
				result.accept(avg);
		}
	}

	public static class PolyShapeGen implements IShapeGen, Serializable {
		static final long serialVersionUID = 1;

		public final VehicleBody shape;

		public PolyShapeGen(VehicleBody shape) {
			this.shape = shape;
		}

		@Override
		public int hashCode() {
			return 0x0077a9f8 ^ shape.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			return obj == this || (obj instanceof PolyShapeGen && ((PolyShapeGen) obj).shape.equals(shape));
		}

		@Override
		public IAgentBodyShape generateShape(Occupant occ, Random rgen, long baseSeed, KB kb) {
			return new PolygonShape(occ.loc, occ.orient, occ.id, shape);
		}

		@Override
		public double[] getWidthRange(boolean forGeometry) {
			// Polygon bodies report a single width: twice the unattached radius.
			double width = shape.radiusUnattached * 2;
			return new double[]{width, width};
		}

		@Override
		public double getProjectedArea(boolean isMin, boolean forGeometry) {
			return shape.area;
		}

		@Override
		public void getAllShapes(Consumer<? super IAgentBodyShape> shapes) {
			shapes.accept(new PolygonShape(new Point3d(), new Vector3d(1, 0, 0), -1, shape));
		}

		@Override
		public void getAllWidths(boolean forGeometry, DoubleConsumer result) {
			result.accept(shape.radiusUnattached * 2);
		}
	}

	private static interface ComfortDistFunc {
		UnitDouble get(UnitDouble agRadius, UnitDouble param2);
	}

	public static enum SpacingType {
		/**
		 * Explicit comfort distance
		 */
		COMFORT_DIST("Comfort Distance", (occRadius, cdist) -> cdist),

		/**
		 * Density in persons/meter<sup>2</sup>
		 */
		DENSITY("From Queue Density", (occRadius, density) -> {
			return new UnitDouble(getComfortDistanceFromDensity(
				density.getValue(Unit.ONE.divide(SI.METER.pow(2))),
				occRadius.getValue(SI.METER)
			), SI.METER);
		}),

		AREA("From Queue Area", (occRadius, area) -> {
			// An area per person is turned into a density as 1 / area, so 2 m² becomes 0.5 p/m². A
			// zero area gives infinite density, and the result is then floored to 0.
			return new UnitDouble(getComfortDistanceFromDensity(1 / area.getValue(SI.METER.pow(2)),
				occRadius.getValue(SI.METER)), SI.METER);
		});

		public final String desc;
		public final ComfortDistFunc comfortDist;

		private SpacingType(String desc, ComfortDistFunc gcd) {
			this.desc = desc;
			this.comfortDist = gcd;
		}
	}

	public static class Spacing implements Serializable {
		static final long serialVersionUID = 1;
		public final SpacingType type;
		public final ICurve val;

		public Spacing(SpacingType type, ICurve val) {
			this.type = type;
			this.val = val;
		}

		@Override
		public boolean equals(Object o) {
			return o == this || (o instanceof Spacing && ((Spacing) o).type == this.type
				&& ((Spacing) o).val.equals(this.val));
		}

		@Override
		public int hashCode() {
			return 0xa234ff3e ^ Objects.hash(type, val);
		}

		@Override
		public String toString() {
			String desc = type.desc;
			return String.format("%s=%s", desc, val.toString());
		}
	}

	public static interface IProfileFunction {
		IFunction1d apply(OccProfileSim profile);

		IFunction1d apply(Occupant occ);

		void getAllReferenced(Consumer<IFunction1d> functions);
	}

	public static class FromLevelFundamental implements IProfileFunction, Serializable {
		static final long serialVersionUID = 1;

		public static final FromLevelFundamental INSTANCE = new FromLevelFundamental();

		private FromLevelFundamental() {}

		@Override
		public IFunction1d apply(OccProfileSim profile) {
			return profile.getProperty(PROP_FUNDAMENTAL);
		}

		@Override
		public IFunction1d apply(Occupant occ) {
			return occ.fundamental;
		}

		@Override
		public void getAllReferenced(Consumer<IFunction1d> functions) {
		}

		@Override
		public boolean equals(Object obj) {
			return obj == this;
		}

		/**
		 * Deserialization returns the shared instance. This keeps identity equality in equals
		 * valid for props restored from a stream.
		 */
		public Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}

	public static class ConstProfileFunction implements IProfileFunction, Serializable {
		static final long serialVersionUID = 1;

		public final IFunction1d function;

		public ConstProfileFunction(IFunction1d fund) {
			this.function = fund;
		}

		@Override
		public IFunction1d apply(OccProfileSim profile) {
			return function;
		}

		@Override
		public IFunction1d apply(Occupant occ) {
			return function;
		}

		@Override
		public void getAllReferenced(Consumer<IFunction1d> functions) {
			functions.accept(function);
		}

		@Override
		public boolean equals(Object obj) {
			return obj == this || (obj instanceof ConstProfileFunction
				&& ((ConstProfileFunction) obj).function.equals(function));
		}

		@Override
		public int hashCode() {
			return 0x1908f3e ^ function.hashCode();
		}
	}

	public static class ProfileFunctionProp extends OccProp<IProfileFunction> {
		private static final long serialVersionUID = 1;

		public final Function1dProp fprop;

		public ProfileFunctionProp(Function1dProp fprop) {
			super(fprop.key.toString(), FromLevelFundamental.INSTANCE,
				IProfileFunction.class, null,
				(rgen, p, value, occ, seed, kb) -> {
					// The profile function is resolved against the occupant. With the
					// FromLevelFundamental default this reads occ.fundamental, so the level
					// fundamental must already be applied to the occupant before this prop.
					IFunction1d f = value.apply(occ);
					fprop.apply(occ, rgen, seed, f, kb);
				},
				null, // there is no 'get'
				PropOption.SKIP_PARAM);
			this.fprop = fprop;
		}
	}

	/**
	 * A property holding a 1 dimensional function that is applied to occupants.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static class Function1dProp extends IPropertySet.Prop<IFunction1d> implements IOccProp<IFunction1d> {
		/**
		 * Short description of this variable, which will show up to the right of the graph
		 */
		public final String desc;
		/**
		 * (HTML format) The long description for this variable, which will show up in a hover tool-tip.
		 */
		public final String longDesc;
		/**
		 * Predefined function names and values.
		 */
		public Pair<String, IFunction1d>[] predef;
		/**
		 * Bounds of the function.
		 */
		public UnitDouble[] bounds;

		/**
		 * A method which applies an occupant prop to an occupant.
		 */
		public final BiConsumer<Occupant, IFunction1d> applyToOcc;
		/**
		 * A method which gets an occupant prop of an occupant.
		 */
		public final Function<Occupant, IFunction1d> getFromOcc;

		public Function1dProp(Object key, IFunction1d defVal, BiConsumer<Occupant, IFunction1d> applyToOcc,
			Function<Occupant, IFunction1d> getFromOcc, String desc, String longDesc, Pair<String, IFunction1d>... predef) {
			// Without explicit bounds, all four bounds are left null.
			this(key, defVal, applyToOcc, getFromOcc, desc, longDesc, new UnitDouble[]{null, null, null, null}, predef);
		}

		public Function1dProp(Object key, IFunction1d defVal, BiConsumer<Occupant, IFunction1d> applyToOcc,
			Function<Occupant, IFunction1d> getFromOcc, String desc,
			String longDesc, UnitDouble[] bounds, Pair<String, IFunction1d>... predef) {
			super(key, defVal);
			this.desc = desc;
			this.longDesc = longDesc;
			this.predef = predef;
			this.bounds = bounds;
			this.applyToOcc = applyToOcc;
			this.getFromOcc = getFromOcc;
		}

		@Override
		public EnumSet<PropOption> getOptions() {
			// Function props always skip the parameter panel. Options cannot be set for them.
			return EnumSet.of(PropOption.SKIP_PARAM);
		}

		@Override
		public Unit getDisplayUnit() {
			return null;
		}

		@Override
		public String getName() {
			return key.toString();
		}

		@Override
		public boolean canApply() {
			return applyToOcc != null;
		}

		@Override
		public Class<IFunction1d> getType() {
			return IFunction1d.class;
		}

		@Override
		public void apply(Occupant occ, Random rgen, long baseSeed, IFunction1d value, KB kb) {
			if (applyToOcc != null)
				applyToOcc.accept(occ, value);
		}

		@Override
		public Object getValue(KB kb, Occupant occ) {
			if (getFromOcc != null)
				return getFromOcc.apply(occ);
			return null;
		}
	}

	/**
	 * Allows for specifying slope speed as a combination of up/down speed fractions and up/down fundamental
	 * diagrams.
	 */
	public static class SlopeSpeedProp extends OccProp<SlopeSpeed> {
		public static final long serialVersionUID = 1;
		public final Function1dProp fracUpProp;
		public final ProfileFunctionProp fundUpProp;
		public final Function1dProp fracDownProp;
		public final ProfileFunctionProp fundDownProp;

		@SuppressWarnings("unchecked")
		public SlopeSpeedProp(Function1dProp upFracProp, ProfileFunctionProp upFundProp,
			Function1dProp downFracProp, ProfileFunctionProp downFundProp,
			BiConsumer<Occupant, SlopeSpeed> setter, Function<Occupant, SlopeSpeed> getter) {
			// do not set the def for this, it is set elsewhere.
			super("", null, SlopeSpeed.class, null,
				(rgen, p, value, occ, seed, kb) -> setter.accept(occ, value),
				(kb, occ) -> getter.apply(occ),
				PropOption.SKIP_PARAM);
			this.fracUpProp = upFracProp;
			this.fundUpProp = upFundProp;
			this.fracDownProp = downFracProp;
			this.fundDownProp = downFundProp;
		}
	}

	public static class CompRestrictions implements Serializable {
		static final long serialVersionUID = 1;

		/**
		 * An array of components restricted to or from the current occupant's pools. If {@link #reject} is true, it
		 * contains the nodes that the occupant should not visit. Otherwise it contains the nodes that the occupant can
		 * only visit.
		 */
		public Set<ANode> nodes;
		/**
		 * Whether or not the set is rejected or accepted.
		 */
		public boolean reject;
		/**
		 * Ignore door/cross restrictions if the NPC goal is explicitly related to elevators.
		 */
		public boolean elevatorsFromBehavior;

		public CompRestrictions(Set<ANode> nodes, boolean reject, boolean elevatorsFromBehavior) {
			this.nodes = nodes;
			this.reject = reject;
			this.elevatorsFromBehavior = elevatorsFromBehavior;
		}

		public CompRestrictions() {
			nodes = new HashSet<>();
			// An empty reject set restricts nothing.
			reject = true;
			elevatorsFromBehavior = false;
		}

		/**
		 * Filter for edges related to doors (most used restriction).
		 *
		 * @param currentGoal
		 *            The occupant's current goal, used for elevator context
		 * @return A filter for doors.
		 */
		public Predicate<WingedEdge> getRestrictedDoorsFilter(IGoal currentGoal) {
			// Nodes in a reject set are blocked. Nodes in an accept set are the only ones allowed.
			Predicate<ANode> nodeFilter = reject ? Filters.reject(nodes) : Filters.accept(nodes);
			if (elevatorsFromBehavior && currentGoal instanceof ElevatorGoal) {
				Predicate<Elevator> elevFilter = ((ElevatorGoal) currentGoal).getElevatorFilter();
				// For an elevator goal with the exemption set, elevator doors the goal accepts are
				// allowed even when the node set would block them.
				nodeFilter = Predicates.or(nodeFilter, NodeFilters.acceptElevatorDoors(elevFilter));
			}
			return EdgeFilters.filterDoors(nodeFilter);
		}

		/**
		 * Filter for comps.
		 *
		 * @param currentGoal
		 *            The occupant's current goal, used for elevator context
		 * @return A filter for components.
		 */
		public Predicate<Tri> getRestrictedCompsFilter(IGoal currentGoal) {
			Predicate<ANode> nodeFilter = reject ? Filters.reject(nodes) : Filters.accept(nodes);
			if (elevatorsFromBehavior && currentGoal instanceof ElevatorGoal) {
				Predicate<Elevator> elevFilter = ((ElevatorGoal) currentGoal).getElevatorFilter();
				nodeFilter = Predicates.or(nodeFilter, NodeFilters.acceptElevators(elevFilter));
			}
			return TriFilters.filterNodes(nodeFilter);
		}

		/**
		 * Filter for paths. Should be used with the room transition filters to check for allowed room transitions.<br>
		 * Currently, the only case handled is exiting an elevator. In this case, the agent must be on another goal.
		 *
		 * @param currentGoal
		 *            The occupant's current current goal
		 * @return A filter for path changes.
		 */
		public Predicate<PathChange> getRestrictedPathFilter(IGoal currentGoal) {
			// The result is ORed into the agent's path filter (OccAgent.generatePathFilter), so it
			// can only let more path changes pass. Outside an elevator goal with the exemption set
			// it lets the agent leave an elevator; otherwise rejectAll adds nothing that may pass.
			if (elevatorsFromBehavior && !(currentGoal instanceof ElevatorGoal)) {
				return PathFilters.escapeElevator();
			}
			return Filters.rejectAll();
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof CompRestrictions))
				return false;
			return (this.reject == ((CompRestrictions) other).reject)
				&& (this.elevatorsFromBehavior == ((CompRestrictions) other).elevatorsFromBehavior)
				&& this.nodes.equals(((CompRestrictions) other).nodes);
		}

		@Override
		public int hashCode() {
			// The hash adds 1 for reject mode and 10 for the elevator exemption, in line with
			// equals.
			return nodes.hashCode() + ((reject) ? 1 : 0) + (elevatorsFromBehavior ? 10 : 0);
		}

		public void add(CompRestrictions otherCompRestrictions) {
			if (otherCompRestrictions == null)
				return;
			// When both sets have the same mode, they are merged as a union. When the modes
			// differ, the result is always an accept set. If this is an accept set, it loses the
			// nodes the other rejects. If this is a reject set, the result is the other's accepted
			// nodes minus those this one rejects.
			if (this.reject == otherCompRestrictions.reject) {
				this.nodes.addAll(otherCompRestrictions.nodes);
			} else {
				if (!this.reject) {
					// This mutates the current node set in place, so any caller sharing that set
					// sees the change. The reject-to-accept branch replaces the set instead.
					this.nodes.removeAll(otherCompRestrictions.nodes);
				} else {
					Set<ANode> newNodes = new HashSet<>(otherCompRestrictions.nodes);
					newNodes.removeAll(this.nodes);
					this.nodes = newNodes;
				}
				this.reject = false;
			}
			// The elevator exemption is sticky. Once either side has it, the merged restriction
			// keeps it.
			this.elevatorsFromBehavior |= otherCompRestrictions.elevatorsFromBehavior;
		}

	}

	/**
	 * A dynamic restriction used for providing extra details about the agent's state which can effect which components
	 * should be restricted or accepted. For example, it will change behavior if the agent is using an elevator.
	 */
	public static class DynamicCompRestrictions implements Serializable {
		static final long serialVersionUID = 1;

		/**
		 * Set of temporary elevator restrictions, which apply only when using elevators.
		 */
		private Map<Elevator, Set<ANode>> tempElevatorRestrictions;

		/**
		 * @param newTempElevatorRestrictions
		 *            A map from elevators to allowed nodes. Newly added restrictions for an elevator that already has
		 *            restrictions are discarded in favor of the original.
		 */
		public void addTempElevatorRestrictions(Map<Elevator, Set<ANode>> newTempElevatorRestrictions) {
			if (newTempElevatorRestrictions == null)
				return;
			// The first call copies the map into an insertion-ordered map, so later putIfAbsent
			// calls never change the caller's map.
			if (this.tempElevatorRestrictions == null) {
				this.tempElevatorRestrictions = new LinkedHashMap<>(newTempElevatorRestrictions);
			} else {
				for (Elevator el : newTempElevatorRestrictions.keySet()) {
					// The first restriction recorded for an elevator wins. Later maps only add
					// elevators not already present.
					this.tempElevatorRestrictions.putIfAbsent(el, newTempElevatorRestrictions.get(el));
				}
			}
		}

		public void clearTempElevatorRestrictions() {
			this.tempElevatorRestrictions = null;
		}

		/**
		 * Applies temporary elevator restrictions (those which do not have a permanent effect but are effected when in
		 * the elevator).
		 *
		 * @return The allowed doors filter
		 */
		public Predicate<WingedEdge> getRestrictedDoorsFilter() {
			// With no temporary restrictions recorded, every door is allowed.
			Predicate<WingedEdge> filter = (tempElevatorRestrictions != null)
				? EdgeFilters.restrictElevatorUseToFloor(tempElevatorRestrictions) : Predicates.alwaysTrue();
			return filter;
		}

	}

	/**
	 * Indicates the max amount of time an agent will wait for an update path.
	 */
	public static class ElevatorWaitTime implements Serializable {
		public static final long serialVersionUID = 1;
		/**
		 * The total maximum wait time for an elevator
		 */
		public final double maxWaitTime;
		/**
		 * The time remaining to wait, in seconds
		 */
		private double remainingWaitTime;

		public ElevatorWaitTime(double maxWaitTime) {
			this.maxWaitTime = maxWaitTime;
			// The full wait time is available at creation and after each reset.
			this.remainingWaitTime = maxWaitTime;
		}

		/**
		 * Removes a portion of the remaining wait time.
		 */
		public void decreaseRemainingWaitTime(double dt) {
			remainingWaitTime -= dt;
		}

		public boolean canWait() {
			// Waiting is allowed only while strictly positive time remains. With the default
			// maximum of 0, waiting is never allowed, and the counter can go negative.
			return remainingWaitTime > 0;
		}

		public void reset() {
			remainingWaitTime = maxWaitTime;
		}

		@Override
		public String toString() {
			return "[rem: " + remainingWaitTime + " s, max: " + maxWaitTime + " s]";
		}
	}

}
