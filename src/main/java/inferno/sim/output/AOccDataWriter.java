package inferno.sim.output;

import static inferno.sim.output.WriterIntl.intl;

import inferno.data2.AttractorSim;
import inferno.data2.OccTarget;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.ai.IGoal;
import inferno.io.CSVWriter;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccEnvData;
import inferno.sim.OccEnvData.QInfo;
import inferno.sim.output.WriterIntl.ColHeaderString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.theUtil;

/**
 * Extend this to write occ data to file
 */
public abstract class AOccDataWriter implements IOccDataWriter {
    private static final long                        serialVersionUID = 1L;

    /** Cols in results output file */
    public enum Header implements Supplier<WriterIntl.ColHeaderString> {
        // @formatter:off
        TIME          (intl("t"), intl("s")),
        ID            (intl("id"), null),
        NAME          (intl("name"), null),
        ACTIVE        (intl("active"), null),
        X             (intl("x"), intl("m")),
        Y             (intl("y"), intl("m")),
        Z             (intl("z"), intl("m")),
        V             (intl("v"), intl("m/s")),
        DIST          (intl("distance"), intl("m")),
        LOC           (intl("location"), null),
        LOC_TYPE      (intl("terrain type"), null),
        ATTRACTOR     (intl("trigger"), null),
        OCCTARGET     (intl("occupant_target"), null)
        // @formatter:on
        ;

        public final ColHeaderString name;
        /** Unit to be saved in CSV output file; may be null. */
        public final ColHeaderString unit;

        private Header(ColHeaderString n, ColHeaderString u) {
            name = n;
            unit = u;
        }

        public String toString() {
            return name.toString();
        };

        @Override
        public ColHeaderString get() {
            return name;
        }
    }
    
    protected static boolean testOutput (OccAgent agent) {
        // Only occupants whose outputTimeHistory is positive get their time history written.
        return agent.getOcc().outputTimeHistory > 0;
    }
    
    protected static Collection <OccAgent> filterAgents (Collection <OccAgent> agents) {
        return theUtil.<OccAgent>filter(agents, AOccDataWriter::testOutput);
    }
    
    protected static void writeHeader (CSVWriter d_out, KB d_kb, List<Tag> d_tags) {

        // 2D headers
        List<String> h1 = initList(Header.values().length, "");
        List<String> h2 = initList(Header.values().length, "");

        // Init standard columns
        TriConsumer<Integer, String, String> add = (col, colName, colUnit) -> {
            h1.set(col, colName);
            h2.set(col, colUnit);
        };
        for (Header header : Header.values()) {
            // Standard columns go in by ordinal, so each position matches the order writeFrame
            // writes them in. Reordering Header requires reordering writeFrame too.
            add.accept(header.ordinal(), header.name.fileStr, (header.unit != null) ? header.unit.fileStr : "");
        }

        // Tags section
        for (Tag tag : d_tags) {
            // Tag and environment columns are added after the standard ones. Their order must
            // match the loops in writeFrame.
            h1.add(tag.name);
            h2.add("");
        }

        // Environment columns if any
        OccEnvData occEnv = d_kb.getOccEnvData();
        final Map<String, QInfo> quantities = occEnv.getSupportedQuantities();
        for (QInfo qi : quantities.values()) {
            h1.add(qi.fdsName);
            h2.add(qi.unit);
        }

        // Write the header rows
        for (String header : h1) {
            d_out.add(header);
        }
        d_out.nextRow();
        for (String header : h2) {
            d_out.add(header);
        }
        d_out.nextRow();
        d_out.flush();
        

    }
    
    protected static <T> List<T> initList(int size, T initVal) {
        List<T> items = new ArrayList<>(size);
        for (int m = 0; m < size; m++) {
            items.add(initVal);
        }
        return items;
    }

    /**
     * Adds to the given set all tags that may be present in the current simulation. <br>
     */
    protected static void calcPossibleTags(KB kb, Collection<OccAgent> occs, Set<Tag> tags) {

        // Add node and attractor occ tags
        tags.addAll(kb.getNodeOccTags());
        tags.addAll(kb.getAttractorOccTags());

        // Collect the tags referenced within each distinct behavior
        Set<Tag> allCustomTags = kb.getTags().stream().filter(t -> !t.isPredefined()).collect(Collectors.toCollection(LinkedIdentityHashSet::new));
        // Each behavior is searched for tags only once, even when many occupants share it. The
        // check is by identity, not by equals.
        Set<BehaviorSim> visitedBehaviors = new IdentityHashSet <BehaviorSim>(); 
        for (OccAgent oa: occs) {
            if (visitedBehaviors.add(oa.getOcc().behavior)) {
                getPossibleTags(oa.getOcc().behavior, tags);
            }
            
            // Also, look for custom tags the occupant already has
            for (Iterator<Tag> tagIt = allCustomTags.iterator(); tagIt.hasNext();) {
                Tag tag = tagIt.next();
                if (tag.isTagged(oa)) {
                    tags.add(tag);
                    // Once a custom tag is found it is removed, so later occupants are not tested
                    // for it again.
                    tagIt.remove();
                }
            }
        }
    }
    
    /**
     * Updates the given set with all tags referenced within a behavior.
     * @param behavior
     * @param tags
     */
    protected static void getPossibleTags(BehaviorSim behavior, Set<Tag> tags) {
        Consumer<? super Tag> addTags = tags::add;
        for (IGoal goal : behavior.deepFlatten(IGoal.class)) {
            goal.getTagRefs(addTags);
        }
    }
    
    protected static void writeFrame (CSVWriter d_out, KB d_kb, double t, OccAgent d_oa, List<Tag> d_tags) {
        d_out.add(t);
        d_out.add(d_oa.getId());
        d_out.add(d_oa.getOcc().name);
        d_out.add(d_oa.isActive());

        // Occupant location and speed
        Point3d displayPos = d_oa.getOcc().getDisplayLoc();

        d_out.add(displayPos.x);
        d_out.add(displayPos.y);
        d_out.add(displayPos.z);
        // The speed written is the length of the adjusted velocity vector.
        d_out.add(d_oa.getVelAdjusted (d_kb).length());
        d_out.add(d_oa.getOcc().totalDistanceMeters);

        // Current node occupant is on
        if (d_oa.getOcc().curNode != null) {
            d_out.add (d_oa.getOcc().curNode.annotatedName);
            d_out.add (d_oa.getOcc().curNode.getTerrain().description);
        }
        else {
            d_out.addEmpty();
            // With no current node, the location is left empty and the terrain is written as open.
            d_out.add (Tri.Terrain.OPEN.description);
        }

        // What attractor occupant is following as part of his behavior, if any
        Optional<AttractorSim> attr = d_oa.getAiCore().getAttractorInUse (d_kb, d_oa);
        if (attr.isPresent()) {
            d_out.add(attr.get().name);
        }
        else {
            d_out.addEmpty();
        }

        // What occupant target the occupant is trying to move to, if any
        Optional<OccTarget> otarget = d_oa.getAiCore().getOccTargetInUse (d_kb, d_oa);
        if (otarget.isPresent()) {
            d_out.add(otarget.get().name);
        }
        else {
            d_out.addEmpty();
        }

        // The tag columns are fixed when the header is written. A custom tag outside that list
        // would have no column, so it fails this assertion.
        assert getUnexpectedTag (d_kb, d_oa, d_tags) == null : "The agent was tagged with an unexpected tag: " + getUnexpectedTag (d_kb, d_oa, d_tags);

        // Write whether the agent has each of the analysis tags
        for (Tag tag : d_tags) {
            d_out.add(tag.isTagged(d_oa));
        }

        // Environment columns if any
        OccEnvData occEnv = d_kb.getOccEnvData();
        final Map<String, QInfo> quantities = occEnv.getSupportedQuantities();
        Map<QInfo, Double> envValues = occEnv.getValues(d_oa.getOcc());
        for (QInfo qi : quantities.values()) {
            // Environment values are written only while t is before the end time of the FDS
            // output. Later rows get empty cells, so the column count stays the same.
            if (t < d_kb.getFdsOutputData().getEndTime()) {
                d_out.add(envValues.get(qi));
            }
            else {
                d_out.addEmpty();
            }
        }

        // Write the row
        d_out.nextRow();
        d_out.flush();
        
    }

    /**
     * Returns first custom tag the agent has that is not in the list of analysis tags, null if not found.
     */
    protected static Tag getUnexpectedTag(KB kb, OccAgent occ, List<Tag> tags) {
        // Tags are checked in the order kb.getTags() gives them. Only the first one missing from
        // the list is returned.
        for (Tag tag : kb.getTags()) {
            if (tag.isPredefined()) {
                continue;
            }
            if (!tag.isTagged(occ)) {
                continue;
            }
            if (tags.contains(tag)) {
                continue;
            }
            return tag;
        }
        return null;
    }
}
