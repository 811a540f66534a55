package inferno.parse2;

import inferno.data2.ANode;
import inferno.data2.AttractorSim;
import inferno.data2.Counter;
import inferno.data2.MeshBuilder;
import inferno.data2.OccTarget;
import inferno.data2.PredefTag;
import inferno.data2.SlopeSpeed;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.data2.value.IFunction1d;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.OccProfileSim;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.vecmath.Color3b;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import thunderheadeng.util.CSVLineParser;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Predicates;

public class SimpleParser extends Object {

    private final KB d_kb;
    private final Map<Integer, MeshBuilder.MTri> d_triFileOrder = new HashMap<>();

    private final Map<Color3b, Color3b> d_colorPool = new HashMap<>();
    private final Map<SlopeSpeed, SlopeSpeed> d_slopeSpeedPool = new HashMap<>();

    private IFunction1d safeGetFunc(List<IFunction1d> functions, Object index) {
        if (index == null) return null;
        else return functions.get((int) (long) ((Long) index));
    }

    private SlopeSpeed finalizeSlopeSpeed(SlopeSpeed speed) {
        return finalizePoolItem(d_slopeSpeedPool, speed);
    }

    private Color3b finalizeColor(Color3b color) {
        return finalizePoolItem(d_colorPool, color);
    }

    // returns the pooled instance equal to item, adding item to the pool if none exists
    private <T> T finalizePoolItem(Map<T, T> pool, T item) {
        // putIfAbsent returns the existing value, or null when the item was just inserted. Equal
        // items therefore collapse to the first instance seen.
        T eitem = pool.putIfAbsent(item, item);
        return eitem != null ? eitem : item;
    }

    private static byte parseColorComp(String val) {
        float fval = Float.parseFloat(val);
        // The component is scaled from 0..1 to 0..255 and truncated, not rounded. For example, 0.5
        // becomes 127, and 1.0 becomes 255, which is stored as byte -1.
        return (byte) ((int) (fval * 255f));
    }

    public Point3d parseVert(String line) {
        String[] tokens = getTokens(line, true);

        return new Point3d(Double.parseDouble(tokens[0]),
                Double.parseDouble(tokens[1]),
                Double.parseDouble(tokens[2]));
    }

    public boolean parseMeshTri(MeshBuilder mb, String line) {
        String[] tokens = getTokens(line, true);

        String strNode = tokens[0];
        String type = tokens[1];
        // Any type other than open, stair or ramp, compared without regard to case, leaves terrain
        // null.
        Tri.Terrain terrain = null;
        if (type.equalsIgnoreCase("open")) {
            terrain = Tri.Terrain.OPEN;
        } else if (type.equalsIgnoreCase("stair")) {
            terrain = Tri.Terrain.STAIR;
        } else if (type.equalsIgnoreCase("ramp")) {
            terrain = Tri.Terrain.RAMP;
        }

        int iv1 = Integer.parseInt(tokens[2]);
        int iv2 = Integer.parseInt(tokens[3]);
        int iv3 = Integer.parseInt(tokens[4]);

        int nodeIx = Integer.parseInt(strNode);
        // The first token is an index into the KB node list. The node must already be loaded, and
        // an out-of-range index throws.
        ANode node = (ANode) d_kb.getNodes().get(nodeIx);

        MeshBuilder.MTri mtri = mb.addTri(node, terrain, iv1, iv2, iv3, null);

        if (mtri != null) {
            // The key is the count of triangles added before this one, so keys run 0,1,2,... in
            // file order. A rejected triangle takes no key, so later keys do not match raw line
            // positions.
            d_triFileOrder.put(d_triFileOrder.size(), mtri);
            return true;
        }

        // The printed index is the key the triangle would have received.
        System.err.printf("[SimpleParser.parseMeshTri()] unable to add triangle %s%n", d_triFileOrder.size());
        return false;
    }

    private Point3d parsePoint3d(TokenIterator tokens) throws IOException {
        return new Point3d(tokens.nextDouble(), tokens.nextDouble(), tokens.nextDouble());
    }

    private Vector3d parseVector3d(TokenIterator tokens) throws IOException {
        return new Vector3d(tokens.nextDouble(), tokens.nextDouble(), tokens.nextDouble());
    }

    private Point2d parsePoint2d(TokenIterator tokens) throws IOException {
        return new Point2d(tokens.nextDouble(), tokens.nextDouble());
    }

    private Vector2d parseVector2d(TokenIterator tokens) throws IOException {
        return new Vector2d(tokens.nextDouble(), tokens.nextDouble());
    }

    private double[] parseDoubles(TokenIterator tokens, int count) throws IOException {
        double[] result = new double[count];
        for (int m = 0; m < count; ++m) {
            result[m] = tokens.nextDouble();
        }
        return result;
    }

    private static Point3d parsePoint3d(String str) {
        return parsePoint3d(str, "() ,");
    }

    private static Point3d parsePoint3d(String str, String delimiters) {
        List<String> tokens = CSVLineParser.parse(str, delimiters, "");
        return new Point3d(Double.parseDouble(tokens.get(0)),
                Double.parseDouble(tokens.get(1)),
                Double.parseDouble(tokens.get(2)));
    }

    private static Vector3d parseVector3d(String str, String delimiters) {
        List<String> tokens = CSVLineParser.parse(str, delimiters, "");
        return new Vector3d(Double.parseDouble(tokens.get(0)),
                Double.parseDouble(tokens.get(1)),
                Double.parseDouble(tokens.get(2)));
    }

    private static void throwexc(String format, Object... args) throws IOException {
        throw new IOException(String.format(format, args));
    }

    private Collection<ANode> parseNodeList(String str) {
        // A null return means no restriction: either "nearest" or "any", compared without regard
        // to case.
        if (str.equalsIgnoreCase("nearest") || str.equalsIgnoreCase("any")) {
            return null;
        }

        // Parentheses, spaces and commas all act as separators, so "(1, 2)" and "1 2" give the
        // same nodes.
        List<String> tokens = CSVLineParser.parse(str, "() ,", "");
        Collection<ANode> allowedExits = new ArrayDeque<>();

        for (String node : tokens) {
            int ixGoal = Integer.parseInt(node);
            ANode exit = (ANode) d_kb.getNodes().get(ixGoal);
            allowedExits.add(exit);
        }

        // The result is a read-only view that keeps the listed order, including duplicates.
        return Collections.unmodifiableCollection(allowedExits);
    }

    private static String format(Point3d p) {
        return String.format("(%.2f, %.2f, %.2f)", p.x, p.y, p.z);
    }

    private static class ParseGoalInfo extends ParseProfileInfo {
        public final List<OccGroup> groups;
        public final List<OccGroupType> groupTypes;
        public final List<Counter> counters;
        public final List<AssistedEvacTeam> teams;
        public final List<OccTarget> occTargets;
        public final List<AttractorSim> attractors;
        public final List<OccProfileSim> profiles;
        public final List<BehaviorSim> behaviors;
        public final TagGenerator tags;

        public ParseGoalInfo(ParseProfileInfo ppi,
                             List<AssistedEvacTeam> teams,
                             List<Counter> counters,
                             TagGenerator tags,
                             List<OccGroup> groups,
                             List<OccGroupType> groupTypes,
                             List<OccTarget> occTargets,
                             List<AttractorSim> attractors,
                             List<OccProfileSim> profiles,
                             List<BehaviorSim> behaviors) {
            // The shared lookup tables come from the profile info, but the tag generator passed in
            // is used rather than one taken from ppi.
            super(ppi.functions, ppi.distributions, ppi.occShapes, ppi.aeTeamNameMap, ppi.compRestrictionsMap, ppi.attrFiltersMap, tags);
            this.counters = counters;
            this.teams = teams;

            this.tags = tags;

            this.groups = groups;
            this.groupTypes = groupTypes;
            this.occTargets = occTargets;
            this.attractors = attractors;
            this.profiles = profiles;
            this.behaviors = behaviors;
        }
    }

    private static class TagGenerator {
        public final Map<String, Tag> tags = new LinkedHashMap<>();
        /**
         * An identity set, so a tag counts as committed only if it is that exact instance.
         */
        private final Set<Tag> d_committedToKb = new IdentityHashSet();

        public TagGenerator(KB kb) {
            // reserve pre-defined tags
            for (PredefTag ptag : PredefTag.values()) {
                Tag tag = kb.getPredefTag(ptag);
                add(tag);
            }
        }

        public void add(Tag tag) {
            tags.put(tag.name, tag);
        }

        private static final Function<String, Tag> s_newTag
                = (String name) -> new Tag(name, name, EnumSet.of(Tag.Options.CLEARABLE));

        public Tag getTag(String name) {
            // An unknown name creates and stores a new clearable tag whose name and label are both
            // the given string.
            return tags.computeIfAbsent(name, s_newTag);
        }

        public void commitToKb(KB kb) {
            // Only tags that are neither predefined nor already committed are passed on, so
            // calling this again adds only the tags created since the last call.
            Collection<Tag> newTags
                    = (Collection) tags.values().stream()
                    .filter(Predicates.and((Tag t) -> !t.isPredefined(), Filters.reject(d_committedToKb)))
                    .collect(Collectors.toList());

            kb.addTags(newTags);
            d_committedToKb.addAll(newTags);
        }
    }

    private static Set<Tag> getTags(String tagStr,
                                    TagGenerator tagGen,
                                    boolean predefAllowed) throws IOException {
        // Strips only one pair of outer parentheses, and only when both are present. "(a, b)"
        // becomes "a, b", while "(a, b" is left as it is.
        if (tagStr.startsWith("(") && tagStr.endsWith(")")) {
            tagStr = tagStr.substring(1, tagStr.length() - 1);
        }

        TokenIterator tagToks = new TokenIterator(CSVLineParser.parse(new ArrayList<>(), tagStr,
                " ,",
                "\"\"()",
                null,
                '\\',
                0));

        Set<Tag> tags = new LinkedHashSet<>();
        while (tagToks.hasMore()) {
            String stag = tagToks.next();
            Tag tag = tagGen.getTag(stag);
            // getTag creates a missing tag before this check, so a name that reaches the throw is
            // already registered in the generator.
            if (tag.isPredefined() && !predefAllowed) {
                throwexc("May not used pre-defined tag: %s", tag.name);
            }
            tags.add(tag);
        }

        // An input with no tags returns the shared immutable empty set, so callers must not add to
        // the result.
        return tags.isEmpty() ? Collections.emptySet() : tags;
    }

}
