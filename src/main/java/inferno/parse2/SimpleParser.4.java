package inferno.parse2;

import static inferno.sim.OccProfileSim.*;

import common.data.EscalatorPreference;
import inferno.data2.AttractorSim;
import inferno.data2.CylinderShape;
import inferno.data2.IOccFilter;
import inferno.data2.OccPriority;
import inferno.data2.Occupant;
import inferno.data2.SlopeSpeed;
import inferno.data2.SpeedInSmokeSim;
import inferno.data2.Tag;
import inferno.data2.value.IFunction1d;
import inferno.geom.Inter;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAdder;
import inferno.sim.OccProfileSim;
import inferno.sim.OccProfileSim.CompRestrictions;
import inferno.sim.OccProfileSim.ElevatorWaitTime;
import inferno.sim.OccProfileSim.IProfileFunction;
import inferno.sim.OccProfileSim.IShapeGen;
import inferno.sim.OccProfileSim.OccProp;
import inferno.sim.OccProfileSim.Prop;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleBiFunction;

import javax.vecmath.Color3b;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

/**
 * Builds simulation occupants from one JSON object per line. Each occupant property is taken from
 * the line's own key when present, otherwise from the parent profile, and values drawn at random
 * are seeded from the occupant's rseed.
 */
public class SimpleParser {

	public static final Unit LENGTH_UNIT = SI.METER;
	public static final Unit VEL_UNIT = SI.METER.divide(SI.SECOND);
	public static final Unit TIME_UNIT = SI.SECOND;

	private final KB d_kb;

	/**
	 * Returns defVal only when the key is absent. A key that is present with a JSON null is still
	 * passed on to be converted.
	 */
	private static <T> T parseValue(JSONObject obj, String key, T defVal, Class<T> targetClass) {
		if (!obj.containsKey(key)) {
			return defVal;
		}
		return parseValue(obj.get(key), targetClass);
	}

	/**
	 * Each array element must be a JSON integer (a Long) used as an index into items. Any other
	 * element type throws ClassCastException, and an index out of range throws
	 * IndexOutOfBoundsException. Membership is by identity, so equal but distinct items are kept
	 * apart.
	 */
	private <T> Set<T> parseUnorderedSet(JSONArray array, List<T> items) {
		Set<T> restrictedComps = new IdentityHashSet<>();
		for (int i = 0; i < array.size(); i++) {
			restrictedComps.add(items.get((int) (long) (Long) array.get(i)));
		}
		return restrictedComps;
	}

	/**
	 * Unlike parseValue, a key that is missing and a key holding JSON null are treated the same
	 * here: both yield defVal.
	 */
	private static <T> T getCustomOccProp(JSONObject json, String key, Class<T> targetClass, T defVal) {
		Object jsonVal = json.get(key);
		if (jsonVal == null) {
			return defVal;
		}
		return parseValue(jsonVal, targetClass);
	}

	/**
	 * Returns null when the adder declines the occupant, and in that case no properties are read.
	 * Indices in the line ("profile", "behavior", shape numbers) point into the lists passed in,
	 * so those lists must be in the order used when the file was written.
	 */
	public Occupant parseOccFromJson(
			KB kb,
			String line,
			OccAdder adder,
			Random seedGen,
			Random priorityGen,
			List<OccProfileSim> profiles,
			List<BehaviorSim> behaviors,
			List<IFunction1d> functions,
			List<IShapeGen> occShapes,
			HashMap<Integer, String> aeTeamNameMap,
			List<AttractorSim> attractors,
			Map<Integer, CompRestrictions> compRestrictionsMap,
			Map<Integer, Predicate<AttractorSim>> attrFilterMap,
			TagGenerator tags)

			throws IOException {

		OccPropParser opp = new OccPropParser(kb, attractors);

		try {
			JSONObject json = getJsonLine(line, true);
			Random rnd = new Random();

			// "profile" is required. If it is missing, the Long unboxing throws
			// NullPointerException.
			OccProfileSim parentProfile = profiles.get((int) (long) (Long) json.get("profile"));

			// When there is no "rseed", a fresh seed is drawn, so that occupant's random
			// properties differ from run to run.
			Long rseed = (Long) json.get("rseed");
			if (rseed == null) {
				rseed = theUtil.randomSeed(rnd);
			}
			// A final copy, because the lambdas below can only capture effectively final locals,
			// and rseed is reassigned above.
			long frseed = rseed;

			// The orientation seed falls back to rseed, so an occupant without "orientSeed" gets
			// the same orientation draw as its other rseed-based draws.
			Long orientSeed = (Long) json.get("orientSeed");
			if (orientSeed == null) {
				orientSeed = rseed;
			}

			String name = (String) json.get("name");
			int ixOccProf = (int) (long) (Long) json.get("behavior");
			BehaviorSim behavior = behaviors.get(ixOccProf);

			// "loc" must hold three space-separated numbers, for example "1.5 2 0". Fewer tokens
			// throw NoSuchElementException.
			String ptString = (String) json.get("loc");
			StringTokenizer st = new StringTokenizer(ptString, " ");
			Point3d pt = new Point3d(
					Double.parseDouble(st.nextToken()),
					Double.parseDouble(st.nextToken()),
					Double.parseDouble(st.nextToken()));

			// These defaults are all overwritten further down by the line's value or the profile's
			// property.
			IFunction1d fundamental = KnownFuncs.SFPE_FUNDAMENTAL_DIAGRAM;
			IFunction1d stairFracUp = KnownFuncs.SFPE_STAIR_FUNCTION;
			IFunction1d stairFundUp = null;
			IFunction1d stairFracDown = KnownFuncs.SFPE_STAIR_FUNCTION;
			IFunction1d stairFundDown = null;
			IFunction1d rampFracUp = KnownFuncs.SFPE_RAMP_FUNCTION;
			IFunction1d rampFundUp = null;
			IFunction1d rampFracDown = KnownFuncs.SFPE_RAMP_FUNCTION;
			IFunction1d rampFundDown = null;

			// The occupant is created with the location before any property is read. The shape
			// built below uses occ.orient, which is set only later in this method.
			Occupant occ = adder.add(
					name,
					rseed,
					orientSeed,
					parentProfile,
					behavior,
					pt,
					d_kb);

			if (occ == null) {
				return null;
			} else {
				String modelid = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_OCCMODEL.key,
						parentProfile,
						PROP_OCCMODEL,
						String.class);
				// The literal "<null>" in the data means no avatar.
				occ.avatar = modelid.equals("<null>") ? null : modelid;
				occ.maxVel = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_MAXVEL.key,
						parentProfile,
						PROP_MAXVEL,
						Float.class,
						VEL_UNIT);
				// The property is an acceleration time, and its reciprocal is stored. A time of
				// zero gives an infinite factor.
				occ.accelFactor = 1.0f / opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_ACCEL_TIME.key,
						parentProfile,
						PROP_ACCEL_TIME,
						Float.class,
						TIME_UNIT);
				// An explicit diameter on the line takes priority over the profile shape and
				// builds a cylinder directly. The geometry diameter defaults to the same diameter,
				// and the height defaults to 1.8288 m (6 ft).
				Double occDiameter = getCustomOccProp(
						json,
						"OccProfile.DIAMETER",
						Double.class,
						null);
				if (occDiameter != null) {
					Double geomDiam
							= getCustomOccProp(
									json,
									"OccProfile.GEOM_DIAMETER",
									Double.class,
									occDiameter);
					Double height = getCustomOccProp(json,
							"OccProfile.HEIGHT",
							Double.class,
							1.8288);
					occ.bodyShape = new CylinderShape(
							pt,
							occDiameter * 0.5,
							geomDiam * 0.5,
							height,
							occ.orient,
							occ.id);
				} else {
					Object bodyShapeProp = opp.getOccProp(
							json,
							rnd,
							rseed,
							parentProfile,
							PROP_SHAPE,
							null);
					final IShapeGen bodyShape;
					if (bodyShapeProp instanceof IShapeGen) {
						bodyShape = (IShapeGen) bodyShapeProp;
					} else {
						// A shape that is not a generator is treated as an index into occShapes.
						bodyShape = occShapes.get(((Number) bodyShapeProp).intValue());
					}
					occ.bodyShape = bodyShape.generateShape(occ, rnd, rseed, d_kb);
				}

				Object speedInSmokeParseProp = opp.getOccProp(
						json,
						rnd,
						rseed,
						parentProfile,
						PROP_SPEED_IN_SMOKE,
						null);
				if (speedInSmokeParseProp instanceof SpeedInSmokeSim) {
					occ.smokeSpeed = (SpeedInSmokeSim) speedInSmokeParseProp;
				} else {
					// Only checked when assertions are enabled. Without them, any other type goes
					// straight to the JSON parser.
					assert speedInSmokeParseProp instanceof JSONObject;
					occ.smokeSpeed = parseSpeedInSmokeJson(speedInSmokeParseProp, functions);
				}

				Point3f c = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_COLOR.key,
						parentProfile,
						PROP_COLOR,
						Point3f.class);
				// Colour components from the property are converted to byte channels before
				// finalizing.
				occ.visColor = finalizeColor(new Color3b(
						theUtil.toCCb(c.x),
						theUtil.toCCb(c.y),
						theUtil.toCCb(c.z)));
				// This passes null as the property, unlike its neighbours. The profile lookup
				// relies on the key alone.
				occ.reacTime = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_REAC_TIME.key,
						parentProfile,
						null,
						Float.class,
						TIME_UNIT);

				// A NaN priority means it was left unset, and it is replaced near the end of this
				// method.
				double priority = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_PRIORITY_LEVEL.key,
						parentProfile,
						PROP_PRIORITY_LEVEL,
						Double.class);

				occ.minSqueezeFactor = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_MIN_SQUEEZE_FACTOR_CONST.key,
						parentProfile,
						PROP_MIN_SQUEEZE_FACTOR_CONST,
						Float.class,
						Unit.ONE);
				occ.persistTime = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_PERSIST_TIME.key,
						parentProfile,
						PROP_PERSIST_TIME,
						Float.class,
						TIME_UNIT);
				occ.collisionResponseTime = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_COLLISION_RESPONSE_TIME.key,
						parentProfile,
						PROP_COLLISION_RESPONSE_TIME,
						Float.class,
						TIME_UNIT);

				// Comfort distance depends on the body radius, so it must come after bodyShape is
				// assigned.
				occ.comfortDist = getComfortDist(
						json,
						rnd,
						rseed,
						parentProfile,
						occ.bodyShape.getOccRadius());

				Object socialDistFilter = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_SOCIAL_DIST_FILTER.key,
						parentProfile,
						PROP_SOCIAL_DIST_FILTER,
						null);
				// If the filter is neither a Predicate nor a JSONObject, the field is left
				// unchanged.
				if (socialDistFilter instanceof Predicate) {
					occ.socialDistFilter = (Predicate) socialDistFilter;
				} else if (socialDistFilter instanceof JSONObject) {
					JSONObject jsocialDistFilter = (JSONObject) socialDistFilter;
					// Tags named in the filter are created or looked up through the generator.
					// They reach the KB only at commitToKb below.
					Function<String, Tag> toTag = tags::getTag;
					occ.socialDistFilter
						= IOccFilter.InputFileInfo.findType(jsocialDistFilter)
							.fromJson.get(jsocialDistFilter, toTag);
				}
				occ.socialDist = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_SOCIAL_DIST.key,
						parentProfile,
						PROP_SOCIAL_DIST,
						Float.class,
						LENGTH_UNIT);
				occ.slowFactor = opp.
						getOccProp(json,
								rnd,
								rseed,
								PROP_SLOW_FACTOR.key,
								parentProfile,
								PROP_SLOW_FACTOR,
								Float.class,
								Unit.ONE);
				occ.reqAssistedBy = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_ASSIST.key,
						parentProfile,
						PROP_ASSIST,
						Boolean.class);

				occ.requiresAssistance = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_REQUIRES_ASSISTANCE.key,
						parentProfile,
						PROP_REQUIRES_ASSISTANCE,
						Boolean.class);

				occ.obeyOnewayDoors = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_OBEY_ONEWAY_DOORS.key,
						parentProfile,
						PROP_OBEY_ONEWAY_DOORS,
						Boolean.class);

				occ.movingTerrainPref = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_ESCALATOR_PREF.key,
						parentProfile,
						PROP_ESCALATOR_PREF,
						EscalatorPreference.class);

				occ.localQueueTimeFactor = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_LOCAL_QUEUE_TIME_FACTOR.key,
						parentProfile,
						PROP_LOCAL_QUEUE_TIME_FACTOR,
						Double.class,
						Unit.ONE);

				occ.localTravelTimeFactor = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_LOCAL_TRAVEL_TIME_FACTOR.key,
						parentProfile,
						PROP_LOCAL_TRAVEL_TIME_FACTOR,
						Double.class,
						Unit.ONE);

				occ.tailTimeFactor = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_TAIL_TIME_FACTOR.key,
						parentProfile,
						PROP_TAIL_TIME_FACTOR,
						Double.class,
						Unit.ONE);

				occ.currDoorFactor = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_CURR_DOOR_PREF.key,
						parentProfile,
						PROP_CURR_DOOR_PREF,
						Double.class,
						Unit.ONE);

				occ.distTravelledFactor = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_CURRENT_ROOM_DIST_PENALTY.key,
						parentProfile,
						null,
						Double.class,
						LENGTH_UNIT);

				occ.boundaryLayer = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_BOUNDARY_LAYER.key,
						parentProfile,
						PROP_BOUNDARY_LAYER,
						Float.class,
						LENGTH_UNIT);

				occ.outputTimeHistory = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_PRINT_EXTRA_OUTPUT.key,
						parentProfile,
						PROP_PRINT_EXTRA_OUTPUT,
						Integer.class,
						Unit.ONE);

				Object compRest = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_RESTRICTED_COMPONENTS.key,
						parentProfile,
						PROP_RESTRICTED_COMPONENTS,
						null);
				// A number selects a shared entry from compRestrictionsMap. An index with no entry
				// gives null restrictions. If the value is of any other type, the field is left
				// unchanged.
				if (compRest instanceof Number) {
					occ.compRestrictions = compRestrictionsMap.get(((Number) compRest).intValue());
				} else if (compRest instanceof CompRestrictions) {
					occ.compRestrictions = (CompRestrictions) compRest;
				}

				// Uses frseed, the final copy of rseed, so this draws from the same seed as the
				// other properties.
				ToDoubleBiFunction<OccProp<IDistributedVal<UnitDouble>>, Unit> getDistrUdoubleValue
						= (prop, unit) -> opp.getOccProp(
								json,
								rnd,
								frseed,
								prop.key,
								parentProfile,
								prop,
								Double.class,
								unit);

				occ.attractorSuscSeek = (float) getDistrUdoubleValue.applyAsDouble(
						PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK, Unit.ONE);
				occ.attractorSuscIdle = (float) getDistrUdoubleValue.applyAsDouble(
						PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE, Unit.ONE);

				Object attrFilter = opp.getOccProp(
							json,
							rnd,
							rseed,
							PROP_ATTRACTOR_RESTRICTIONS.key,
							parentProfile,
							PROP_ATTRACTOR_RESTRICTIONS,
							null);
				// As with component restrictions, a number indexes the shared filter map and a
				// Predicate is used directly.
				if (attrFilter instanceof Number) {
					occ.allowedAttractors = attrFilterMap.get(((Number) attrFilter).intValue());
				} else if (attrFilter instanceof Predicate) {
					occ.allowedAttractors = (Predicate) attrFilter;
				}

				double elevatorWaitTime = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_ELEVATOR_WAIT_TIME.key,
						parentProfile,
						PROP_ELEVATOR_WAIT_TIME,
						Double.class);
				occ.elevatorWaitTime = new ElevatorWaitTime(elevatorWaitTime);


				// For every speed function, an index on the line wins over the profile's value.
				// The "fundamental" variants come from profile functions that are applied to the
				// profile itself and may return null.
				fundamental = safeGetFunc(functions, json.get(PROP_FUNDAMENTAL.key));
				if (fundamental == null) {
					fundamental = parentProfile.getProperty(PROP_FUNDAMENTAL);
				}

				stairFracUp = safeGetFunc(functions, json.get(PROP_STAIR_SPEED_UP.key));
				if (stairFracUp == null) {
					stairFracUp = parentProfile.getProperty(PROP_STAIR_SPEED_UP);
				}

				stairFundUp = safeGetFunc(functions, json.get(PROP_STAIR_FUNDAMENTAL_UP.key));
				if (stairFundUp == null) {
					stairFundUp = ((IProfileFunction) parentProfile.getProperty(PROP_STAIR_FUNDAMENTAL_UP))
							.apply(parentProfile);
				}

				stairFracDown = safeGetFunc(functions, json.get(PROP_STAIR_SPEED_DOWN.key));
				if (stairFracDown == null) {
					stairFracDown = parentProfile.getProperty(PROP_STAIR_SPEED_DOWN);
				}

				stairFundDown = safeGetFunc(functions, json.get(PROP_STAIR_FUNDAMENTAL_DOWN.key));
				if (stairFundDown == null) {
					stairFundDown = ((IProfileFunction) parentProfile.getProperty(PROP_STAIR_FUNDAMENTAL_DOWN))
							.apply(parentProfile);
				}

				rampFracUp = safeGetFunc(functions, json.get(PROP_RAMP_SPEED_UP.key));
				if (rampFracUp == null) {
					rampFracUp = parentProfile.getProperty(PROP_RAMP_SPEED_UP);
				}

				rampFundUp = safeGetFunc(functions, json.get(PROP_RAMP_FUNDAMENTAL_UP.key));
				if (rampFundUp == null) {
					rampFundUp = ((IProfileFunction) parentProfile.getProperty(PROP_RAMP_FUNDAMENTAL_UP))
							.apply(parentProfile);
				}

				rampFracDown = safeGetFunc(functions, json.get(PROP_RAMP_SPEED_DOWN.key));
				if (rampFracDown == null) {
					rampFracDown = parentProfile.getProperty(PROP_RAMP_SPEED_DOWN);
				}

				rampFundDown = safeGetFunc(functions, json.get(PROP_RAMP_FUNDAMENTAL_DOWN.key));
				if (rampFundDown == null) {
					rampFundDown = ((IProfileFunction) parentProfile.getProperty(PROP_RAMP_FUNDAMENTAL_DOWN))
							.apply(parentProfile);
				}

				String orientString = (String) json.get(PROP_INIT_ORIENT.key);
				if (orientString != null) {
					st = new StringTokenizer(orientString, " ");
					occ.orient = new Vector3d(
							Double.parseDouble(st.nextToken()),
							Double.parseDouble(st.nextToken()),
							Double.parseDouble(st.nextToken()));
				} else {
					// With no explicit "x y z" orientation, an angle in radians is drawn and the
					// unit X axis is rotated about the origin in 2D. For example, pi/2 gives
					// roughly (0, 1, 0).
					double angleRad = parentProfile.getDistVal(PROP_INIT_ORIENT, rnd, orientSeed)
							.getValue(SI.RADIAN);
					Vector3d orient = new Vector3d(1, 0, 0);
					Inter.rotateTuple2D(orient, (float) angleRad, new Point3d(0, 0, 0));
					occ.orient = orient;
				}

				// Slope fundamentals that are still null after the profile lookup fall back to the
				// flat-ground fundamental diagram.
				if (stairFundUp == null) {
					stairFundUp = fundamental;
				}
				if (stairFundDown == null) {
					stairFundDown = fundamental;
				}

				if (rampFundUp == null) {
					rampFundUp = fundamental;
				}
				if (rampFundDown == null) {
					rampFundDown = fundamental;
				}
				occ.fundamental = fundamental;
				occ.stairSpeed = finalizeSlopeSpeed(new SlopeSpeed(
						stairFracUp, stairFundUp, stairFracDown, stairFundDown));
				occ.rampSpeed = finalizeSlopeSpeed(new SlopeSpeed(
						rampFracUp, rampFundUp, rampFracDown, rampFundDown));

				if (Double.isNaN(priority)) {
					// Drawn from priorityGen rather than the occupant seed, so with a shared
					// generator the result depends on the order in which lines are parsed.
					priority = OccPriority.init(0, priorityGen.nextDouble());
				}
				occ.priority = priority;

				// Accepts an already built Set, a JSON array of tag names, or anything else, which
				// yields no tags.
				Function<Object, Object> tagsFromJson = obj -> {
					if (obj instanceof Set) {
						return obj;
					}
					if (obj instanceof JSONArray) {
						return setFromJsonArray(
								i -> new LinkedIdentityHashSet<>(i),
								(JSONArray) obj,
								t -> tags.getTag(t.toString()));
					}
					return Collections.emptySet();
				};
				Set<Tag> occTags = opp.getOccProp(
						json.get(PROP_TAGS.key),
						rnd,
						rseed,
						parentProfile,
						PROP_TAGS,
						tagsFromJson,
						Unit.ONE);
				// New tags must be committed to the KB before they are assigned to the occupant.
				tags.commitToKb(kb);
				kb.replaceClearableTags(occ, occTags);

				// Animation tags are plain strings in insertion order. A value that is neither a
				// Set nor a JSONArray is passed through unchanged.
				Function<Prop<IUrn<Set<String>>>, Set<String>> parseAnimTags = prop -> {
					Object ret = json.get(prop.key.toString());
					return opp.getOccProp(
							ret,
							rnd,
							frseed,
							parentProfile,
							prop,
							jval -> {
								if (jval instanceof Set) {
									return (Set<String>) jval;
								}
								if (jval instanceof JSONArray) {
									return setFromJsonArray(
											i -> new LinkedHashSet<>(i),
											(JSONArray) jval,
											jcomp -> jcomp.toString());
								}
								return jval;
							},
							Unit.ONE);
				};

				occ.animTagsIdling = parseAnimTags.apply(PROP_ANIMS_IDLE);
				occ.animTagsMoving = parseAnimTags.apply(PROP_ANIMS_MOVING);
			}
			return occ;
		} catch (IOException e) {
			// Wraps the exception so its cause is kept. Only an IOException is wrapped, and other
			// exceptions propagate unchanged.
			throw new IOException(e);
		}
	}

}
