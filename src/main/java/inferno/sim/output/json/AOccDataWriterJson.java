/*
 * Base for occupant JSON writers: it turns one agent at one time into an ordered record and adds
 * it to the shared writer. The record holds the agent's time, id, name, active flag, position and
 * velocity rounded to 3 places, distance, location and terrain, the attractor and target in use,
 * applied tags and environment quantities. Static helpers keep only agents with outputTimeHistory
 * above zero and gather the set of tags agents may carry. That set is passed in as d_tags. The
 * single-argument writeFrame writes nothing, so subclasses produce output through addAgents and
 * the writeFrame overload that takes an append flag.
 */
package inferno.sim.output.json;

import inferno.data2.AttractorSim;
import inferno.data2.OccTarget;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.ai.IGoal;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccEnvData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

/**
 * Writes occupant info to file in JSON format.
 */
public abstract class AOccDataWriterJson extends AJsonInfoWriter {
	/**
	 * Each constant holds the JSON key text used by the occupant writers; get and toString both
	 * return it.
	 */
	protected enum Keys implements Supplier<String> {
		ATTRACTOR("trigger"), DISTANCE("distance"), ID("id"), IS_ACTIVE("isActive"), LOCATION("location"), MAGNITUDE("magnitude"), NAME("name"), NAN("NaN"), NULL("Null"), NONE("None"), POSITION("position"), TAGS(
				"tagsApplied"), TARGET("target"), TERRAIN_TYPE("terrainType"), TIME("time"), USAGE("usage"), VELOCITY("velocity"), X("x"), Y("Y"), Z("z");
		private final String d_val;
		private Keys(String val) {
			d_val = val;
		}
		@Override
		public String toString() {
			return d_val.toString();
		}
		@Override
		public String get() {
			return d_val;
		}
	}

	/**
	 * Always true, so CombinedOutputWriterJson always merges detailed occupant data.
	 */
	public static boolean isWriterEnabled(KB kb) {
		return true;
	}
	public AOccDataWriterJson(KB kb, boolean writeAsArray) {
		super(kb, writeAsArray);
	}

	/**
	 * Intentionally empty; occupant frames come from the overload taking an append flag.
	 */
	@Override
	public void writeFrame(double t) {
	}

	public abstract void writeFrame(double t, boolean append);

	/**
	 * Add info from agents, patterns, etc
	 * 
	 * @param t
	 *            the time in seconds
	 * @param agents
	 *            the agents to add
	 */
	public abstract void addAgents(double t, Collection<OccAgent> agents);

	protected void writeFrame(double t, OccAgent d_oa, List<Tag> d_tags) {
		// A LinkedHashMap keeps insertion order, so keys appear in the JSON in the order they are
		// put below.
		Map<String, Object> occFrameData = new LinkedHashMap<>();
		occFrameData.put(Keys.TIME.get(), t);
		occFrameData.put(Keys.ID.get(), String.valueOf(d_oa.getId()));
		occFrameData.put(Keys.NAME.get(), d_oa.getOcc().name);
		occFrameData.put(Keys.IS_ACTIVE.get(), d_oa.isActive());

		Point3d displayPos = d_oa.getOcc().getDisplayLoc();
		LinkedHashMap<String, Double> posData = new LinkedHashMap<>();
		posData.put(Keys.X.get(), formatDouble(displayPos.x, 3));
		posData.put(Keys.Y.get(), formatDouble(displayPos.y, 3));
		posData.put(Keys.Z.get(), formatDouble(displayPos.z, 3));
		occFrameData.put(Keys.POSITION.get(), posData);

		Vector3d vel = d_oa.getVelAdjusted(getKb());
		LinkedHashMap<String, Double> velData = new LinkedHashMap<>();
		velData.put(Keys.X.get(), formatDouble(vel.x, 3));
		velData.put(Keys.Y.get(), formatDouble(vel.y, 3));
		velData.put(Keys.Z.get(), formatDouble(vel.z, 3));
		// Magnitude is the length of the adjusted velocity, so (3, 4, 0) gives 5.0.
		velData.put(Keys.MAGNITUDE.get(), formatDouble(vel.length(), 3));
		occFrameData.put(Keys.VELOCITY.get(), velData);

		occFrameData.put(Keys.DISTANCE.get(), formatDouble(d_oa.getOcc().totalDistanceMeters, 3));

		// Without a current node, location is the string Null and the terrain falls back to the
		// open terrain description.
		if (d_oa.getOcc().curNode != null) {
			occFrameData.put(Keys.LOCATION.get(), d_oa.getOcc().curNode.annotatedName);
			occFrameData.put(Keys.TERRAIN_TYPE.get(), d_oa.getOcc().curNode.getTerrain().description);
		} else {
			occFrameData.put(Keys.LOCATION.get(), Keys.NULL.get());
			occFrameData.put(Keys.TERRAIN_TYPE.get(), Tri.Terrain.OPEN.description);
		}

		// The attractor is stored under the key trigger, with the string None when no attractor is
		// in use; the target below follows the same rule.
		Optional<AttractorSim> attr = d_oa.getAiCore().getAttractorInUse(getKb(), d_oa);
		if (attr.isPresent()) {
			occFrameData.put(Keys.ATTRACTOR.get(), attr.get().name);
		} else {
			occFrameData.put(Keys.ATTRACTOR.get(), Keys.NONE.get());
		}

		Optional<OccTarget> occTarget = d_oa.getAiCore().getOccTargetInUse(getKb(), d_oa);
		if (occTarget.isPresent()) {
			occFrameData.put(Keys.TARGET.get(), occTarget.get().name);
		} else {
			occFrameData.put(Keys.TARGET.get(), Keys.NONE.get());
		}

		// Runs only with assertions enabled; it flags a custom tag on the agent that is missing
		// from d_tags. The message looks the tag up a second time.
		assert getUnexpectedTag(getKb(), d_oa, d_tags) == null : "The agent was tagged with an unexpected tag: " + getUnexpectedTag(getKb(), d_oa, d_tags);
		ArrayList<String> appliedTags = new ArrayList<>(); // these have to be json-serializable data containers
		// Only tags from d_tags that the agent currently carries are listed, camel-cased and in
		// d_tags order.
		for (Tag tag : d_tags) {
			if (tag.isTagged(d_oa))
				appliedTags.add(theUtil.toCamelCase(tag.name));
		}
		occFrameData.put(Keys.TAGS.get(), appliedTags);

		OccEnvData occEnv = getKb().getOccEnvData();
		Map<String, OccEnvData.QInfo> quantities = occEnv.getSupportedQuantities();
		Map<OccEnvData.QInfo, Double> envValues = occEnv.getValues(d_oa.getOcc());
		for (OccEnvData.QInfo qi : quantities.values()) {
			// Before the FDS output end time each supported quantity is rounded to 6 places; at or
			// after it the string NaN is written instead.
			if (t < getKb().getFdsOutputData().getEndTime())
				occFrameData.put(theUtil.toCamelCase(qi.fdsName), formatDouble(envValues.get(qi), 6));
			else {
				occFrameData.put(theUtil.toCamelCase(qi.fdsName), Keys.NAN.get());
			}
		}

		getWriter().add(occFrameData);
	}

	/**
	 * Only occupants with outputTimeHistory above zero are written.
	 */
	protected static boolean testOutput(OccAgent agent) {
		return agent.getOcc().outputTimeHistory > 0;
	}

	protected static Collection<OccAgent> filterAgents(Collection<OccAgent> agents) {
		// filter unwanted agents here so we don't have to deal with them any more
		return theUtil.filter(agents, AOccDataWriterJson::testOutput);
	}

	/**
	 * Gathers into tags every tag an agent in occs may carry: node and attractor tags, tags
	 * referenced by the goals of each agent's behavior, and the non-predefined tags found on any
	 * agent right now.
	 */
	protected static void calcPossibleTags(KB kb, Collection<OccAgent> occs, Set<Tag> tags) {
		tags.addAll(kb.getNodeOccTags());
		tags.addAll(kb.getAttractorOccTags());
		Set<Tag> allCustomTags = kb.getTags().stream() //
				.filter(t -> !t.isPredefined()) //
				.collect(Collectors.toCollection(LinkedIdentityHashSet::new));

		// Identity set, so each behavior object's goal tree is walked once even when many agents
		// share it.
		Set<BehaviorSim> visitedBehaviors = new IdentityHashSet<>();
		for (OccAgent oa : occs) {
			// agent's goal
			if (visitedBehaviors.add(oa.getOcc().behavior)) {
				getPossibleTags(oa.getOcc().behavior, tags);
			}
			// any tags?
			for (Iterator<Tag> tagIt = allCustomTags.iterator(); tagIt.hasNext();) {
				Tag tag = tagIt.next();
				if (tag.isTagged(oa)) {
					tags.add(tag);
					// A custom tag found on one agent is dropped from the candidates, so later
					// agents are not checked for it again.
					tagIt.remove();
				}
			}
		}
	}

	/**
	 * Every goal found by deepFlatten hands its tag references to the consumer, which adds them to
	 * tags.
	 */
	protected static void getPossibleTags(BehaviorSim behavior, Set<Tag> tags) {
		Consumer<? super Tag> addTags = tags::add;
		for (IGoal goal : behavior.deepFlatten(IGoal.class)) {
			goal.getTagRefs(addTags);
		}
	}

	/**
	 * Returns the first non-predefined tag, in KB order, that the agent carries but d_tags lacks,
	 * or null when there is none.
	 */
	protected static Tag getUnexpectedTag(KB d_kb, OccAgent d_oa, List<Tag> d_tags) {
		for (Tag tag : d_kb.getTags()) {
			if (!tag.isPredefined() && tag.isTagged(d_oa) && !d_tags.contains(tag)) {
				return tag;
			}
		}
		return null;
	}
}
