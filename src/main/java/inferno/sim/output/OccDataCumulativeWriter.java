/*
 * Writes an end-of-run CSV summary with one row per occupant agent ever simulated. The `write`
 * method first picks the non-predefined tags that any agent ever gained or lost, then writes a
 * header row, then writes one data row per agent. Each row holds fixed timing, congestion,
 * distance, trigger and target statistics, followed by tag columns in the same order as the
 * header. The expected call order is `open`, then `write`, then `close`, all on the same
 * `CSVWriter`.
 */
package inferno.sim.output;

import inferno.data2.PredefTag;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.io.CSVWriter;
import inferno.io.SerializedOutputStream;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccStats;
import inferno.sim.Output;
import inferno.sim.Param;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a cumulative results summary for the occupant agents.
 */
public class OccDataCumulativeWriter {

    /** open the stream */
    public static CSVWriter open(Param params) throws FileNotFoundException {
        CSVWriter out = new CSVWriter();
        out.open(Output.openTxtStream(new SerializedOutputStream(params.out_occ_cumulative)));
        return out;
    }

    public static void close(CSVWriter out) {
        out.close();
    }

    /**
     * Records whether any agent was ever tagged and whether any was ever untagged, so `write` can
     * decide how many columns this tag gets.
     */
    public static class TagSummary {
        public final Tag tag;
        public final boolean tagged;
        public final boolean untagged;

        public TagSummary(Tag tag, boolean tagged, boolean untagged) {
            this.tag = tag;
            this.tagged = tagged;
            this.untagged = untagged;
        }
    }

    /**
     * Writes the final output at the end of a sim run. Contains one row of data
     * per agent, as summary information.
     *
     * @param out
     * @param kb
     * @param stats
     */
    public static void write(CSVWriter out, KB kb, OccStats stats) {

        // The list is built once so that the header loop and the per-agent loop walk the same tags
        // in the same order and produce the same column count.
        List<TagSummary> tagSummaries = new ArrayList<>();
        for (Tag tag : kb.getTags()) {
            // Predefined tags are skipped here; the exited tag is reported instead through the
            // fixed exit time column.
            if (tag.isPredefined()) {
                continue;
            }
            boolean everTagged = tag.getAnyWereEverTagged();
            boolean everUntagged = tag.getAnyWereEverUntagged();

            if (!everTagged && !everUntagged) {
                // skip irrelevant tags
                continue;
            }

            tagSummaries.add(new TagSummary(tag, everTagged, everUntagged));
        }

        // An agent's exit time is the last time it received this predefined tag.
        final Tag exitTag = kb.getPredefTag(PredefTag.EXITED);

        out.add("id");
        out.add("name");
        out.add("exit time(s)");
        out.add("active time(s)");
        out.add("congestion time total(s)");
        out.add("congestion time max continuous(s)");
        out.add(String.format("%s congestion time", Tri.Terrain.OPEN.description));
        out.add(String.format("%s congestion time", Tri.Terrain.STAIR.description));
        out.add(String.format("%s congestion time", Tri.Terrain.RAMP.description));
        out.add("start time(s)");
        out.add("finish time(s)");
        out.add("distance (m)");
        out.add("num triggers used");
        out.add("trigger time(s)");
        out.add("num occ targets used");
        out.add("occ target time(s)");

        // A tag that was both tagged and untagged gets three columns: total, last tagged and last
        // untagged. A tag that saw only one of these gets a single column. The data loop below
        // must emit values in exactly this pattern.
        for (TagSummary tag : tagSummaries) {
            String name = tag.tag.name;
            // write out the time spent on the tag, and time spent untagged since inactive
            if (tag.tagged && tag.untagged) {
                out.add(String.format("%s time total(s)", name));
                out.add(String.format("tag:%s time last(s)", name));
                out.add(String.format("untag:%s time last(s)", name));
            } else if (tag.tagged) {
                out.add(String.format("%s time(s)", name));
            } else if (tag.untagged) {
                out.add(String.format("untag:%s time(s)", name));
            }
        }
        out.nextRow();
        out.flush();

        // The current sim time is used so that `getTAccum` can include time accumulated up to now
        // for agents that are still tagged.
        double currTime = kb.getCurrentSimTime();

        // The sixteen fixed values below match the sixteen fixed header columns in order; most are
        // written with 3 decimal places.
        for (OccAgent oa : stats.getAllAgentsEver(kb)) {
            out.add(oa.getId());
            out.add(oa.getOcc().name);
            out.add(exitTag.getInfo(oa).tLastTagged, 3);
            out.add(stats.getActiveTime(oa), 3);
            out.add(stats.getSlowTimeTotal(oa), 3);
            out.add(stats.getSlowTimeMc(oa), 3);
            out.add(stats.getOpenSlowTimeTotal(oa), 3);
            out.add(stats.getStairsSlowTimeTotal(oa), 3);
            out.add(stats.getRampsSlowTimeTotal(oa), 3);
            out.add(stats.getStartTime(oa), 3);
            out.add(stats.getFinishTime(oa), 3);
            out.add(stats.getTravelDistance(oa), 3);
            out.add(stats.getNumAttractorsUsed(oa));
            out.add(stats.getTotalAttractorTime(oa), 3);
            out.add(stats.getNumOccTargetsUsed(oa));
            out.add(stats.getTotalOccTargetTime(oa), 3);

            for (TagSummary tag : tagSummaries) {
                Tag.Info ti = tag.tag.getInfo(oa);
                // For a tag with both flags set, this chain of ifs writes three values
                // (accumulated, last tagged, last untagged), matching the three header columns.
                // With only one flag set, it writes one value.
                if (tag.tagged && tag.untagged) {
                    out.add(ti.getTAccum(currTime), 3);
                }
                if (tag.tagged) {
                    out.add(ti.tLastTagged, 3);
                }
                if (tag.untagged) {
                    // Standardize the format
                    // tLastUntagged will be 0 when no agent has ever been untagged so normalize to NaN
                    out.add(ti.tLastUntagged == 0d ? Double.NaN : ti.tLastUntagged, 3);
                }
            }

            out.nextRow();
        }

        // The final flush pushes out all agent rows; the stream stays open until `close` is
        // called.
        out.flush();
    }
}
