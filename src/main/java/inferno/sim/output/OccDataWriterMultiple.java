package inferno.sim.output;

import inferno.data2.Tag;
import inferno.io.CSVWriter;
import inferno.io.SerializedOutputStream;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Output;
import inferno.sim.Param;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Writes an occupant simulation output data file for each agent.
 *
 */
public class OccDataWriterMultiple extends AOccDataWriter {

    private static final long serialVersionUID = 1L;

    /** reference to the knowledge base */
    private final KB d_kb;
    /** map of agents to writers */
    private Map<OccAgent, Writer> d_occDataWriters;

    /**
     * Creates a new writer targeting the specified sim knowledge base.
     *
     * @param kb The knowledge base
     */
    public OccDataWriterMultiple(KB kb) {
        d_kb = kb;

        // build a map of occs to writers
        d_occDataWriters = new LinkedIdentityHashMap<>();
        // One writer per filtered agent, kept in insertion order so files are handled in a stable
        // order.
        for (OccAgent oa : filterAgents(d_kb.getAgents())) {
            d_occDataWriters.put(oa, new Writer(d_kb, oa));
        }
    }

    @Override
    public void open(Param params) throws FileNotFoundException {
        // A failing open stops the loop, leaving later writers unopened.
        for (Writer writer : d_occDataWriters.values()) {
            writer.open(params);
        }
    }

    @Override
    public void close() {
        for (Writer writer : d_occDataWriters.values()) {
            writer.close();
        }
    }

    @Override
    public void writeHeader() {
        for (Writer writer : d_occDataWriters.values()) {
            writer.writeHeader();
        }
    }

    @Override
    public void writeFrame(double t, boolean removeFinished) {
        // The iterator is used so finished agents can be removed while looping without a
        // concurrent modification error.
        for (Iterator<Writer> it = d_occDataWriters.values().iterator(); it.hasNext();) {
            Writer writer = it.next();
            // The finishing frame is still written before the file is closed, so each file ends
            // with the agent's done state.
            writer.writeFrame(t);
            if (removeFinished && writer.getAgent().isDone()) {
                // close the output file
                writer.close();
                // get rid of the writer
                it.remove();
            }
        }
    }

    @Override
    public void addAgents(double t, Collection<OccAgent> agents) {
        // Agents rejected by the filter get no file at all.
        agents = filterAgents(agents);
        Param d_param = d_kb.getParams();
        for (OccAgent newAgent : agents) {
            // A late agent gets its header and first frame straight away, since the shared
            // writeHeader call has already run.
            Writer newWriter = new Writer(d_kb, newAgent);
            try {
                newWriter.open(d_param);
                newWriter.writeHeader();
                newWriter.writeFrame(t);
                // An agent already done on arrival gets a one-frame file that is closed at once
                // and never tracked.
                if (!newWriter.getAgent().isDone()) {
                    d_occDataWriters.put(newWriter.getAgent(), newWriter);
                } else {
                    newWriter.close();
                }
            } catch (FileNotFoundException e) {
                d_param.err.println(e.getLocalizedMessage());
            }
        }
    }

    /**
     * An individual occupant writer.
     *
     */
    private static class Writer implements Serializable, Closeable {

        private static final long serialVersionUID = 1L;
        /** reference to the knowledge base */
        private KB d_kb;
        private OccAgent d_oa;
        private final SerializedOutputStream d_stream;
        private final CSVWriter d_out;
        /** cached list of possible tags */
        private transient List<Tag> d_tags;

        /**
         * Create an output data writer for the specified agent.
         *
         * @param kb The sim knowledge base
         * @param oa The occupant
         */
        public Writer(KB kb, OccAgent oa) {
            d_kb = kb;
            d_oa = oa;
            d_out = new CSVWriter();
            String fn = kb.getParams().out_occ_individual;
            // The "{id}" placeholder becomes the occupant id zero-padded to five digits plus its
            // name, e.g. id 42 named "A" gives "00042_A".
            fn = fn.replace("{id}", String.format("%05d_%s",
                    d_oa.getOcc().id,
                    d_oa.getOcc().name));
            d_stream = new SerializedOutputStream(fn);
            // Tags are worked out once per writer so every frame uses the same column set as the
            // header.
            d_tags = calcPossibleTags();
        }

        /**
         * The tag list is transient, so it is rebuilt after deserialization from the restored
         * knowledge base and agent.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            d_tags = calcPossibleTags();
        }

        /**
         * Calculates the list of tags that may be possible on the agent.
         */
        private List<Tag> calcPossibleTags() {
            Set<Tag> tags = new LinkedIdentityHashSet<>();
            OccDataWriterMultiple.calcPossibleTags(d_kb, Collections.singleton(d_oa), tags);
            return new ArrayList<>(tags);
        }

        /**
         * Writes the header to the data file.
         */
        private void writeHeader() {
            OccDataWriterMultiple.writeHeader(d_out, d_kb, d_tags);
        }

        public OccAgent getAgent() {
            return d_oa;
        }

        public void open(Param params) throws FileNotFoundException {
            d_out.open(Output.openTxtStream(d_stream));
        }

        @Override
        public void close() {
            d_out.close();
        }

        /**
         * Write output data.
         *
         * @param t current sim time
         */
        public void writeFrame(double t) {
            OccDataWriterMultiple.writeFrame(d_out, d_kb, t, d_oa, d_tags);
            // Flushed every frame so the file stays current while the sim runs.
            d_out.flush();
        }

    }

}
