package inferno.sim.output;

import inferno.data2.Tag;
import inferno.io.CSVWriter;
import inferno.io.SerializedOutputStream;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.Output;
import inferno.sim.Param;
import inferno.sim.occsource.OccSource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Writes an occupant simulation output data file containing information for all
 * agents.
 * 
 */
public class OccDataWriterSingle extends AOccDataWriter {

    private static final long serialVersionUID = 1L;
    /** reference to the knowledge base */
    private final KB d_kb;
    /** list of agents to write data for */
    private Set<OccAgent> d_agents;
    private final SerializedOutputStream d_stream;
    /** stream open out ouput file */
    private final CSVWriter d_out;
    /** cached list of all possible tags */
    private transient List<Tag> d_tags;

    /**
     * Create a new writer targeting the specified sim knowledge base.
     * @param kb The knowledge base
     */
    public OccDataWriterSingle(KB kb) {
        d_kb = kb;
        // define the agents that this writer will query for information
        d_agents = new LinkedIdentityHashSet<>(filterAgents(kb.getActiveAgents()));
        // The column set is fixed for the whole file, so it must already cover tags that may
        // appear on any agent, including later ones.
        d_tags = calcSingleFileTags(d_kb, d_agents);
        String fn = kb.getParams().out_occ_detailed;
        d_stream = new SerializedOutputStream(fn);
        d_out = new CSVWriter();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The tag list is transient, so after deserialization it is rebuilt from the restored
        // fields.
        d_tags = calcSingleFileTags(d_kb, d_agents);
    }

    /**
     * Calculates the list of tags that may be possible on any of the agents.
     *
     * @param kb       knowledge base
     * @param agents   agents the writer will provide data for
     */
    private static List<Tag> calcSingleFileTags(KB kb, Collection<OccAgent> agents) {
        Set<Tag> tags = new LinkedIdentityHashSet<>();
        calcPossibleTags(kb, agents, tags);

        // print extra results might be turned on for select agents in the run.
        // Get all conditional extra tag outputs from all agents because
        // this may get added on an individual agent level even if all other
        // agents are set to false.
        for (OccSource source : kb.getOccSources()) {
            // In participant output file, determine if print-extra is possible.  All bools
            // in print-extra-output should be false for "false" and OR all values of 
            // the set for additions just in case.
            boolean[] mayOutput = { false };
            try {
                source.getFutureProfileValues(OccProfileSim.PROP_PRINT_EXTRA_OUTPUT, printExtra -> {
                    HashSet<?> s = printExtra.getUnique(HashSet.class);
                    if (s.contains(Boolean.TRUE)) {
                        mayOutput[0] = true;
                        // Throwing ends the scan at the first TRUE value; the catch below absorbs
                        // it. Any other RuntimeException thrown inside the scan is absorbed too.
                        throw new RuntimeException();
                    }
                });
            } catch (RuntimeException e) {
                // just get out once mayOutput is true
            }
            // Behavior tags are added for every behavior of a source that might print extra
            // output, even if only some of its agents do.
            if (mayOutput[0]) {
                // Go through behaviors.  If triggers, attractors and attractor resets are
                // possible, add in the relevant columns.
                for (BehaviorSim behavior : source.getBehaviors()) {
                    getPossibleTags(behavior, tags);
                }
            }

        }
        return new ArrayList<>(tags);
    }

    @Override
    public void open(Param params) throws FileNotFoundException {
        d_out.open(Output.openTxtStream(d_stream));
    }

    @Override
    public void close() {
        d_out.close();
    }

    /**
     * Writes the header line at the top of the data file.
     */
    @Override
    public void writeHeader() {
        writeHeader(d_out, d_kb, d_tags);
    }

    /**
     * Write output data across all active agents.
     *
     * @param t current sim time
     * @param removeFinished flag indicating whether agents that are done during this frame should be removed from
     *                  the writer
     */
    @Override
    public void writeFrame(double t, boolean removeFinished) {
        // The iterator is used so finished agents can be removed while looping.
        for (Iterator<OccAgent> it = d_agents.iterator(); it.hasNext(); ) {
            OccAgent agent = it.next();
            writeFrame(d_out, d_kb, t, agent, d_tags);
            // A finished agent still gets its final row before it stops being tracked.
            if (removeFinished && agent.isDone()) {
                it.remove();
            }
        }
    }

    /**
     * Write output data for a single agent.
     *
     * @param t       current sim time
     * @param agent   occupant agent to write data for
     */
    private void writeFrame(double t, OccAgent agent) {
        writeFrame(d_out, d_kb, t, agent, d_tags);
    }

    @Override
    public void addAgents(double t, Collection<OccAgent> agents) {
        agents = filterAgents(agents);
        for (OccAgent agent : agents) {
            // New agents get a row at the time they arrive; those already done get only that row
            // and are not tracked.
            writeFrame(t, agent);
            if (!agent.isDone()) {
                d_agents.add(agent);
            }
        }
    }

}
