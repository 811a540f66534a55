package inferno.sim.output;

import static inferno.sim.output.WriterIntl.intl;

import inferno.data2.AttractorSim;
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
import java.util.function.Supplier;

/**
 * Writes the number of occupants
 * committed to each root attractor saved in the KB at each
 * time step. */
public class AttractorWriter implements Serializable, Closeable {
	static final long serialVersionUID = 1;

	private KB d_kb;

	/** Used to write data to output file */
	private final CSVWriter d_out;

	/** Output stream for the attractor data file */
	private final SerializedOutputStream d_stream;
	
	//// HEADER ===============================================================
	
    public enum Header implements Supplier<ColHeaderString> {
        TIME(intl ("Time (s)")),
        USAGE(intl ("Usage (occs)")); 
                
        public final ColHeaderString val;

        private Header(ColHeaderString val) {
            this.val = val;
        }
        
        @Override
        public String toString() {
            return val.toString();
        }

        @Override
        public ColHeaderString get() {
            return val;
        }
    }
	

	//// METHODS ====================================================================

	/** If a file should be written for the given KB. */
	public static boolean isEnabled (KB kb) {
		// No data put in this file if there are no root attractors
		// to track
		return !kb.getRootAttractors().isEmpty();
	}

	/**
	 * Create new AttractorWriter for the given KB.
	 * @param kb */
	public AttractorWriter (KB kb) {
		d_kb = kb;
		d_out = new CSVWriter();

		// Init stream to save data to disk
		d_stream = new SerializedOutputStream(kb.getParams().out_attractor_info);
	}
	
	public void open (Param params) throws FileNotFoundException {
		d_out.open(Output.openTxtStream(d_stream));
	}
	
	@Override
	public void close() throws IOException {
		d_out.close();
	}

	//// NON-STATIC METHODS =================================================

	/** Write the time column header and a usage column header for each root attractor. */
	public void writeHeader (KB kb) {

		d_out.add(Header.TIME.get());
		for (AttractorSim attr : d_kb.getRootAttractors()) {
			// There is one usage column for each root attractor, and it has no separate unit row.
			d_out.add (String.format("%s %s", attr.name, Header.USAGE.val.fileStr));
		}
		d_out.nextRow();
		d_out.flush();
	}

	/** Count the number of agents that are committed to each
	 * attractor saved in the KB, write that information to the
	 * file. */
	public void writeFrame (KB kb, double t) {

		// Time step
		d_out.add(t);
		
		// Count active occs assigned to each root attractor id
		int[] counts = new int[kb.getRootAttractors().size()]; 
		// Only active agents are counted. An agent with no attractor in use is not counted.
		for (OccAgent agent : kb.getActiveAgents()) {
			// Counts are indexed by root id, so each root attractor's id must be below the number
			// of root attractors.
			agent.getAiCore().getAttractorInUse(kb, agent).ifPresent(core -> counts[core.getRootId()]++);
		}
		
		// Write the number of occupant committed to each path for
		// each root attractor
		for (AttractorSim attr : d_kb.getRootAttractors()) {
			// Values are written in the same attractor order as the header, so each value lands
			// under its own column.
			d_out.add(counts[attr.getRootId()]);
		}

		// Write the row
		d_out.nextRow();
		d_out.flush();
	}
}
