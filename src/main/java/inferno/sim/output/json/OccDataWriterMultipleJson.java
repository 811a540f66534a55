package inferno.sim.output.json;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Param;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one single-occupant writer per tracked agent so that each occupant gets its own file.
 */
public class OccDataWriterMultipleJson extends AOccDataWriterJson {
// @on

	/** A map of each agent being tracked to a single-occupant writer */
	private Map<OccAgent, OccDataWriterSingleJson> d_writers = new LinkedHashMap<>();

	/**
	 * Creates a new data writer
	 * 
	 * @param kb the kb to get initial agents from
	 */
	public OccDataWriterMultipleJson(KB kb) {
		// Only agents that pass filterAgents get a writer.
		super(kb, true);

		// we'll only add occupants that haven't requested not to be tracked
		for (OccAgent oa : filterAgents(kb.getActiveAgents())) {
			OccDataWriterSingleJson writer = new OccDataWriterSingleJson(kb, false);
			writer.addAgent(oa);
			d_writers.put(oa, writer);
		}
	}

	/**
	 * Returns a list of all the files that may be created by this and its generated sub-writers for this run
	 * 
	 * @param kb the kb to get agent list from
	 * @return a list of file names
	 */
	public static List<String> getAllFileNames (KB kb) {
		ArrayList<String> filenames = new ArrayList<>();

		for(OccAgent oa : kb.getAllAgentsEver()) {
			// The file name replaces "{id}" with the occupant id zero-padded to 5 digits, an
			// underscore and the name; for example, id 42 named "A" gives "00042_A". The same
			// pattern is used in open and addAgents and must stay identical there.
			String fn = kb.getParams().out_occ_individual_json.replace("{id}", String.format("%05d_%s", oa.getOcc().getId(), oa.getOcc().name));
			filenames.add(fn);
		}

		return filenames;
	}

	@Override
	public void open (double t, Param params) throws IOException {
		for(Map.Entry<OccAgent, OccDataWriterSingleJson> entry : d_writers.entrySet()){
			OccAgent oa = entry.getKey();
			OccDataWriterSingleJson writer = entry.getValue();
			
			String fn = params.out_occ_individual_json.replace("{id}", String.format("%05d_%s", oa.getOcc().getId(), oa.getOcc().name));
			writer.open(t, fn);
		}
	}

	/** Adds all provided agents to be tracked */
	@Override
	public void addAgents (double t, Collection<OccAgent> agents) {
		// Late-added agents get their file opened right away with forceOpen and have their first
		// frame written at once.
		agents = filterAgents(agents);
		
		for(OccAgent oa : agents){
			// can only do one file per occupant
			OccDataWriterSingleJson newWriter = new OccDataWriterSingleJson(getKb(), false);

			Param params = getKb().getParams();
			
			try {
				newWriter.addAgent(oa);

				String fn = params.out_occ_individual_json.replace("{id}", String.format("%05d_%s", oa.getOcc().getId(), oa.getOcc().name));
				newWriter.forceOpen(fn);

				newWriter.writeFrame(t, false);
				// An agent that is already done keeps only that first frame; its file is
				// consolidated and closed immediately, and it is never stored in the map.
				if(! oa.isDone()){
					// put this writer back into the map for future use
					d_writers.put(oa, newWriter);
				}
				else{
					// if we can't track any more, print what we have and get rid of it
					newWriter.consolidate();
					newWriter.close();
				}
			} catch (IOException e) {
				// An I/O failure for one agent is reported, and the remaining agents are still
				// processed.
				params.err.println(e.getLocalizedMessage());
			}
		}
	}

	/** {@inheritDoc} Writes a frame with each sub-writer, closing those whose agent is done */
	@Override
	public void writeFrame (double t, boolean deleteFinished) {
		Iterator<Map.Entry<OccAgent, OccDataWriterSingleJson>> it = d_writers.entrySet().iterator();
		
		while(it.hasNext()){
			Map.Entry<OccAgent, OccDataWriterSingleJson> entry = it.next();
			OccAgent oa = entry.getKey();
			OccDataWriterSingleJson writer = entry.getValue();
			
			writer.writeFrame(t, deleteFinished);
			
			// A writer is consolidated before it is closed so that its grouped output is written
			// before the file ends.
			if(deleteFinished && oa.isDone()){
				writer.consolidate();
				writer.close();
				
				// The iterator removal already drops the entry, so the following map remove finds
				// nothing.
				it.remove();
				d_writers.remove(oa);
			}
		}
	}

	/** {@inheritDoc} Calls consolidate on each sub-writer */
	@Override
	public void consolidate () {
		for(OccDataWriterSingleJson writer : d_writers.values()){
			writer.consolidate();
		}
	}
	
	/** {@inheritDoc} Calls close on each sub-writer */
	@Override
	public void close () {
		// The base writer is closed first, then each sub-writer that is still open.
		super.close();
		
		for(OccDataWriterSingleJson writer : d_writers.values()){
			writer.close();
		}
	}
	
	
	
// @formatter:on
}
