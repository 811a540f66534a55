/*
 * Writes a per-frame CSV showing, for every occupant target, which active agent has reserved it
 * and whether it is currently in use. `writeHeader` writes a time column plus three columns per
 * target. Each `writeFrame` call then writes one row by polling all active agents for their
 * reservations and current use. The expected call order is `open`, `writeHeader`, repeated
 * `writeFrame`, then `close`. `isEnabled` reports false when the knowledge base has no occupant
 * targets.
 */
package inferno.sim.output;

import static inferno.sim.output.WriterIntl.intl;

import inferno.data2.OccTarget;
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
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Writes the occupant targets (all types) information at each frame in the sim.
 *
 */
public class OccTargetsWriter implements Serializable, Closeable {

    static final long serialVersionUID = 1L;

    private KB d_kb;
    private final CSVWriter d_out;
    private final SerializedOutputStream d_stream;

    /** column headers */
    public static enum Header implements Supplier<ColHeaderString> {
        /**
         * `perLoc` false means the column is written once per row; true means it is repeated for
         * every target.
         */
        TIME(intl("Time (s)"), false),
        // Columns per occupant target
        RESERVED_BY_NAME(intl("reserved_by"), true),
        RESERVED_BY_ID(intl("reserved_by_id"), true),
        IN_USE(intl("in_use"), true);

        public final ColHeaderString val;
        public final boolean perLoc;

        private Header(ColHeaderString val, boolean loc) {
            this.val = val;
            this.perLoc = loc;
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

    public static boolean isEnabled(KB kb) {
        return !kb.getOccTargets().getAll().isEmpty();
    }

    public OccTargetsWriter(KB kb) {
        d_kb = kb;
        d_out = new CSVWriter();
        d_stream = new SerializedOutputStream(kb.getParams().out_occtargets_info);
    }

    public void open(Param params) throws FileNotFoundException {
        d_out.open(Output.openTxtStream(d_stream));
    }

    @Override
    public void close() throws IOException {
        d_out.close();
    }

    public void writeHeader(KB kb) {

        d_out.add(Header.TIME.get());

        // The filter keeps enum declaration order, so each target's header columns follow the same
        // name, id, in_use order that `writeFrame` writes.
        List<Header> perLocHeaders = Stream.of(Header.values())
                .filter(h -> h.perLoc)
                .collect(Collectors.toList());

        // Targets must be iterated here in the same order as the data loop in `writeFrame`, or
        // values would land under the wrong headers.
        for (OccTarget target : d_kb.getOccTargets().getAll()) {
            for (Header header : perLocHeaders) {
                d_out.add(String.format("%s %s", target.name, header.val.fileStr));
            }
        }

        d_out.nextRow();
        d_out.flush();
    }

    public void writeFrame(KB kb, double t) {

        d_out.add(t);

        // Both arrays are indexed by `target.id`, so every target id must lie between 0 and the
        // target count minus one.
        OccAgent[] reservations = new OccAgent[kb.getOccTargets().getAll().size()];
        boolean[] using = new boolean[kb.getOccTargets().getAll().size()];
        for (OccAgent agent : kb.getActiveAgents()) {
            for (OccTarget target : kb.getOccTargets().getReservations(agent)) {
                // If two active agents reserve the same target, the one visited later in
                // `getActiveAgents` order is the one recorded.
                reservations[target.id] = agent;
            }

            // we need to poll instead of remembering previous use reservations since it's possible the agent could
            // go directly to another target.
            agent.getAiCore().getOccTargetInUse(kb, agent)
                    .ifPresent(loc -> using[loc.id] = true);
        }

        for (OccTarget target : d_kb.getOccTargets().getAll()) {
            // An unreserved target writes empty name and id cells, and its in_use value stays at
            // the array default of false.
            OccAgent ragent = reservations[target.id];
            d_out.add(ragent != null ? ragent.getName() : "");
            d_out.add(ragent != null ? ragent.getId() : "");
            d_out.add(using[target.id]);
        }

        // Each frame's row is flushed at once, so the file stays current while the sim runs.
        d_out.nextRow();
        d_out.flush();
    }
}
