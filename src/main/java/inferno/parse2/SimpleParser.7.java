package inferno.parse2;
import common.data.SpeedInSmoke;
import inferno.data2.AttractorSim;
import inferno.data2.IOccFilter;
import inferno.data2.SpeedInSmokeSim;
import inferno.data2.Tag;
import inferno.data2.value.IFunction1d;
import inferno.sim.KB;
import inferno.sim.OccProfileSim;

import java.awt.Color;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.vecmath.Point3f;

import merlin.Intl;

import org.jscience.physics.units.SI;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import thunderheadeng.io.JsonUtil;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;

public class SimpleParser
{

    /**
     * A class that holds list and map arguments used when parsing profiles.
     */
    private static class ParseProfileInfo
    {
        public final List<IFunction1d> functions;
        public final List<IDistributedVal<?>> distributions;
        public final List<OccProfileSim.IShapeGen> occShapes;
        public final HashMap<Integer,String> aeTeamNameMap;
        public final Map<Integer,OccProfileSim.CompRestrictions> compRestrictionsMap;
        public final Map<Integer,Predicate<AttractorSim>> attrFiltersMap;
        public final TagGenerator tags;


        public ParseProfileInfo(List<IFunction1d> functions,
                                List<IDistributedVal<?>> distributions,
                                List<OccProfileSim.IShapeGen> occShapes,
                                HashMap<Integer, String> aeTeamNameMap,
                                Map<Integer, OccProfileSim.CompRestrictions> compRestrictionsMap,
                                Map<Integer, Predicate<AttractorSim>> attrFiltersMap,
                                TagGenerator tags)
        {
            this.functions = functions;
            this.distributions = distributions;
            this.occShapes = occShapes;
            this.aeTeamNameMap = aeTeamNameMap;
            this.compRestrictionsMap = compRestrictionsMap;
            this.attrFiltersMap = attrFiltersMap;
            this.tags = tags;
        }
    }

    private static final Logger LOGGER = Logger.getLogger(SimpleParser.class.getName());

    private final KB d_kb;

    /**
     * Used indirectly to handle various changes to file format.
     */
    private int d_version = 1;

    /**
     * Sets are re-used between UrnS.
     */
    private final Map<Set<?>, Set<?>> d_setPool = new HashMap<>();

    /**
     * Parses a profile line, which should be in JSON format.
     * @param line the JSON line.
     * @param ppi hold all the shared info needed to parse the profile.
     * @return assembled {@link OccProfileSim}
     * @throws IOException for a bad file or reference
     */
    public OccProfileSim parseProfile(String line, ParseProfileInfo ppi) throws IOException
    {
        JSONObject json = getJsonLine(line, true);
        OccProfileSim occProfile = new OccProfileSim();
        Map<Object, IPropertySet.Prop<?>> allProps = OccProfileSim.PROFILE_PROPS_MAP;
        for (Map.Entry<Object, IPropertySet.Prop<?>> entry : allProps.entrySet()) {
            // Only keys in the profile property map are read; other JSON keys are ignored, and a
            // missing key leaves the profile's own value.
            Object prop = json.get(entry.getKey());
            if (prop == null) {
                continue;
            }
            Object val = parseProfileProp(entry.getValue(), prop, ppi);
            occProfile.setProperty((Object) entry.getValue(), val);
        }
        return occProfile;
    }

    /**
     * Takes either a string such as "(0.2, 0.5, 1)" or a three-number JSON array; null returns
     * null. Components are passed on as floats with no range check.
     */
    private static Point3f parseJSONColorP3f(Object jsonVal)
    {
        if (jsonVal instanceof String) {
            StringTokenizer st = new StringTokenizer((String)jsonVal, "(), ");
            return new Point3f(Float.parseFloat(st.nextToken()),
                               Float.parseFloat(st.nextToken()),
                               Float.parseFloat(st.nextToken()));
        } else if (jsonVal instanceof JSONArray) {
            JSONArray arr = (JSONArray)jsonVal;
            Double r = (Double)arr.get(0);
            Double g = (Double)arr.get(1);
            Double b = (Double)arr.get(2);
            return new Point3f(r.floatValue(), g.floatValue(), b.floatValue());
        } else {
            assert jsonVal == null;
            return null;
        }
    }

    /**
     * The string form is four space-separated floats, red green blue alpha, for example "1 0 0
     * 0.5"; java.awt.Color rejects floats outside 0 to 1.
     */
    private static Color parseJSONColor(Object jsonVal)
    {
        if (jsonVal == null) {
            return null;
        }
        if (jsonVal instanceof String) {
            StringTokenizer st = new StringTokenizer((String)jsonVal, " ");
            return new Color(Float.parseFloat(st.nextToken()),
                             Float.parseFloat(st.nextToken()),
                             Float.parseFloat(st.nextToken()),
                             Float.parseFloat(st.nextToken()));
        } else if (jsonVal instanceof JSONArray) {
            JSONArray color = (JSONArray)jsonVal;
            Double r = (Double)color.get(0);
            Double g = (Double)color.get(1);
            Double b = (Double)color.get(2);
            Double a = (Double)color.get(3);
            return new Color(r.floatValue(), g.floatValue(), b.floatValue(), a.floatValue());
        }
        assert false;
        return null;
    }

    /**
     * Maps one JSON value to the typed value for the given property. The special properties are
     * checked by identity before the generic type checks, so their order matters.
     */
    private Object parseProfileProp(IPropertySet.Prop<?> prop, Object jsonVal, ParseProfileInfo ppi)
    {
        if (prop == OccProfileSim.PROP_COLOR) {
            return parseJSONColorP3f(jsonVal);
        } else if (prop == OccProfileSim.PROP_TAGS) {
            long propL = (Long)jsonVal;
            // From version 16 the tags distribution already holds sets of tags. Older files hold a
            // string urn where each key is a space-separated tag list, converted below.
            if (d_version >= 16) {
                return (IUrn<Set<Tag>>)ppi.distributions.get((int) propL);
            } else {
                IUrn<String> strUrn = (IUrn<String>) ppi.distributions.get((int) propL);
                // Identity-based map and sets, so keys are compared by Tag instance rather than by
                // equals.
                Map<Set<Tag>, Double> tagWeights = new LinkedIdentityHashMap<>();
                for (Map.Entry<String, Double> entry : strUrn.getWeights().entrySet()) {
                    Set<Tag> tags = new LinkedIdentityHashSet<>();
                    for (String str : entry.getKey().split(" ")) {
                        str = str.trim();
                        if (!str.isEmpty()) {
                            tags.add(ppi.tags.getTag(str));
                        }
                    }
                    // Empty and one-element tag sets are swapped for the shared immutable forms.
                    // For example, "a b" gives a two-tag set, "a" a singleton and "  " the empty
                    // set.
                    if (tags.isEmpty()) {
                        tags = Collections.emptySet();
                    } else if (tags.size() == 1) {
                        tags = Collections.singleton(tags.iterator().next());
                    }
                    tagWeights.put(tags, entry.getValue());
                }
                // No weights gives an empty Urn, one key gives a plain Urn over that single set,
                // and two or more keep their weights in an InfiniteUrn.
                if (tagWeights.isEmpty()) {
                    return new Urn<Set<Tag>>();
                } else if (tagWeights.size() == 1) {
                    return new Urn<Set<Tag>>(Collections.singleton(tagWeights.keySet().iterator().next()));
                } else {
                    return new InfiniteUrn<>(tagWeights);
                }

            }
        } else if (jsonVal instanceof String && prop instanceof OccProfileSim.NullableProp
                   && "null".equals(jsonVal)) {
            return ((OccProfileSim.NullableProp)prop).nullValue;
        } else if (jsonVal instanceof String) {
            return jsonVal;
        } else if (jsonVal instanceof Double) {
            return jsonVal;
        } else if (jsonVal instanceof Boolean) {
            return jsonVal;
        } else if (prop instanceof IFunction1d || prop instanceof OccProfileSim.Function1dProp) {
            long propL = (Long)jsonVal;
            return ppi.functions.get((int)propL);
        } else if (prop instanceof OccProfileSim.ProfileFunctionProp) {
            long propL = (Long)jsonVal;
            return new OccProfileSim.ConstProfileFunction(ppi.functions.get((int)propL));
        } else if (prop instanceof OccProfileSim.Prop && ((OccProfileSim.Prop<?>)prop).isAssignableTo(IDistributedVal.class)) {
            long propL = (Long)jsonVal;
            return ppi.distributions.get((int)propL);
        } else if (prop instanceof OccProfileSim.UnitDoubleOccProp) {
            double propD = (Double)jsonVal;
            return new UnitDouble(propD, ((OccProfileSim.UnitDoubleOccProp)prop).defaultUnit);
        } else if (prop instanceof OccProfileSim.Prop && ((OccProfileSim.Prop<?>)prop).isAssignableTo(OccProfileSim.IShapeGen.class)) {
            // A null shape reference falls through to the default value.
            if (jsonVal != null) {
                long propL = (Long)jsonVal;
                return ppi.occShapes.get((int)propL);
            }
        } else if (prop.equals(OccProfileSim.PROP_SPACING)) {
            // A spacing that fails to parse is printed and the default value is used;
            // parseSpacingCurve itself also returns null on IOException.
            try {
                OccProfileSim.Spacing spacing = parseSpacingCurve(jsonVal.toString());
                return spacing;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (prop.equals(OccProfileSim.PROP_SPEED_IN_SMOKE)) {
            return parseSpeedInSmokeJson(jsonVal, ppi.functions);
        } else if (prop.equals(OccProfileSim.PROP_RESTRICTED_COMPONENTS)) {
            return ppi.compRestrictionsMap.get((int) (long) (Long) jsonVal);
        } else if (prop.equals(OccProfileSim.PROP_ATTRACTOR_RESTRICTIONS)) {
            return ppi.attrFiltersMap.get((int) (long) (Long) jsonVal);
        } else if (prop.equals(OccProfileSim.PROP_SOCIAL_DIST_FILTER)) {
            // A bad filter is logged as SEVERE and the property keeps its default value.
            try {
                JSONObject jobj = (JSONObject)jsonVal;
                Function<String, Tag> toTag = ppi.tags::getTag;
                return IOccFilter.InputFileInfo.findType(jobj).fromJson.get(jobj, toTag);
            } catch (IOException e) {
                TeciLogging.log(LOGGER, Level.SEVERE, e);
            }
        }
        // Reached when no branch returned, including unmatched types and the failure cases above.
        return prop.defVal;
    }

    private static OccProfileSim.Spacing parseSpacingCurve(String line) throws IOException {
        try {
            JSONObject json = getJsonLine(line, false);

            OccProfileSim.SpacingType spacingType = OccProfileSim.SpacingType.valueOf((String) json.get("type"));
            String curveString = json.get("val").toString();

            ICurve curve = parseCurve(curveString, false);
            return new OccProfileSim.Spacing(spacingType, curve);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each key that is missing takes the matching field from SpeedInSmokeSim.DEFAULT. The
     * threshold is read in meters and customFuncVis is an index into functions.
     */
    private static SpeedInSmokeSim parseSpeedInSmokeJson(Object jsonVal, List<IFunction1d> functions)
    {
        if (jsonVal instanceof JSONObject) {
            JSONObject json = (JSONObject)jsonVal;
            SpeedInSmoke.Mode mode = json.containsKey("mode")
                     ? SpeedInSmoke.Mode.valueOf((String)json.get("mode"))
                         : SpeedInSmokeSim.DEFAULT.mode;
            UnitDouble customFuncVisThreshold = json.containsKey("customFuncVisThreshold")
                     ? new UnitDouble(((Double)json.get("customFuncVisThreshold")).doubleValue(), SI.METER)
                         : SpeedInSmokeSim.DEFAULT.customFuncVisThreshold;
            SpeedInSmoke.FuncType customFuncVisType = json.containsKey("customFuncVisType")
                     ? SpeedInSmoke.FuncType.valueOf((String)json.get("customFuncVisType"))
                         : SpeedInSmokeSim.DEFAULT.customFuncVisType;
            IFunction1d customFuncVis = json.containsKey("customFuncVis")
                     ? functions.get(((Long)json.get("customFuncVis")).intValue())
                         : SpeedInSmokeSim.DEFAULT.customFuncVis;
            return new SpeedInSmokeSim(mode, customFuncVisThreshold, customFuncVisType, customFuncVis);
        } else {
            // Any value that is not an object, including a non-string, is rejected; a null value
            // throws NullPointerException here instead.
            throw new IllegalArgumentException(jsonVal.getClass().getName());
        }
    }

    private IUrn<?> parseOrderedUrn(TagGenerator tags, String line, boolean hasHeader) throws IOException {
        JSONObject json = getJsonLine(line, hasHeader);
        JSONArray array = (JSONArray)json.get("urn");
        String type = (String)json.get("type");
        String subType = (String)json.get("subType");
        return parseOrderedUrn(tags, array, type, subType);
    }

    private IUrn<?> parseOrderedUrn(TagGenerator tags, JSONArray jsonArray, String type, String subType) throws IOException
    {
        // Files before version 16 store urns as single-key objects, not as val/weight entries, and
        // have no subType; they take the older path.
        if (d_version < 16) {
            return parseOrderedUrnPre0016(jsonArray, type);
        }

        // An empty urn array gives null rather than an empty urn.
        if (jsonArray.size() == 0) {
            return null;
        }

        switch (type) {
        case "int":
            return toOrderedUrn(jsonArray, jval -> JsonUtil.asNum(jval).intValue());

        case "bool":
            return toOrderedUrn(jsonArray, jval -> (Boolean) jval);

        case "string":
            return toOrderedUrn(jsonArray, jval -> jval.toString());

        // The parse exception is wrapped unchecked to get it out of the lambda, then unwrapped
        // here so callers see an IOException with the original cause.
        case "ud":
            try {
                return toOrderedUrn(jsonArray, jval -> {
                    try {
                        return Global.parseUnitDouble(jval.toString(), null, Locale.US);
                    } catch (java.text.ParseException e) {
                        throw new RuntimeException(e);
                    }
                });
            } catch (RuntimeException e) {
                if (e.getCause() != null) {
                    throw new IOException(e.getCause());

                } else {
                    throw new IOException(e);
                }
            }

        // subType holds the fully qualified enum class name, loaded by reflection, and each value
        // must match a constant name exactly.
        case "enum":
            assert subType != null;

            if (subType == null) {
                throw new IOException(String.format(Intl.intl("%s requires a subType"), type));
            }

            try {
                Class<?> clazz = Class.forName(subType);
                if (!clazz.isEnum()) {
                    throw new IOException(String.format(Intl.intl("%s is not an enum class."), subType));

                } else {
                    @SuppressWarnings({ "rawtypes", "unchecked" })
                    Class<? extends Enum> enumClass = (Class<? extends Enum>) clazz;
                    return toOrderedUrn(jsonArray, jval -> Enum.valueOf(enumClass, jval.toString()));
                }
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }

        // For sets, subType names the element type. Both branches go through setFromJsonArray so
        // that equal sets are pooled.
        case "set":
            if (subType == null) {
                // Means the distribution has an empty set with 1.0 weight.
                // This is probably only the case if there are no weights
                // besides the empty set.
                assert jsonArray.size() == 1;

                Map<Set<?>, Double> setMap = new LinkedHashMap<>();
                setMap.put(Collections.emptySet(), 1.0);
                return UrnUtil.newUrn(setMap);
            }
            switch (subType) {
            case "string":
                return toOrderedUrn(jsonArray,
                                    jval -> this.<String>setFromJsonArray(n -> new LinkedHashSet<>(n),
                                                                    (JSONArray)jval,
                                                                    v -> v.toString()));

            case "tag":
                return toOrderedUrn(jsonArray,
                                    jval -> this.<Tag>setFromJsonArray(n -> new LinkedIdentityHashSet<>(n),
                                                                              (JSONArray)jval,
                                                                              v -> tags.getTag(v.toString())));

            default:
                assert false;
                throw new IOException(String.format("Unknown Urn sub-type: %s", subType));

            }

        default:
            assert false;
            throw new IOException(String.format(Intl.intl("Unknown urn type: %s"), type));
        }
    }

    /**
     * Entries are read as {"val": ..., "weight": ...} in file order, and LinkedHashMap keeps that
     * order. A repeated key overwrites the earlier weight.
     */
    private static <T> IUrn<T> toOrderedUrn(JSONArray jarray, Function<Object, T> toNativeKey)
    {
        Map<T, Double> map = new LinkedHashMap<>(jarray.size());
        for (int i = 0; i < jarray.size(); ++i) {
            JSONObject jentry = (JSONObject) jarray.get(i);
            Object jval = jentry.get("val");

            // A missing value maps to a null key.
            T key = (jval == null) ? null : toNativeKey.apply(jval);

            Double val = JsonUtil.getDouble(jentry, "weight");
            map.put(key, val);
        }
        return UrnUtil.newUrn(map);
    }

    /**
     * Empty and one-element arrays give immutable shared forms and are never pooled; only larger
     * sets are built with newSet and interned.
     */
    private <T> Set<T> setFromJsonArray(IntFunction<Set<T>> newSet, JSONArray array, Function<Object, T> toNative)
    {
        if (array.isEmpty()) {
            return Collections.emptySet();

        } else if (array.size() == 1) {
            return Collections.singleton(toNative.apply(array.get(0)));

        } else {
            Set<T> result = newSet.apply(array.size());
            for (int m = 0; m < array.size(); ++m) {
                result.add(toNative.apply(array.get(m)));
            }
            // Return the previously created set if possible.
            return (Set<T>) d_setPool.computeIfAbsent(result, r -> result);
        }
    }

    /**
     * Each array element is an object with exactly one key, where the key is the value as text and
     * its number is the weight, for example {"3": 0.25}. An unknown type leaves map null.
     */
    private static IUrn<?> parseOrderedUrnPre0016(JSONArray jsonArray, String type)
    {
        if (jsonArray.size() == 0) {
            return null;
        }
        BiConsumer<JSONArray, Map<String, Double>> fillMap = (array, map) -> {
            for (int i = 0; i < array.size(); ++i) {
                JSONObject obj = (JSONObject)array.get(i);
                assert obj.keySet().size() == 1;
                String key = (String)obj.keySet().iterator().next();
                Double val = (Double)obj.get(key);
                map.put(key,  val);
            }
        };
        BiConsumer<JSONArray, Map<Integer, Double>> fillIntMap = (array, map) -> {
            for (int i = 0; i < array.size(); ++i) {
                JSONObject obj = (JSONObject)array.get(i);
                assert obj.keySet().size() == 1;
                String key = (String)obj.keySet().iterator().next();
                Integer ikey = Integer.parseInt(key);
                Double val = (Double)obj.get(key);
                map.put(ikey, val);
            }
        };
        BiConsumer<JSONArray, Map<Boolean, Double>> fillBoolMap = (array, map) -> {
            for (int i = 0; i < array.size(); ++i) {
                JSONObject obj = (JSONObject)array.get(i);
                assert obj.keySet().size() == 1;
                String key = (String)obj.keySet().iterator().next();
                Boolean bkey = Boolean.parseBoolean(key);
                Double val = (Double)obj.get(key);
                map.put(bkey,  val);
            }
        };
        // A unit value that fails to parse is printed and skipped, so its weight is dropped.
        BiConsumer<JSONArray, Map<UnitDouble, Double>> fillUdMap = (array, map) -> {
            for (int i = 0; i < array.size(); ++i) {
                JSONObject obj = (JSONObject)array.get(i);
                assert obj.keySet().size() == 1;
                String key = (String)obj.keySet().iterator().next();
                UnitDouble udkey;
                try {
                    udkey = Global.parseUnitDouble(key, null, Locale.US);
                    Double val = (Double)obj.get(key);
                    map.put(udkey,  val);
                } catch (java.text.ParseException e) {
                    e.printStackTrace();
                }
            }
        };

        Map<?, Double> map = null;
        if (type.equals("int")) {
            Map<Integer, Double> intMap = new LinkedHashMap<>();
            fillIntMap.accept(jsonArray, intMap);
            map = intMap;
        } else if (type.equals("bool")) {
            Map<Boolean, Double> boolMap = new LinkedHashMap<>();
            fillBoolMap.accept(jsonArray, boolMap);
            map = boolMap;
        } else if (type.equals("ud")) {
            Map<UnitDouble, Double> udMap = new LinkedHashMap<>();
            fillUdMap.accept(jsonArray, udMap);
            map = udMap;
        } else if (type.equals("string")) {
            Map<String, Double> strMap = new LinkedHashMap<>();
            fillMap.accept(jsonArray, strMap);
            map = strMap;
        } else {
            assert false;
        }
        return UrnUtil.newUrn(map);
    }

    /**
     * Parse base queues and map them to {@link #d_kb}.
     *
     * @param allProfiles
     *            Used to map profile idx to profile in the base queues file.
     */
    public void parseBaseQueues(String line, List<IDistributedVal<?>> distributions, List<OccProfileSim> allProfiles) throws IOException
    {
        parseBaseQueues(d_kb, line, distributions, allProfiles);
    }

}
