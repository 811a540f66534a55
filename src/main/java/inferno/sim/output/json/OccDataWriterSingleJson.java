package inferno.sim.output.json;

import inferno.data2.Tag;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.Param;
import inferno.sim.occsource.OccSource;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

/**
 * Writes one frame per tracked agent per step into a temp store, then regroups the frames by
 * occupant id and time in consolidate.
 */
public class OccDataWriterSingleJson extends AOccDataWriterJson {
// @on

	/** All the agents being tracked */
	private Set<OccAgent> d_agents;

	/** The tags that may be in use by the agent being monitored */
	private transient List<Tag> d_tags;

	/**
	 * Creates a new data writer with the list of prescribed tags
	 * 
	 * @param kb the kb to track
	 * @param initAgents whether to start out tracking all active agents (true), or none (false). There is additional filtering as well
	 */
	public OccDataWriterSingleJson(KB kb, boolean initAgents) {
		super(kb, true);

		// we want to track all the specified agents who haven't requested me not to
		d_agents = initAgents ? new LinkedIdentityHashSet<>(filterAgents(kb.getActiveAgents())) : new LinkedIdentityHashSet<>();

		// The tag list is computed here from the initial agents. Agents added later through
		// addAgents are written with this same list; addAgent computes it again.
		d_tags = calcSingleFileTags(kb, d_agents);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// The tag list is transient, so after deserialization it is rebuilt from the restored
		// fields.
		d_tags = calcSingleFileTags(getKb(), d_agents);
	}

	/** Opens the writer */
	@Override
	public void open (double t, Param params) throws IOException {
		getWriter().open(t, new File(params.out_occ_detailed_json));
	}
	
	/** For use in OccDataWriterMultipleJson */
	public void open(double t, String fn) throws IOException {
		getWriter().open(t, new File(fn));
	}

	/** Forces opening (used in OccDataWriterMultipleJson) */
	public void forceOpen (String filename) throws IOException {
		getWriter().forceOpen(new File(filename));
	}

	/** Adds all provided agents to be tracked */
	@Override
	public void addAgents (double t, java.util.Collection<OccAgent> agents) {

		agents = filterAgents(agents);
		
		for(OccAgent agent : agents){
			// A frame is written for every filtered agent, even one that is already done; only
			// agents that are not done are kept for later frames.
			writeFrame(t, agent, d_tags);
			if(! agent.isDone()){
				d_agents.add(agent);
			}
		}

	}

	/** Adds a new agent, even one already done, so its next frame is still written */
	public void addAgent (OccAgent agent) {
		d_agents.add(agent);
		d_tags = calcSingleFileTags(getKb(), d_agents);
	}

	/** Writes a frame for each occ monitored, dropping finished occs if requested. */
	@Override
	public void writeFrame (double t, boolean deleteFinished) {

		Iterator<OccAgent> iAgent = d_agents.iterator();

		while(iAgent.hasNext()){
			OccAgent oa = iAgent.next();

			// The finished agent's last frame is written before it is dropped, so its final state
			// is included.
			writeFrame(t, oa, d_tags);

			if(deleteFinished && oa.isDone()){
				iAgent.remove();
			}
		}

	}

	/** Groups the temp file frames by occupant id and time and writes them into the final output file */
	@Override
	public void consolidate () {

		LinkedHashMap<String, Object> finalData = new LinkedHashMap<>();

		ArrayList<Map<String, Object>> data = getWriter().readTempJsonData();

		for(Map<String, Object> frame : data){
			// Every temp frame must contain a Double time and an id. Both are removed from the
			// frame and become its two nesting keys, occId → time → remaining fields.
			String time = String.valueOf(((Double) frame.get(Keys.TIME.get())).doubleValue());
			String occId = frame.get(Keys.ID.get()).toString();

			frame.remove(Keys.TIME.get());
			frame.remove(Keys.ID.get());

			theUtil.mapPutSubObject(finalData, occId, time, frame);
		}

		getWriter().add(finalData);
	}

	/**
	 * Returns a list of the Tag objects that may be output for the passed agents, plus the tags of the behaviors of any source
	 * that may print extra output.
	 * 
	 * @param d_kb the kb to calculate the tags for
	 * @param d_agents the agents to consider
	 * @return tags that may be output
	 */
	private static List<Tag> calcSingleFileTags (KB d_kb, Collection<OccAgent> d_agents) {

		Set<Tag> tags = new LinkedIdentityHashSet<>();

		// possible tags from agents
		calcPossibleTags(d_kb, d_agents, tags);

		// depending on the model's source, we may write extra output
		for(OccSource source : d_kb.getOccSources()){
			// A one-element array lets the lambda set the flag from inside its body.
			boolean[] mayOutput = new boolean[] { false };

			try {
				// an exception is thrown to quit early once extra output is found
				source.getFutureProfileValues(OccProfileSim.PROP_PRINT_EXTRA_OUTPUT, str -> {
					if(str.getUnique(HashSet.class).contains(true)){
						mayOutput[0] = true;
						// Throwing stops the enumeration of future profile values at the first
						// true value. The catch below swallows every RuntimeException, including
						// ones thrown by getFutureProfileValues itself, in which case the flag may
						// stay false.
						throw new RuntimeException();
					}
				});
			}
			catch (RuntimeException e) { } 

			if(mayOutput[0]){
				// collect the tags each behavior may use
				for(BehaviorSim behavior : source.getBehaviors()){
					getPossibleTags(behavior, tags);
				}
			}
		}

		return new ArrayList<>(tags);

	}

// @formatter:on
}
