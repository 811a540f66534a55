/*
 * Accumulates, for each occupant, how many simulated seconds each other occupant has spent within
 * the detection radius, and writes one CSV summary row per occupant. update is called repeatedly
 * during the run. It registers new agents, then adds elapsed time to every contact whose social
 * distance is within the radius, using SocialDistanceTransientWriter.getSocialDistance. d_data and
 * d_lastUpdate carry this state between calls. writeOuptut reports only the time gathered by
 * earlier update calls.
 */
package inferno.sim.output;

import static inferno.sim.output.WriterIntl.intl;

import inferno.data2.Mesh;
import inferno.data2.OccLocator;
import inferno.io.CSVWriter;
import inferno.io.SerializedOutputStream;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Output;
import inferno.sim.Param;
import inferno.sim.output.WriterIntl.ColHeaderString;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import thunderheadeng.geometry.BoundingSphere;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.UnorderedPair;

public class SocialDistanceAccumulatedWriter implements Serializable, Closeable {

	static final long serialVersionUID = 1L;
	
	
	/**
	 * Eleven columns, in the same order as the cells writeOuptut adds to each row, including the
	 * row written for an agent with no contacts.
	 */
	public static enum Header implements Supplier<ColHeaderString> {
		ID						(intl("ID")),
		NAME					(intl("Name")),
		GROUP_ID				(intl("Group ID")),
		SD						(intl("SD (m)")),
		LONGEST_ID				(intl("Longest Occupant ID")),
		LONGEST_Name			(intl("Longest Occupant Name")),
		LONGEST_TIME			(intl("Longest Occupant Time (s)")),
		OVER_60					(intl("Occupants > 60s (count)")),
		OVER_60_ID				(intl("Occupants > 60s IDs")),
		OVER_300				(intl("Occupants > 300s (count)")),
		OVER_300_ID				(intl("Occupants > 300s IDs")),
		;
		public final ColHeaderString val;
		private Header(ColHeaderString val) { this.val = val; }
		@Override public String toString() { return val.toString(); }
		@Override public ColHeaderString get() { return val; }
		
	}
	
	/**
	 * Minimum sim-time gap, in seconds, between two accumulation steps for the same agent, unless
	 * update is forced.
	 */
	private static final double UPDATE_INTERVAL = 0.5;
	
	private final KB d_kb;
	private final double d_detectionRadius;
	/**
	 * Maps each agent to its contacts and the seconds accumulated while each contact was within
	 * the detection radius; parallel tasks write the outer map, and each inner map is touched only
	 * by the iteration for its owning agent.
	 */
	private final ConcurrentMap<OccAgent, Map<OccAgent, Double>> d_data;
	private final SerializedOutputStream d_strmOut;
	private final CSVWriter d_out;
	/**
	 * Sim time at which each agent was first seen or last accumulated; its difference from the
	 * current time is the dt credited to that agent's contacts.
	 */
	private final ConcurrentMap<OccAgent, Double> d_lastUpdate;
	
	public SocialDistanceAccumulatedWriter(KB kb, double detectionRadius) {
		d_kb = kb;		
		d_detectionRadius = detectionRadius;
		d_data = new ConcurrentHashMap<>();
		d_lastUpdate = new ConcurrentHashMap<>();
		d_strmOut = new SerializedOutputStream(kb.getParams().out_sd_accumulated);		
		d_out = new CSVWriter();
	}
	

	public void open(Param params) throws FileNotFoundException {
		d_out.open(Output.openTxtStream(d_strmOut));
	}
	
	@Override
	public void close() throws IOException {
		d_out.close();
	}
	
	public void writeHeader() {
		//write the column headers		
		for (Header header : Header.values()) {
			d_out.add(header.get());
		}
		d_out.nextRow();
		d_out.flush();
	}
	
	//return the number of contacts accumulated for at least a given time and their IDs in a space separated string
	private Pair<Integer, String> filterToTime(Map<OccAgent, Double> agentSdMap, double minTime) {
		// The threshold is inclusive: with times {B: 75, C: 320.5, D: 12} and minTime 60 the
		// result has count 2 and the IDs of B and C, joined by single spaces in the collected
		// map's iteration order, not sorted.
		Map<OccAgent, Double> overTime = agentSdMap.entrySet().stream()
				.filter(entry -> entry.getValue() >= minTime)
				.collect(Collectors.toMap(Entry::getKey, Entry::getValue));			
		List<String> overTimeIds = overTime.keySet().stream()
				.map(agent -> Integer.toString(agent.getOcc().getId()))
				.collect(Collectors.toList());
		String ids = String.join(" ", overTimeIds);		
		return new Pair<Integer, String>(overTime.size(), ids);
	}
	
	/**
	 * Writes one row for every agent ever seen by update, including agents no longer active,
	 * because entries are never removed from d_data in this class.
	 */
	public void writeOuptut() {

		//ordered output
		List<OccAgent> sortedAgents = new ArrayList<OccAgent>(d_data.keySet());
		Collections.sort(sortedAgents, (k1, k2) -> Integer.compare(k1.getId(), k2.getId()));		
		for (OccAgent agent : sortedAgents) {
			
			d_out.add(agent.getOcc().getId());
			d_out.add(agent.getOcc().name);
			
			//group info, if available
			if (agent.getOcc().occupantGroup != null) {
				d_out.add(agent.getOcc().occupantGroup.getID());
			}
			else {
				d_out.addEmpty();
			}
			
			//social distance
			d_out.add(d_detectionRadius, 2);
			
			Map<OccAgent, Double> agentSdMap = d_data.get(agent);
			// Agents without contacts still get a full-width row: empty longest-contact cells,
			// plus zero counts with empty ID lists, keep the columns aligned with the header.
			if (agentSdMap == null || agentSdMap.isEmpty()) {
				d_out.addEmpty(); d_out.addEmpty(); d_out.addEmpty();
				d_out.add(0);
				d_out.addEmpty();
				d_out.add(0);
				d_out.addEmpty();
				d_out.nextRow();
				continue;
			}

			//rank in descending order to identify the longest contact
			List<OccAgent> contacts = new ArrayList<OccAgent>(agentSdMap.keySet());
			// Negating the comparison sorts by accumulated time, largest first; {B: 75, C: 320.5,
			// D: 12} puts C first, so C is reported as the longest contact with 320.50 s.
			contacts.sort((o1, o2) -> -Double.compare(agentSdMap.get(o1), agentSdMap.get(o2)));
			OccAgent longest = contacts.get(0);
			d_out.add(longest.getId());
			d_out.add(longest.getName());
			d_out.add(agentSdMap.get(longest), 2);

			Pair<Integer, String> over60 = filterToTime(agentSdMap, 60);
			d_out.add(over60.v1);
			d_out.add(over60.v2);

			Pair<Integer, String> over300 = filterToTime(agentSdMap, 300);
			d_out.add(over300.v1);
			d_out.add(over300.v2);

			d_out.nextRow();
		}
		d_out.flush();
	}
	
	
	/**
	 * forceUpdateAll bypasses the interval check, so every previously seen agent credits its full
	 * elapsed time however short.
	 */
	public void update(boolean forceUpdateAll) {
		// Per-call cache keyed by unordered pair, so a pair's social distance is computed once
		// even though both agents look each other up from different parallel tasks; it is sized to
		// the agent count, with concurrency level set to the processor count.
		ConcurrentMap<UnorderedPair<OccAgent, OccAgent>, Double> distMap = new ConcurrentHashMap<>(
				d_kb.getActiveAgents().size(), 0.75f, Runtime.getRuntime().availableProcessors()
		);
		d_kb.getActiveAgents().parallelStream()
			.forEach(agent -> {
				// An agent's first sighting only starts its clock; nothing is credited until a
				// later call, so contacts present at first sighting count from that moment.
				if (!d_data.containsKey(agent)) {  
					d_data.put(agent, new HashMap<>());
					d_lastUpdate.put(agent, d_kb.getCurrentSimTime());
					return;
				}
				
				double dt = d_kb.getCurrentSimTime() - d_lastUpdate.get(agent);
				// Skipped agents keep their old timestamp, so time carries over: after a step at
				// 10.0, a call at 10.3 is skipped and a call at 10.6 credits 0.6 s to each contact
				// in range.
				if (dt < UPDATE_INTERVAL & !forceUpdateAll) {
					return;
				}
				
				// Candidates come from a sphere of detection radius around the agent, excluding
				// the agent itself; the check below still rejects them when the path around an
				// obstruction is longer than the radius or non-finite.
				List<OccAgent> nearOccs = d_kb.findOccs((ITest) new BoundingSphere(agent.getPos(), d_detectionRadius), 
						OccLocator.exclude(agent, Filters.acceptAll()), true);
				
				Mesh m = d_kb.getMesh();						
				for (OccAgent nearOcc : nearOccs) {
					double distance = distMap.computeIfAbsent(
						new UnorderedPair<OccAgent, OccAgent>(agent, nearOcc),
						upair -> SocialDistanceTransientWriter.getSocialDistance(m, upair.v1, upair.v2, d_detectionRadius)
					);
					// dt is credited only on this agent's side; the contact's own map is credited
					// on its own schedule, so the two totals for a pair can differ.
					if (Double.isFinite(distance) && distance <= d_detectionRadius) {
						Map<OccAgent, Double> agentSdMap = d_data.get(agent);						
						Double prevDt = agentSdMap.get(nearOcc);
						if (prevDt == null) { prevDt = 0.0; }
						agentSdMap.put(nearOcc, prevDt + dt);
					}
				}					
				
				// Set even when no contact was in range, so the next dt is measured from this
				// step.
				d_lastUpdate.put(agent, d_kb.getCurrentSimTime());

			});
	}
	
	

}
