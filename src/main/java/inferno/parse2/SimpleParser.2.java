package inferno.parse2;

import inferno.data2.ANode;
import inferno.data2.AttractorSim;
import inferno.data2.Counter;
import inferno.data2.IOccFilter;
import inferno.data2.OccTarget;
import inferno.data2.Occupant;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.ai.IEventTime;
import inferno.data2.ai.IGoal;
import inferno.data2.value.IFunction1d;
import inferno.sim.BehaviorSim;
import inferno.sim.IOccGroup;
import inferno.sim.KB;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.OccProfileSim;
import inferno.sim.occsource.AUCOccSourceFlowrate;
import inferno.sim.occsource.DistributedOccSourceFlowrate;
import inferno.sim.occsource.IOccSourceFlowrate;
import inferno.sim.occsource.OccSource;
import inferno.sim.occsource.RandomizedOccSourceFlowrate;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import thunderheadeng.geometry.AABox;
import thunderheadeng.io.JsonUtil;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;

public class SimpleParser {

    private final KB d_kb;
    private final Random d_occSourceSeedGen;

    private static final Logger LOGGER = Logger.getLogger(SimpleParser.class.getName());

	/**
	 * When hasIndex is set, everything up to and including the first colon is dropped, e.g.
	 * "12:{...}" parses "{...}". A line with no colon is parsed whole. Parse errors are rethrown
	 * as IOException.
	 */
	public static JSONObject getJsonLine(String line, boolean hasIndex) throws IOException {
		if (hasIndex) {
			//remove index number of line
			int colix = line.indexOf(':');
			if (colix != -1) {
				line = line.substring(colix + 1);
			}
		}
		try {
			JSONParser parser = new JSONParser();
			return (JSONObject) parser.parse(line);
		} catch (ParseException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Logs the failure and returns null instead of throwing.
	 */
	public static JSONObject getJsonLineNoThrow(String line, boolean hasIndex) {

		try {
			return SimpleParser.getJsonLine(line, hasIndex);
		} catch (IOException e) {
			TeciLogging.log(LOGGER, Level.SEVERE, e);
		}

		return null;
	}

	/**
	 * Goals are parsed in script order, and each call receives the list built so far, so a goal
	 * can refer only to goals that come before it.
	 */
	private void finalizeBehavior(BehaviorSim behavior, ParseGoalInfo pgi, String[] scriptTokens) throws IOException {
        ArrayList<IGoal> goals = new ArrayList<>();
        for(String strGoal : scriptTokens) {
            goals.add(parseGoal(strGoal, pgi, goals));
        }
        goals.trimToSize();
        // The goal list is trimmed and wrapped read-only before the behavior takes it.
        behavior.initGoals(Collections.unmodifiableList(goals));		
	}

	/**
	 * The text before the first colon is the map key. If the line has no colon, substring(0, -1)
	 * throws before any JSON is read.
	 */
	private void parseCompRestrictions(String line, Map<Integer, OccProfileSim.CompRestrictions> compRestrictionsMap, List<ANode> nodeList) throws IOException {
        int colix = line.indexOf(':');
        JSONParser parser = new JSONParser();
		int ix = Integer.parseInt(line.substring(0, colix));
        try {
            Object obj = parser.parse(line.substring(colix + 1));
            JSONObject json = (JSONObject) obj;
			JSONArray array = (JSONArray) json.get("components");
			Set<ANode> comps = parseUnorderedSet(array, d_kb.getNodes());

			boolean reject = "reject".equals(json.get("action"));
			// A missing "elevators-from-behavior" key gives null, and unboxing it throws
			// NullPointerException.
			boolean elevatorsFromBehavior = (boolean) json.get("elevators-from-behavior");

            compRestrictionsMap.put(ix, new OccProfileSim.CompRestrictions(comps, reject, elevatorsFromBehavior));
        } catch (ParseException e) {
            throw new IOException(e);
        }
    }

	private OccTarget parseOccTarget(String line) throws IOException {
		JSONObject jobj = getJsonLine(line, true);
		int id = parseValue(jobj.get("id"), Integer.class);
		String name = (String) jobj.get("name");
		Vector3d orient = JsonUtil.getVector3d(jobj, "orient", true);
		Point3d loc = JsonUtil.getPoint3d(jobj, "loc");
		double priority = parseValue(jobj, "priority", 0., Double.class);
		Tri tri = d_kb.getMesh().getTri(loc);
		// No mesh triangle under the target location is treated as fatal, unlike the attractor
		// case, which throws IOException.
		if (tri == null) {
			throw new RuntimeException(String.format("Could not find triangle for %s", format(loc)));
		}

		OccTarget result = new OccTarget(id, name, new TriPoint(tri, loc), orient, priority);
		
		return result;
	}

	private AttractorSim parseAttractor(String line, List<ANode> nodes, 
            Map<AttractorSim, Integer> attrBehaviorAssignments, List<IDistributedVal<?>> distributions, TagGenerator tags ) throws IOException {
                
        JSONObject jobj = getJsonLine(line, true);
		return parseAttractor(jobj, attrBehaviorAssignments, nodes, distributions, tags);
	}

	private AttractorSim parseAttractor(JSONObject jobj, 
            Map<AttractorSim, Integer> attrBehaviorAssignments, List<ANode> nodes, List<IDistributedVal<?>> distributions,
			TagGenerator tags ) throws IOException {
                
		int id = JsonUtil.getInt(jobj, "id");
		long resultsId = JsonUtil.getLong(jobj, "resultsId");
		String name = (String) jobj.get("name");
		AttractorSim.PlaceType type = AttractorSim.PlaceType.valueOf((String) jobj.get("type"));
		int rank = JsonUtil.getInt(jobj, "rank");
		AttractorSim.Awareness awareness = AttractorSim.Awareness.valueOf((String) jobj.get("awareness"));
		int minAwarenessCount = JsonUtil.getNum(jobj, "minAwarenessCount", 1).intValue();
		double minAwarenessTime = JsonUtil.getNum(jobj, "minAwarenessTime", 0.0).doubleValue();
		int behaviorId = JsonUtil.getInt(jobj, "behavior");
		AttractorSim.InfluenceFrom influenceFrom = AttractorSim.InfluenceFrom.valueOf((String) jobj.get("influenceFrom"));
        double influence = JsonUtil.getDouble(jobj, "influence");

		boolean requiresCompletion = (boolean) jobj.getOrDefault("requiresCompletion", false);
		boolean forceConsiderationIfUnaware = (boolean) jobj.getOrDefault("forceConsiderationIfUnaware", true);

		TriPoint loc = null;
		// Templates never get a location, even when one is given; other types without "location"
		// keep a null loc.
		if (type != AttractorSim.PlaceType.TEMPLATE && jobj.containsKey("location")) {
			Point3d p = JsonUtil.getPoint3d(jobj, "location");

			Tri tri = d_kb.getMesh().getTri(p);
			if (tri == null) {
				throw new IOException(String.format("Could not find triangle for %s", format(p)));
			}
			loc = new TriPoint(tri, p);
		}

		boolean ignoreOccSusc = (boolean) jobj.getOrDefault("ignoreOccSusc", false);

		IEventTime usageTime = parseEventTime((JSONObject) jobj.get("reactTime"), distributions);

		// Only ROOMS and LINE_OF_SIGHT read extra fields; other awareness kinds keep an empty room
		// set and a radius of 0.
		Set<ANode> rooms = Collections.emptySet();
		double influenceRadius = 0;
		switch (awareness) {
			case ROOMS:
				JSONArray jrooms = (JSONArray) jobj.get("rooms");
				rooms = new LinkedIdentityHashSet<>();
				for (int m = 0; m < jrooms.size(); m++) {
					int nodeIx = ((Number) jrooms.get(m)).intValue();
					// Room entries are indices into the node list passed in, not node ids.
					rooms.add(nodes.get(nodeIx));
				}
				break;

			case LINE_OF_SIGHT:
				influenceRadius = JsonUtil.getDouble(jobj, "radius");
				break;
		}

		List<Pair<Double, Double>> influenceCurve = JsonUtil.getList(
				(JSONArray)jobj.getOrDefault("influenceCurve", new JSONArray()), 
				obj -> new Pair(JsonUtil.getDouble((JSONObject)obj, "time"), 
						JsonUtil.getDouble((JSONObject)obj, "influence")));

		Predicate<Occupant> occFilter = Predicates.alwaysTrue();
		JSONObject joccFilter = (JSONObject) jobj.get("occFilter");
		if (joccFilter != null) {
			Function<String, Tag> toTag = tags::getTag;
			occFilter = IOccFilter.InputFileInfo.findType(joccFilter).fromJson.get(joccFilter, toTag);
		}

		AttractorSim result = new AttractorSim(
				new AttractorSim.Props(resultsId, name, type, rank, null, requiresCompletion,
						awareness, minAwarenessCount, minAwarenessTime, forceConsiderationIfUnaware, influenceRadius, influence, influenceCurve, influenceFrom,
						ignoreOccSusc, rooms, usageTime, occFilter), loc);
		result.setId(id);
		// The behavior is recorded by index only, so the attractor must be linked to its behavior
		// after all behaviors exist.
		attrBehaviorAssignments.put(result, behaviorId);

		return result;
	}

	private IEventTime parseEventTime(JSONObject jobj, List<IDistributedVal<?>> distributions ) throws IOException {
		// An absent "reactTime" falls back to the automatic event time.
		if (jobj == null) {
			return IEventTime.Auto.INSTANCE;
		}
		
		IEventTime.InputFileInfo info = IEventTime.InputFileInfo.findType(jobj);
		return info.fromJson.get(jobj, i -> distributions.get(i));
	}

    private <T> void parseAttrFilter(String line, Map<Integer, Predicate<AttractorSim>> attrFilterMap, List<AttractorSim> attrList) throws IOException {
        int colix = line.indexOf(':');
		int ix = Integer.parseInt(line.substring(0, colix));
		try {
			String jsonStr = line.substring(colix + 1);
			Predicate<AttractorSim> filter = parseObjsFilter(jsonStr, attrList);
			attrFilterMap.put(ix, filter);
		} catch (ParseException e) {
			throw new IOException(e);
		}
    }
    
	private <T> Predicate<T> parseObjsFilter(String jsonString, List<T> objList) throws ParseException{
		JSONParser parser = new JSONParser();
		JSONObject json = (JSONObject) parser.parse(jsonString);

		// The object set is built lazily, so "objects" is read only for the accept and reject
		// actions.
		Supplier<Set<T>> getObjSet = () -> {
			JSONArray jobjIds = (JSONArray) json.get("objects");
			Set<T> attrs = new LinkedIdentityHashSet<>();
			for (int m = 0; m < jobjIds.size(); m++) {
				Number val = (Number) jobjIds.get(m);
				attrs.add(objList.get(val.intValue()));
			}
			return attrs;
		};

		String action = (String) json.get("action");
		switch (action) {
		case "accept_all":
			return Predicates.alwaysTrue();

		case "reject_all":
			return Predicates.alwaysFalse();

		case "accept":
			return Filters.accept(getObjSet.get());

		case "reject":
			return Filters.reject(getObjSet.get());

		// An unknown action trips the assertion when assertions are enabled; otherwise it accepts
		// everything.
		default:
			assert false;
			return Predicates.alwaysTrue();
		}
	}

	private static interface FlowrateParser {

		public IOccSourceFlowrate parse(JSONObject json, IntFunction<IFunction1d> funcs) throws Exception;

	}

	/**
	 * Returns null only when the key is absent and not required. A present index outside 0..size-1
	 * is an error; e.g. with 3 distributions, the message gives the range 0 to 2.
	 */
	private IDistributedVal<?> getDistributedVal(List<IDistributedVal<?>> distributions, JSONObject json, String key, boolean required ) throws IOException {
		if (!json.containsKey(key)) {
			if (!required) {
				return null;
			}

			throw new IOException( String.format(Intl.intl("%s must be defined."), key));
		}

		int ix = JsonUtil.getInt(json, key);
		if (ix < 0 || ix >= distributions.size()) {
			throw new IOException(String.format(Intl.intl("%1$s must lie in the range, 0 to %2$d"), key, distributions.size() - 1));
		}

		return distributions.get(ix);
	}

    private OccSource parseOccSource(String line, List<IFunction1d> functions, List<OccProfileSim> profiles, List<BehaviorSim> behaviors, List<IDistributedVal<?>> distributions) throws IOException {

		try {
			JSONObject json = getJsonLine(line, true);

			String name = (String) json.get("name");
			if (name == null) {
				name = "";
			}

			JSONObject boundsJson = (JSONObject) json.get("bounds");

			Point3d min = parsePoint3d(new TokenIterator(getTokens((String) boundsJson.get("min"), "(), ", false)));
			Point3d max = parsePoint3d(new TokenIterator(getTokens((String) boundsJson.get("max"), "(), ", false)));

			AABox bounds = new AABox(min, max);

			long sourceSeed;
			if (json.containsKey("seed")) {
				sourceSeed = JsonUtil.getLong(json, "seed");
			} else {
				// Without an explicit seed, each source draws the next value from the shared
				// generator, so the seed depends on the order sources are parsed.
				sourceSeed = d_occSourceSeedGen.nextLong();
			}

			IOccSourceFlowrate flowRate;

			if (json.containsKey("flowrate")) {
				// json-simple yields integral numbers as Long, so the value is unboxed to long
				// before narrowing to an index.
				long flowRateIxL = (long) json.get("flowrate");
				int flowRateIx = (int) flowRateIxL;
				IFunction1d flowRateFunc = functions.get(flowRateIx);
				flowRate = new AUCOccSourceFlowrate(flowRateFunc);
			} else {

				assert json.containsKey("occSourceFlowrate");

				JSONObject jflowrate = (JSONObject) json.get("occSourceFlowrate");

				// try each flowrate format in turn; the first one that parses wins
				FlowrateParser[] parsers = { AUCOccSourceFlowrate::fromJson, RandomizedOccSourceFlowrate::fromJson,
						DistributedOccSourceFlowrate::fromJson };
				// A one-element array lets the lambda below record an exception, since captured
				// locals must be effectively final. Only the first failure is kept, so the error
				// reported is from the AUC format when no parser succeeds.
				Exception[] caughtExc = new Exception[]{null};
				// The stream is lazy, so parsers after the first success are never invoked; a
				// parser returning null counts as a failure to match and the next one is tried.
				Optional<IOccSourceFlowrate> oflowRate = Stream.of(parsers).map(parser -> {
					try {
						return parser.parse(jflowrate, functions::get);
					} catch (Exception e) {
						if( caughtExc[0] == null ) {
							caughtExc[0] = e;
						}
					}

					return null;
				}).filter( fr -> fr != null ).findFirst();

				// If every parser returned null without throwing, caughtExc[0] stays null and the
				// IOException is built with a null cause.
				if (!oflowRate.isPresent()) {
					assert caughtExc[0] != null;
					throw new IOException(caughtExc[0]);
				} 

				flowRate = oflowRate.get();
			}

			IUrn<Integer> profileIndexUrn = (IUrn<Integer>) getDistributedVal(distributions, json, "profiles", true);
			IUrn<OccProfileSim> profUrn = toObjectUrn(profileIndexUrn, profiles);

			IUrn<Integer> behaviorIndexUrn = (IUrn<Integer>) getDistributedVal(distributions, json, "behaviors", true);
			IUrn<BehaviorSim> behaviorUrn = toObjectUrn(behaviorIndexUrn, behaviors);

			boolean enforceFlowrate = (boolean) json.get("enforceFlowrate");

			Object compIx = json.get("component");

			ANode component = null;
			if( compIx != null ) {
				component = d_kb.getNodes().get((int) ((long) compIx));
			}

			ICurve initialOrient = (ICurve) getDistributedVal(distributions, json, "initialOrient", false);

			boolean emitAtMaxVel = (boolean) json.getOrDefault("emitAtMaxVel", false);

			IUrn<Integer> groupTemplateIndexUrn = (IUrn<Integer>) getDistributedVal(distributions, json, "groupTemplates", true);
			IUrn<OccGroupType> groupTemplateUrn = toObjectUrn(groupTemplateIndexUrn, d_kb.getOccupantGroupTypes());

			List<Point3d> spawnLocs = Collections.emptyList();
			if( json.containsKey("locations") ) {
				spawnLocs = JsonUtil.getList( (JSONArray) json.get("locations"), o -> JsonUtil.getPoint3d((JSONArray) o) );
			}

			return new OccSource(d_kb, name, bounds, flowRate, profUrn, behaviorUrn, sourceSeed, enforceFlowrate, initialOrient, emitAtMaxVel, component, groupTemplateUrn, spawnLocs);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
    }
    
    /**
     * Builds an urn over objects from an urn over indices, keeping each weight. Keys are looked up
     * by identity, so if two indices map to the same object, the later weight replaces the earlier
     * one rather than adding to it.
     */
    public static <T> IUrn<T> toObjectUrn(IUrn<Integer> urn, List<T> indexList) {
        Map<Integer, Double> weights = urn.getWeights();
		Map<T, Double> urnMap = new LinkedIdentityHashMap<>();
		weights.forEach( (k, v) -> urnMap.put(indexList.get(k), v) );
		return UrnUtil.newUrn(urnMap);
    }

	public Counter parseCounter(String line) {
	    // The tokens come from getTokens with its last argument true, which drops the leading
	    // index, so the first remaining number is the initial value.
	    TokenIterator toks = new TokenIterator(getTokens(line, " ,=", true)); //Remove index
	    double initValue = toks.nextDouble();
	    return new Counter(initValue);
	}	
	
	private IOccGroup parseOccGroup(String line, List<IDistributedVal<?>> distributions, List<OccProfileSim> profiles, boolean isGroupType) {
        int colix = line.indexOf(':');
		int groupID = Integer.parseInt(line.substring(0, colix));
        JSONParser parser = new JSONParser();
        try {
            Object obj = parser.parse(line.substring(colix+1));
            JSONObject json = (JSONObject) obj;

            // These casts expect json-simple's Double; a whole number written without a decimal
            // point parses as Long and fails the cast.
            double maxDistance = (double) json.get("maxDistance");
            double slowdownTime = (double) json.get("slowdownTime");
            boolean requiresLeader = (boolean) json.get("requiresLeader");
			boolean respectSocialDist = (boolean) json.getOrDefault("respectSocialDist", false);
            
            String name = "";
            if (json.containsKey("name")) {
                name = (String) (json.get("name"));
            }

			//group color
			Color color = parseJSONColor(json.get("color"));

            IOccGroup group;
            if(isGroupType) {
                boolean allowSmallerGroups = (boolean) json.get("allowSmallerGroups");

				ICurve minNumberOfMembers = null;
				// The minimum-members distribution is read only when smaller groups are allowed;
				// otherwise it stays null.
				if (allowSmallerGroups) {
					int minNumberOfMembersID = (int) (long) (json.get("minNumberOfMembers"));
					minNumberOfMembers = (ICurve) distributions.get(minNumberOfMembersID);
				}

                int prefNumberOfMembersID = (int) (long) (json.get("prefNumberOfMembers"));
                ICurve prefNumberOfMembers = (ICurve) distributions.get(prefNumberOfMembersID);

                boolean useExactCalc = (boolean) json.get("exactDistanceCalculation");
                // The height multiplier is read only for the approximate distance calculation.
                double heightMultiplier = !useExactCalc ? (double) (json.get("heightMultiplier")) : 0.0;

                Object leaderProfID = json.get("leaderProfile");
                OccProfileSim leaderProf = null;
                if (leaderProfID != null) {
                    leaderProf = profiles.get((int) (long) leaderProfID);
                }

                boolean restrictRoom = (boolean) json.get("restrictRoom");

                boolean specifyProfiles = (boolean) json.get("specifyProfiles");
                Map<OccProfileSim, OccGroupType.GroupCreationData> profMap = null;
                if(specifyProfiles) {
                    profMap = new LinkedIdentityHashMap<>();
                    JSONArray profArray = (JSONArray) json.get("profiles");
                    for(Object o : profArray) {
                        JSONObject profJson = (JSONObject) o;
                        boolean allowSmallerGroupsProf = (boolean) profJson.get("allowSmallerGroups");
                        ICurve minNumberOfMembersProf = allowSmallerGroupsProf ? 
								(ICurve) distributions.get((int) (long) profJson.get("minNumberOfMembers")) : null;    
                        ICurve prefNumberOfMembersProf = (ICurve) distributions.get((int) (long) profJson.get("prefNumberOfMembers"));

                        OccProfileSim prof = profiles.get((int) (long) profJson.get("profile"));  
						OccGroupType.GroupCreationData data =  new OccGroupType.GroupCreationData(
								prefNumberOfMembersProf, allowSmallerGroupsProf, minNumberOfMembersProf);
                        profMap.put(prof, data);
                    }
                }

                boolean isNoGroupType = (boolean) json.get("ungrouped");

                group = new OccGroupType(groupID, name, maxDistance, slowdownTime, 
                        requiresLeader, minNumberOfMembers, prefNumberOfMembers, allowSmallerGroups, 
                        useExactCalc, heightMultiplier, specifyProfiles, profMap, leaderProf, restrictRoom, 
                        color, isNoGroupType, respectSocialDist);
            } else {
				//group template color
				Color templateColor = parseJSONColor(json.get("templateColor"));

                group = new OccGroup(groupID, name, maxDistance, slowdownTime, requiresLeader, respectSocialDist, color, templateColor);
            }

			return group;

        } catch (ParseException e) {
            e.printStackTrace();
        }
		return null;
    }

	private void finishParsingOccGroup(String line, OccGroup occGroup) {
		try {
			JSONObject json = getJsonLine(line, true);

			JSONArray initMembersAr = (JSONArray) json.get("members");
			if (initMembersAr != null) {
				for (Object idObj : initMembersAr) {
					// Non-integer member entries are skipped silently.
					if (!(idObj instanceof Long)) {
						continue;
					}
					int id = (int) (long) idObj;
					// Member and leader ids index the occupants list, so occupants must be parsed
					// before groups are finished.
					Occupant occ = d_kb.getOccs().get(id);
					occGroup.addOccOnInit(occ);
				}
			}

			Object leader = json.get("leader");
			if (leader != null) {
				int leaderId = (int) (long) leader;
				occGroup.addLeaderOnInit(d_kb.getOccs().get(leaderId));
			}

		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
