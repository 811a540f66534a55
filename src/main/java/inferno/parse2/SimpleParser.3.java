package inferno.parse2;

import inferno.data2.ANode;
import inferno.data2.AttractorSim;
import inferno.data2.CommonAnimTags;
import inferno.data2.DoorDir;
import inferno.data2.Material;
import inferno.data2.Tag;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.data2.value.ConstFunction1d;
import inferno.data2.value.IFunction1d;
import inferno.data2.value.ImpulseFunction1d;
import inferno.data2.value.PiecewiseFunction1d;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.OccProfileSim;
import inferno.sim.VehicleBody;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import merlin.data.stat.AutoCurve;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.JsonUtil;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;

public class SimpleParser {

    private static final Logger LOGGER = Logger.getLogger(SimpleParser.class.getName());

    /**
     * The unit to use for length unit parameters.
     */
    public static final Unit LENGTH_UNIT = SI.METER;

    private final String d_absolutePath;
    private final KB d_kb;
    private int d_version = 1;

    public AssistedEvacTeam parseAssistedEvacData(String line) {
        final String[] tokens = getTokens(line, " ,=", true);
        final int colix = line.indexOf(':');
        // The id is the text before the first colon; a line with no colon makes substring fail
        // with an index of -1.
        final int id = Integer.parseInt(line.substring(0, colix));
        final ArrayList<Integer> teamGoals = new ArrayList();
        String teamName = null;
        for (int index = 0; index < tokens.length; ++index) {
            // Tokens include the "id:" prefix, so the id token itself falls to the default case
            // and draws a warning; only "goals" and "name" consume a following value token.
            switch (tokens[index]) {
                case ("goals"): {
                    final String[] goalsTokens = getTokens(tokens[++index], "|", false);
                    // A goal list whose first entry is "NA" yields an empty goal list; any other
                    // entry must parse as an integer.
                    if (goalsTokens[0].equals("NA")) {
                        break;
                    }
                    for (int i = 0; i < goalsTokens.length; i++) {
                        teamGoals.add(Integer.parseInt(goalsTokens[i]));
                    }
                    break;
                }
                case ("name"):
                    index++;
                    teamName = tokens[index];
                    break;
                default:
                    System.err.printf("warning: %s \"%s\" (ignored)\n", "unknown assisted evacuation parameter", tokens[index]);
            }
        }
        return new AssistedEvacTeam(teamName, teamGoals, id);
    }

    public int parseVersion(String line) {
        return Integer.parseInt(line);
    }

    public Material parseMat(String line) {
        File inputDir = new File(d_absolutePath);
        Function<String, IImage> imgLoader = imgName -> {
            File file = FilenameManager.resolveFile(inputDir, imgName, false);
            return ImageManager.getImage(file.getAbsolutePath(), 3, 0);
        };

        // Files before version 10 give a material as plain tokens (image name, width, height);
        // later versions give a JSON object instead.
        if (d_version < 10) {
            final String[] tokens = getTokens(line, true);
            final String imgName = tokens[0];
            final double width = Double.parseDouble(tokens[1]);
            final double height = Double.parseDouble(tokens[2]);

            MatAttrs nattrs = new MatAttrs();
            // Ambient is redirected to diffuse, so a texture applied to diffuse below also shows
            // in the ambient channel.
            nattrs = nattrs.applyRedirect(MatChannel.AMBIENT, MatChannel.DIFFUSE);

            if (imgName != null) {
                IImage img = imgLoader.apply(imgName);
                // A missing or unloadable image still yields a material, just without a diffuse
                // texture.
                if (img != null) {
                    Texture tex = Texture.repeated(img, "uvset");
                    nattrs = nattrs.applyTexture(MatChannel.DIFFUSE, tex);
                }
            }
            return new Material(nattrs, width, height);
        }

        try {
            final JSONObject jobj = getJsonLine(line, true);
            final double width = JsonUtil.getDouble(jobj, "width");
            final double height = JsonUtil.getDouble(jobj, "height");

            IMatAttrs attrs = IMatAttrs.fromJson(jobj, imgLoader);
            return new Material(attrs, width, height);
        } catch (Throwable t) {
            TeciLogging.log(LOGGER, Level.SEVERE, t);
        }

        return null;
    }

    public IFunction1d parseFunction(String line) throws IOException {
        try {
            final JSONObject json = getJsonLine(line, true);
            final String type = (String) json.get("type");
            if (type.equalsIgnoreCase("const")) {
                // The casts assume JSON numbers decode as Double, so an integer literal such as 2
                // instead of 2.0 fails the cast with a ClassCastException.
                final double val = (double) json.get("val");
                return new ConstFunction1d(val);
            } else if (type.equalsIgnoreCase("pw")) {
                final JSONArray xj = (JSONArray) json.get("x"),
                        yj = (JSONArray) json.get("y");
                // The "extrapolate" key must be present; a missing key unboxes null and throws.
                final boolean extrapolate = (boolean) json.get("extrapolate");

                // x and y are sized separately, so their lengths are not checked against each
                // other here.
                final double[] x = new double[xj.size()], y = new double[yj.size()];
                for (int i = 0; i < x.length; i++) {
                    x[i] = (double) xj.get(i);
                }
                for (int i = 0; i < y.length; i++) {
                    y[i] = (double) yj.get(i);
                }

                return new PiecewiseFunction1d(x, y, extrapolate);
            } else if (type.equalsIgnoreCase("impulse")) {
                return ImpulseFunction1d.parse(json);
            } else {
                // An unknown type returns null when assertions are disabled.
                assert false;
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public IDistributedVal<?> parseDistribution(TagGenerator tags, String line, boolean hasHeader) throws IOException {
        final JSONObject json = getJsonLine(line, hasHeader);
        final Object urn = json.get("urn");
        // The line is parsed as JSON twice: once here to look for "urn", and again inside the
        // chosen parser.
        return urn != null ? parseOrderedUrn(tags, line, hasHeader) : parseCurve(line, hasHeader);
    }

    public static ICurve parseCurve(final String line, boolean hasHeader) throws IOException {
        try {
            final JSONObject json = getJsonLine(line, hasHeader);
            final String type = (String) json.get("type");
            if (type.equalsIgnoreCase("auto")) {
                return new AutoCurve(Unit.ONE);
            } else if (type.equalsIgnoreCase("cc")) {
                // Values are strings with units, parsed with the US locale so a decimal point is
                // always a period.
                UnitDouble val = Global.parseUnitDouble((CharSequence) json.get("val"), null, Locale.US);
                return new ConstantCurve(val);
            } else if (type.equalsIgnoreCase("logNorm")) {
                UnitDouble mean = Global.parseUnitDouble((CharSequence) json.get("mean"), null, Locale.US),
                        stDev = Global.parseUnitDouble((CharSequence) json.get("stDev"), null, Locale.US),
                        min = Global.parseUnitDouble((CharSequence) json.get("min"), null, Locale.US),
                        max = Global.parseUnitDouble((CharSequence) json.get("max"), null, Locale.US);
                return new LogNormCurve(min, max, mean, stDev);
            } else if (type.equalsIgnoreCase("stdNorm")) {
                UnitDouble mean = Global.parseUnitDouble((CharSequence) json.get("mean"), null, Locale.US),
                        stDev = Global.parseUnitDouble((CharSequence) json.get("stDev"), null, Locale.US),
                        min = Global.parseUnitDouble((CharSequence) json.get("min"), null, Locale.US),
                        max = Global.parseUnitDouble((CharSequence) json.get("max"), null, Locale.US);
                return new StdNormCurve(min, max, mean, stDev);
            } else if (type.equalsIgnoreCase("unif")) {
                UnitDouble min = Global.parseUnitDouble((CharSequence) json.get("min"), null, Locale.US),
                        max = Global.parseUnitDouble((CharSequence) json.get("max"), null, Locale.US);
                return new UniformCurve(min, max);
            } else {
                // An unknown type, like a parse error, falls through to return null.
                assert false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    private String unescapeName(String name) {
        // Surrounding double quotes are stripped before the name is retokenized, which handles any
        // escapes inside it.
        if (name.startsWith("\"") && name.endsWith("\"")) {
            name = name.substring(1, name.length() - 1);
        }
        // An empty name is returned directly because the tokenizer would produce no token for it.
        if (name.isEmpty()) {
            return "";
        }
        final String[] toks = getTokens(name, "", false, true, false, false);
        assert toks.length == 1;
        return toks[0];
    }

    public void parseNode(String line, TagGenerator tags) throws IOException {

        TokenIterator toks = new TokenIterator(getTokens(line, " ,=", true, true, true, true));

        String name = unescapeName(toks.next());
        // The token after the name is skipped; the animation id follows it.
        toks.next();
        int animationId = Integer.parseInt(toks.next());

        long resultsId = -1;
        String annotatedName = name;
        // From version 11 on, a results id and an annotated name follow the animation id; older
        // files default to -1 and reuse the plain name.
        if (d_version >= 11) {
            resultsId = Long.parseLong(toks.next());
            annotatedName = unescapeName(toks.next());
        }

        ANode n = new ANode(name, annotatedName);
        n.setAnimationId(animationId);
        n.setResultsID(resultsId);

        // The node is added to the knowledge base before its parameters are read, so its index is
        // fixed even if a later token fails.
        d_kb.addNode(n);

        while (toks.hasMore()) {
            String param = toks.next();
            switch (param.toLowerCase()) {
                case "tags": {
                    String tagStr = toks.next();
                    Set<Tag> ntags = getTags(tagStr, tags, false);
                    // An empty tag set leaves the node's occupant tags untouched rather than
                    // setting an empty list.
                    if (!ntags.isEmpty()) {
                        n.setOccTags(new ArrayList(ntags));
                    }
                    break;
                }
                case "count": {
                    int count = toks.nextInt();
                    n.setCapacity(new ANode.Count(count));
                    break;
                }
                case "dens": {
                    double density = toks.nextDouble();
                    // Count and density both set the capacity, so whichever comes last on the line
                    // wins.
                    n.setCapacity(new ANode.Density(density, n));
                    break;
                }
                // Unknown parameters are skipped without consuming a value token, so their value
                // is then read as a parameter name and ignored too.
                default:
                    break;
            }
        }
    }

    /**
     * A cursor over a token list; next, and the typed next methods, advance past the token they
     * return and throw once the list is exhausted.
     */
    private static class TokenIterator {

        public final List<String> tokens;
        public int tix;

        public TokenIterator(String[] tokens) {
            this(Arrays.asList(tokens), 0);
        }

        public TokenIterator(String[] tokens, int tix) {
            this(Arrays.asList(tokens), tix);
        }

        public TokenIterator(List<String> tokens) {
            this(tokens, 0);
        }

        public TokenIterator(List<String> tokens, int tix) {
            this.tokens = tokens;
            this.tix = tix;
        }

        public String curr() {
            return tokens.get(tix);
        }

        public String next() {
            return tokens.get(tix++);
        }

        public int nextInt() {
            return Integer.parseInt(next());
        }

        public double nextDouble() {
            return Double.parseDouble(next());
        }

        public float nextFloat() {
            return Float.parseFloat(next());
        }

        public long nextLong() {
            return Long.parseLong(next());
        }

        public boolean nextBoolean() {
            return Boolean.parseBoolean(next());
        }

        public boolean hasMore() {
            return tix < tokens.size();
        }

        public int getRemaining() {
            return tokens.size() - tix;
        }

        /**
         * Only moves the cursor back; nothing checks that the position stays at or above zero.
         */
        public void rewind(int count) {
            tix -= count;
        }
    }

    /**
     * Parse door queue data.
     */
    public void parseDoor(String line, List<IDistributedVal<?>> distributions) throws IOException {
        // Token order: node index, effective width, room 1, room 2, flow rate, optional direction,
        // wait time; "-" marks an absent value.
        final TokenIterator tokens = new TokenIterator(getTokens(line, true));
        final int ixNode = tokens.nextInt();
        // Node indexes refer to the order in which nodes were added by parseNode.
        final ANode n = (ANode) d_kb.getNodes().get(ixNode);

        final double effWid = tokens.nextDouble();

        final String strR1 = tokens.next();
        ANode r1 = null;
        if (!strR1.equals("-")) {
            final int ixR1 = Integer.parseInt(strR1);
            r1 = (ANode) d_kb.getNodes().get(ixR1);
        }

        final String strR2 = tokens.next();
        ANode r2 = null;
        if (!strR2.equals("-")) {
            final int ixR2 = Integer.parseInt(strR2);
            r2 = (ANode) d_kb.getNodes().get(ixR2);
        }

        final IDoorFlowrate flowrate = parseFlowrate(tokens);

        // The direction is optional, but the wait-time token read next is not, so a line with no
        // direction token still needs a direction slot before the wait time.
        final DoorDir onewayDir = parseDoorDir(tokens);

        final String wt = tokens.next();
        final IDistributedVal<UnitDouble> waitTime = wt.equals("-") ? null : (IDistributedVal<UnitDouble>) distributions.get(Integer.parseInt(wt));

        n.createDoorQueueData(d_kb, getParam(), r1, r2, flowrate, effWid, waitTime);

        // The direction is set after the queue data is created, so creating the queue data cannot
        // depend on it.
        n.setDoorDir(onewayDir);
    }

    private IDoorFlowrate parseFlowrate(TokenIterator tokens) throws IOException {
        final String frStr = tokens.next();
        if (frStr.equals("-")) {
            return null;
        }
        final Double val = Double.parseDouble(frStr);
        // An infinite value such as "Infinity" selects the unlimited flow rate instead of a fixed
        // one.
        return Double.isInfinite(val) ? IDoorFlowrate.UNLIMITED : new IDoorFlowrate.Fixed(val);
    }

    private DoorDir parseDoorDir(TokenIterator tokens) throws IOException {
        if (!tokens.hasMore()) {
            return null;
        }
        final String dirStr = tokens.next();
        if (dirStr.equals("-")) {
            return null;
        }
        if (dirStr.equals("dir+")) {
            return DoorDir.POSITIVE;
        }
        if (dirStr.equals("dir-")) {
            return DoorDir.NEGATIVE;
        }
        // Only "-", "dir+" and "dir-" are accepted; anything else aborts the door line.
        throw new IOException(String.format("Unknown door direction: %s", dirStr));
    }

    public void parseStair(String line) {
        final String tokens[] = getTokens(line, true);
        final int ixNode = Integer.parseInt(tokens[0]);
        final ANode n = (ANode) d_kb.getNodes().get(ixNode);
        final double rise = Double.parseDouble(tokens[1]);
        final double tread = Double.parseDouble(tokens[2]);
        n.createStairData(d_kb, rise, tread);
    }

    /**
     * Wraps a plain number as a constant curve in the given unit.
     */
    private static ICurve cc(double val, Unit u) {
        return new ConstantCurve(new UnitDouble(val, u));
    }

    public OccProfileSim.IShapeGen parseOccShape(String line, List<IDistributedVal<?>> distributions) {
        TokenIterator tokens = new TokenIterator(getTokens(line, " ,=", true));
        String type = "";
        String name = "";
        ICurve shoulderWidth = null;
        Double geomWidth = null;
        ICurve height = null;
        Point3d[] points = new Point3d[0];
        List<Point3d> attachments = Collections.emptyList();
        Set<String> animTags = Collections.emptySet();
        String model = null;
        boolean lateral = false;
        Supplier<Point3d> parsePoint = () -> {
            double x = tokens.nextDouble(),
                    y = tokens.nextDouble(),
                    z = tokens.nextDouble();
            return new Point3d(x, y, z);
        };
        Supplier<Point3d[]> parsePointList = () -> {
            int pcount = tokens.nextInt();
            Point3d[] p = new Point3d[pcount];
            for (int i = 0; i < pcount; i++) {
                p[i] = parsePoint.get();
            }
            return p;
        };

        Point3d occAvatarOffset = GeomConstants.PNT3D_ORIGIN;
        Point3d origin = GeomConstants.PNT3D_ORIGIN;

        while (tokens.hasMore()) {
            final String tstr = tokens.next();
            switch (tstr.toLowerCase()) {
                case "name":
                    name = tokens.next();
                    break;
                case "type":
                    // Only "poly" reads a point list: a count followed by that many x y z triples.
                    type = tokens.next().toLowerCase();
                    switch (type) {
                        case "poly":
                            points = parsePointList.get();
                            break;
                    }
                    break;
                case "diameter":
                    // "diameter" and "diameterdist" both set the shoulder width, so the last one
                    // given wins; the same holds for height.
                    shoulderWidth = cc(tokens.nextDouble(), SI.METER);
                    break;
                case "diameterdist":
                    shoulderWidth = (ICurve) distributions.get(tokens.nextInt());
                    break;
                case "height":
                    height = cc(tokens.nextDouble(), SI.METER);
                    break;
                case "heightdist":
                    height = (ICurve) distributions.get(tokens.nextInt());
                    break;
                case "geomdiameter":
                    geomWidth = tokens.nextDouble(); 
                    break;
                case "attachedagentspositions":
                    // The point list is count-prefixed, e.g. "2 0 0 0 1 0 0" gives two points.
                    attachments = Arrays.asList(parsePointList.get());
                    break;
                case "anim":
                    String animtype = tokens.next();
                    switch (animtype.toLowerCase()) {
                        case "wheelchair":
                            animTags = CommonAnimTags.DEFAULT_WHEELCHAIR.tags;
                            break;
                        case "bed":
                            animTags = CommonAnimTags.DEFAULT_LAY.tags;
                            break;
                    }
                    break;
                case "animtags":
                    int tagCount = tokens.nextInt();
                    animTags = new LinkedHashSet();
                    for (int i = 0; i < tagCount; i++) {
                        animTags.add(tokens.next());
                    }
                    break;
                case "model":
                    model = tokens.next();
                    // The literal "<shape>" maps to an empty model name.
                    if (model.equals("<shape>")) {
                        model = "";
                    }
                    break;
                case "occavataroffset":
                    occAvatarOffset = parsePoint.get();
                    break;
                case "origin":
                    origin = parsePoint.get();
                    break;
                case "lateral":
                    lateral = tokens.nextBoolean();
                    // Unknown keys are ignored without consuming a value.
                    break;
            }
        }

        // Any shoulder width means a cylinder shape; otherwise a polygon is built and a height is
        // required, so a polygon without a height fails with a null dereference.
        if (shoulderWidth != null) {
            return new OccProfileSim.CylShapeGen(shoulderWidth, geomWidth != null ? 
                    new UnitDouble(geomWidth, LENGTH_UNIT) : null, height);
        } else {
            if (!(height instanceof ConstantCurve)) {
                System.err.println("WARNING: Polygon height not specified as a constant - using average instead.");
            }
            // A distributed height is reduced to its average, for example a uniform height from 1
            // to 2 m gives 1.5 m.
            double polyHeight = height.getAvg().get(LENGTH_UNIT);

            if (name.isEmpty()) {
                name = "Polygon";
            }

            VehicleBody vbody = new VehicleBody(name, origin, points, polyHeight, lateral, attachments, animTags, occAvatarOffset, model);

            return new OccProfileSim.PolyShapeGen(vbody);
        }
    }

    /**
     * The value may be a JSON number or a numeric string; if it is absent, the parent profile
     * draws a value in metres for the given radius.
     */
    private float getComfortDist(JSONObject json, Random rnd, long seed, OccProfileSim parentProfile, double occRadius) {
        Object ret = json.get("comfortDist");
        if (ret instanceof Number) {
            return ((Number) ret).floatValue();
        } else if (ret instanceof String) {
            return Float.parseFloat((String) ret);
        } else {
            return (float) parentProfile.getComfortDistance(rnd, seed, new UnitDouble(occRadius, SI.METER)).get(SI.METER);
        }
    }

    private static class OccPropParser {
        public OccPropParser(KB kb, List<AttractorSim> attractors) {
        }

        private Object getOccProp(JSONObject json, Random rnd, long seed, String name, OccProfileSim parentProfile, OccProfileSim.Prop<?> prop, Class<?> targetClass) {
            return getOccProp(json, rnd, seed, name, parentProfile, prop, targetClass, null);
        }

        private Object getOccProp(JSONObject json, Random rnd, long seed, OccProfileSim parentProfile, OccProfileSim.Prop<?> prop, Class<?> targetClass) {
            return getOccProp(json, rnd, seed, prop.key.toString(), parentProfile, prop, targetClass);
        }

        private Object getOccProp(JSONObject json, Random rnd, long seed, String name, OccProfileSim parentProfile, OccProfileSim.Prop<?> prop, Class<?> targetClass, Unit unit) {
            Object ret = json.get(name);
            return getOccProp(ret, rnd, seed, parentProfile, prop, targetClass != null ? jsonVal -> parseValue(jsonVal, targetClass) : null, unit);
        }

        /**
         * When the JSON lacks the key, the value comes from the parent profile: sampled if the
         * property is distributed, and unit values reduced to plain numbers.
         */
        private Object getOccProp(Object ret, Random rnd, long seed, OccProfileSim parentProfile, OccProfileSim.Prop prop, Function<Object, Object> finalizeValue, Unit unit) {
            if (ret == null && prop != null) {
                Object profileProp;
                if (prop.isDistributed()) {
                    profileProp = parentProfile.getDistVal(prop, rnd, seed);
                } else {
                    profileProp = parentProfile.getProperty(prop);
                }
                if (prop == OccProfileSim.PROP_PRINT_EXTRA_OUTPUT) {
                    // This flag is turned into 1 or 0 before the value is finalized.
                    profileProp = ((boolean) profileProp ? 1 : 0);
                } else if (profileProp instanceof OccProfileSim.Spacing) {
                    profileProp = parentProfile.getSpacingVal(rnd, seed);
                }
                if (profileProp instanceof UnitDouble) {
                    profileProp = unit != null ? ((UnitDouble) profileProp).getValue(unit) : ((UnitDouble) profileProp).getValueNoUnit();
                }
                ret = profileProp;
            }
            if (finalizeValue != null) {
                Object v = finalizeValue.apply(ret);
                // If the conversion yields null, the raw value is returned instead.
                if (v != null) {
                    return v;
                }
            }
            return ret;
        }
    }

    private static <T> T parseValue(Object ret, Class<T> targetClass) {
        // Null, or a value already of the target class, is returned unchanged.
        if (ret == null || targetClass.equals(ret.getClass())) {
            return (T) ret;
        }

        boolean retString = ret.getClass().equals(String.class);

        if (targetClass.equals(Double.class)) {
            return retString ? (T) (Double) Double.parseDouble((String) ret) : (T) (Double) ((Number) ret).doubleValue();
        } else if (targetClass.equals(Float.class)) {
            return retString ? (T) (Float) Float.parseFloat((String) ret) : (T) (Float) ((Number) ret).floatValue();
        } else if (targetClass.equals(Integer.class)) {
            return retString ? (T) (Integer) Integer.parseInt((String) ret) : (T) (Integer) ((Number) ret).intValue();
        } else if (targetClass.equals(Long.class)) {
            return retString ? (T) (Long) Long.parseLong((String) ret) : (T) (Long) ((Number) ret).longValue();
        } else if (targetClass.equals(Boolean.class)) {
            // Non-string values are passed through, so a non-Boolean value would surface as a
            // ClassCastException at the caller.
            return retString ? (T) (Boolean) Boolean.parseBoolean((String) ret) : (T) ret;
        } else if (targetClass.equals(Point3f.class)) {
            // Expects a string such as "(1, 2, 3)"; parentheses, commas and spaces all act as
            // separators.
            StringTokenizer st = new StringTokenizer((String) ret, "(), ");
            return (T) new Point3f(Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()));
        } else if (Enum.class.isAssignableFrom(targetClass) && ret instanceof String) {
            // The enum constant name must match exactly, including case.
            return (T) Enum.valueOf((Class<Enum>) targetClass, (String) ret);
        } else {
            assert false;
            return null;
        }
    }
}
