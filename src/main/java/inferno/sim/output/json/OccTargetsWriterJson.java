/*
 * Records at each frame which occupant has reserved each occupancy target and whether it is in
 * use, then regroups those frames per target for the final file. isWriterEnabled turns the writer
 * on only when the KB has at least one target. writeFrame builds one time-stamped snapshot
 * covering all targets. consolidate reads the snapshots back and files each value under the target
 * name, then the field, then the time.
 */
package inferno.sim.output.json;

import inferno.data2.OccTarget;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Param;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import thunderheadeng.util.theUtil;

// @off
public class OccTargetsWriterJson extends AJsonInfoWriter {
	
	/** Returns true if the writer should be run, else false */
	public static boolean isWriterEnabled (KB kb) { return !kb.getOccTargets().getAll().isEmpty(); }

	
	/**
	 * JSON field names; get() and toString() return the same string.
	 */
	private static enum Keys implements Supplier<String>{
		RESERVED_BY_NAME                   ("reservedBy"          ),
		RESERVED_BY_ID                     ("reservedById"        ),
		TARGETS                            ("targets"             ),
		TIME                               ("time"                ),
		USING                              ("using"               ),
		;

		private final String d_val;

		Keys(String val){
			d_val = val;
		}
		public String toString(){
			return d_val.toString();
		}
		@Override public String get() { return d_val; }
	}
	
	 
	public OccTargetsWriterJson(KB kb) {
		super(kb, true);
	}

	@Override
	public void open (double t, Param params) throws IOException {
		getWriter().open(t, new File(params.out_occtargets_json));
	}
	
	@Override
	public void writeFrame (double t) {
		LinkedHashMap<String, Object> timeStep = new LinkedHashMap<String, Object>();
		timeStep.put(Keys.TIME.get()    , t);
		
		LinkedHashMap<String, Object> targets = new LinkedHashMap<String, Object>();
		
		// track which targets have which occs
		OccAgent[] reservations = new OccAgent[getKb().getOccTargets().getAll().size()];
		// Both arrays are indexed by target.id, so ids must run from 0 to one less than the target
		// count. If two agents reserve the same target, the one later in getActiveAgents order is
		// the one recorded.
		boolean[] using = new boolean[getKb().getOccTargets().getAll().size()];
		
		for(OccAgent agent : getKb().getActiveAgents()){
			for(OccTarget target : getKb().getOccTargets().getReservations(agent)){
				reservations[target.id] = agent;
			}
			
			// A target is marked used when an active agent's AI core reports it as that agent's
			// target in use.
			agent.getAiCore().getOccTargetInUse(getKb(), agent).ifPresent(loc->using[loc.id] = true);
		}
		
		for(OccTarget target : getKb().getOccTargets().getAll()){
			OccAgent reservingAgent = reservations[target.id];
			
			// Unreserved targets get empty strings for both reservation fields.
			theUtil.mapPutSubObject(targets, target.name, Keys.RESERVED_BY_NAME   .get(), reservingAgent != null ? reservingAgent.getName() : "");
			theUtil.mapPutSubObject(targets, target.name, Keys.RESERVED_BY_ID     .get(), reservingAgent != null ? String.valueOf(reservingAgent.getId()) : "");
			theUtil.mapPutSubObject(targets, target.name, Keys.USING              .get(), using[target.id]);
		}
		
		timeStep.put(Keys.TARGETS.get(), targets);
		getWriter().add(timeStep);
	}

	/** Regroups the per-frame data by target name, then by value key and time */
	@Override
	public void consolidate () { 
		ArrayList<Map<String, Object>> tempData = getWriter().readTempJsonData();
		LinkedHashMap<String, Object> finalData = new LinkedHashMap<>();
		
		for(Map<String, Object> frame : tempData){
			// The inner key is String.valueOf of the frame time. For example, a frame at 2.0 with
			// target A unreserved and unused files A, using, 2.0 as false and A, reservedBy, 2.0
			// as an empty string.
			double time = (Double) frame.get(Keys.TIME.get());
			Map<String, Object> targets = (Map<String, Object>) frame.get(Keys.TARGETS.get());
			
			for(Map.Entry<String, Object> entry : targets.entrySet()){
				String name = entry.getKey();
				Map<String, Object> data = (Map<String, Object>) entry.getValue();
				
				// Reusing a target's existing map lets later frames add their times to it; targets
				// that share a name merge into one entry.
				LinkedHashMap<String, Object> existingTargetData = finalData.containsKey(name) ?
						(LinkedHashMap<String, Object>) finalData.get(name) :
							new LinkedHashMap<String, Object>();
				
				for(Map.Entry<String, Object> vals : data.entrySet()){					
					theUtil.mapPutSubObject(existingTargetData, vals.getKey(), String.valueOf(time), vals.getValue());
				}
				
				finalData.put(name, existingTargetData);
			}
		}
		
		getWriter().add(finalData);
	}
}
// @on
