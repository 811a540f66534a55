package inferno.parse2;
import common.data.WaitMode;

import inferno.data2.ANode;
import inferno.data2.AttractorSim;
import inferno.data2.Counter;
import inferno.data2.OccTarget;
import inferno.data2.QMetaQueue;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.ai.AbandonOccTargetsGoal;
import inferno.data2.ai.AssistOccupantsGoal;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.data2.ai.ChangeBehaviorGoal;
import inferno.data2.ai.ChangeCounterGoal;
import inferno.data2.ai.ChangeProfileGoal;
import inferno.data2.ai.ChangeTagGoal;
import inferno.data2.ai.CreateAttractorGoal;
import inferno.data2.ai.DestroyAttractorGoal;
import inferno.data2.ai.DetachGoal;
import inferno.data2.ai.DynamicTargetGoal;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.FillRoomGoal;
import inferno.data2.ai.IEventTime;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.ITargetPtSupplier;
import inferno.data2.ai.JoinOccGroupGoal;
import inferno.data2.ai.LookAheadGoal;
import inferno.data2.ai.LookAtGoal;
import inferno.data2.ai.OccTargetGoal;
import inferno.data2.ai.PointGoal;
import inferno.data2.ai.QueueGoal;
import inferno.data2.ai.RemoveSelfGoal;
import inferno.data2.ai.RoomGoal;
import inferno.data2.ai.SetOccPropGoal;
import inferno.data2.ai.SetOccPropToProfileGoal;
import inferno.data2.ai.SetTagGoal;
import inferno.data2.ai.WaitForAssistanceGoal;
import inferno.data2.ai.WaitForCounterGoal;
import inferno.data2.ai.WaitGoal;
import inferno.data2.ai.WaitIntervalGoal;
import inferno.data2.ai.WaitUntilEndGoal;
import inferno.data2.ai.WaitUntilGoal;
import inferno.data2.ai.WaitUntilInsideGoal;
import inferno.data2.ai.WaitUntilTaggedGoal;
import inferno.elevator.ElevatorParserTxt;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.OccProfileSim;
import inferno.util.BigDecimalOp;
import inferno.util.ComparePredicate;
import inferno.util.Util;

import java.awt.Color;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import javax.vecmath.Point3d;

import merlin.Intl;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CSVLineParser;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

public class SimpleParser {

    private final KB d_kb;

    private IGoal parseGoal(String goalStr, ParseGoalInfo pgi, List<IGoal> currGoals) throws IOException {
        // Tokens are split on spaces and commas. Parentheses and double quotes group text so that
        // points and JSON stay as single tokens.
        final TokenIterator toks = new TokenIterator(CSVLineParser.parse(new ArrayList<>(), goalStr, " ,", "()\"\"", null, '\\', 3));
        // Reads an optional "mode <NAME>" pair at the current position. The mode defaults to AVOID
        // when the pair is absent or no tokens remain. The name is upper-cased before valueOf, so
        // an unknown name throws IllegalArgumentException.
        final Supplier<WaitMode> parseWaitMode = () -> {
            WaitMode mode = WaitMode.AVOID;
            if (toks.hasMore()) {
                final String tok = toks.curr();
                if (tok.equalsIgnoreCase("mode")) {
                    toks.next();
                    final String modeStr = toks.next().toUpperCase();
                    mode = WaitMode.valueOf(modeStr);
                }
            }
            return mode;
        };
        String tok = toks.next();
        switch (tok.toUpperCase()) {
            case "GOTO":
                tok = toks.next();
                switch (tok.toUpperCase()) {
                    case "POINT":
                        String pointStr = toks.next();
                        final Point3d pt = parsePoint3d(pointStr);
                        final double r = toks.nextDouble();
                        // A point that is not on the navigation mesh is rejected, because the goal
                        // needs the triangle that contains it.
                        final Tri tri = d_kb.getMesh().getTri(pt);
                        if (tri == null) {
                            throwexc(Intl.intl("GOTO POINT, %s, is not located on navigation mesh."), format(pt));
                        }
                        return new PointGoal(new TriPoint(tri, pt), r);

                    case "OCCUPANT":
                        final int occId = toks.nextInt();
                        final double r2 = toks.nextDouble();
                        // The occupant is looked up once when the goal starts. If the occupant is
                        // missing or cannot be reached, the goal waits rather than failing.
                        return new DynamicTargetGoal(new ITargetPtSupplier.OccSupplier(occId), DynamicTargetGoal.Tracking.DYNAMIC_ONCE, r2, DynamicTargetGoal.TargetNotFound.WAIT, DynamicTargetGoal.TargetUnreachable.WAIT);

                    case "EXIT":
                        final Collection<ANode> nodes = parseNodeList(toks);
                        return new ExitGoal(nodes);

                    case "ROOM":
                        final Collection<ANode> rooms = parseNodeList(toks);
                        return new RoomGoal(rooms);

                    case "ELEVATOR":
                        final IGoal elevGoal = ElevatorParserTxt.parseElevatorGoal(d_kb.getElevatorModel(), toks.tokens);
                        return elevGoal;
                    case "QUEUE":
                        final int qIx = Integer.parseInt(toks.next());
                        QMetaQueue q;
                        // Queue indices form one numbering: base queues come first, then meta
                        // queues. An index at or past the base count is shifted down into the meta
                        // list. For example, with 4 base queues, index 5 selects meta queue 1.
                        if (qIx >= d_kb.getBaseQueueSize()) {
                            q = (QMetaQueue) d_kb.getMetaQueues().get(qIx - d_kb.getBaseQueueSize());
                        } else {
                            q = (QMetaQueue) d_kb.getBaseQueues().get(qIx);
                        }
                        final QueueGoal sg = new QueueGoal(q);
                        return sg;

                    case "OCCTARGETS":
                        OccTargetGoal.DistancePref distPref = OccTargetGoal.DistancePref.valueOf(toks.next());
                        OccTargetGoal.PriorityPref priorityPref = OccTargetGoal.PriorityPref.valueOf(toks.next());
                        Set<OccTarget> locs = new LinkedIdentityHashSet<>();
                        while (toks.hasMore()) {
                            locs.add(pgi.occTargets.get(toks.nextInt()));
                        }
                        // An empty target set is replaced by the shared immutable empty set, so
                        // the goal never holds an empty mutable set.
                        if (locs.isEmpty()) {
                            locs = Collections.emptySet();
                        }
                        return new OccTargetGoal(locs, distPref, priorityPref);

                    case "DYNAMIC_TARGET":
                        JSONObject jobj = nextTokAsJsonObj(toks);
                        return DynamicTargetGoal.fromJson(d_kb, jobj, pgi.tags::getTag);

                }
                // if here, must be node list specified as shortcut
                final Collection<ANode> nodes = parseNodeList(tok);
                return new ExitGoal(nodes);

            case "WAIT":
                WaitMode mode = parseWaitMode.get();
                tok = toks.curr();
                // A POINT qualifier and the token after it are consumed and not used. The wait
                // itself is still read from the following tokens.
                if (tok.equalsIgnoreCase("POINT")) {
                    toks.next();
                    toks.next();
                }
                if (tok.equalsIgnoreCase("CURVE")) {
                    toks.next();
                    return new WaitGoal(mode, (IDistributedVal<UnitDouble>) pgi.distributions.get(toks.nextInt()));
                } else {
                    // With two or more tokens left, the first is a keyword and is skipped, so the
                    // last remaining token is read as the duration.
                    if (toks.getRemaining() >= 2) {
                        toks.next();
                    }
                    final double t = toks.nextDouble();
                    return new WaitGoal(mode, t);
                }

            case "WAIT_INTERVAL":
                final double t = toks.nextDouble();
                return new WaitIntervalGoal(t);

            case "WAIT_UNTIL":
                final String type = toks.next();
                mode = parseWaitMode.get();
                if (type.equalsIgnoreCase(IEventTime.InputFileInfo.SIMPLE.key)) {
                    final IDistributedVal<UnitDouble> waitCurve = (IDistributedVal<UnitDouble>) pgi.distributions.get(toks.nextInt());
                    return new WaitUntilGoal(mode, new IEventTime.SimpleEventTime(waitCurve));
                } else if (type.equalsIgnoreCase(IEventTime.InputFileInfo.CYCLE.key)) {
                    final IDistributedVal<UnitDouble> firstWait = (IDistributedVal<UnitDouble>) pgi.distributions.get(toks.nextInt());
                    final IDistributedVal<UnitDouble> interval = (IDistributedVal<UnitDouble>) pgi.distributions.get(toks.nextInt());
                    return new WaitUntilGoal(mode, new IEventTime.CycledEventTime(firstWait, interval));
                } else if (type.equalsIgnoreCase(IEventTime.InputFileInfo.LIST.key)) {
                    final List<ICurve> curves = new ArrayList<>();
                    String next = toks.next();
                    // The first curve index is parsed eagerly, so a LIST needs at least one index.
                    // The loop then takes the held value first and then every remaining token.
                    Integer nextInt = Integer.parseInt(next);
                    while (nextInt != null || (toks.hasMore())) {
                        int ixCurve;
                        if (nextInt != null) {
                            ixCurve = nextInt;
                            nextInt = null;
                        } else {
                            ixCurve = toks.nextInt();
                        }
                        final ICurve curve = (ICurve) pgi.distributions.get(ixCurve);
                        curves.add(curve);
                    }

                    return new WaitUntilGoal(mode, new IEventTime.ListedEventTime(curves));
                }
                break;

            case "WAIT_UNTIL_INSIDE":
                final Collection<ANode> rooms = new ArrayList<>();
                while (toks.hasMore()) {
                    final int ixNode = toks.nextInt();
                    final ANode room = (ANode) d_kb.getNodes().get(ixNode);
                    rooms.add(room);
                }
                return new WaitUntilInsideGoal(rooms);

            case "TAG":
                String tagStr = toks.next();
                Set<Tag> tags = getTags(tagStr, pgi.tags, true);

                return new ChangeTagGoal(ChangeTagGoal.Op.TAG, tags);

            case "UNTAG":
                tagStr = toks.next();
                tags = getTags(tagStr, pgi.tags, true);

                return new ChangeTagGoal(ChangeTagGoal.Op.UNTAG, tags);

            case "SET_TAG":
                tagStr = toks.next();
                tags = getTags(tagStr, pgi.tags, true);

                return new SetTagGoal(tags);

            case "WAIT_UNTIL_ALL_TAGGED":
                mode = parseWaitMode.get();
                tagStr = toks.next();
                tags = getTags(tagStr, pgi.tags, true);
                // An empty tag set is rejected because waiting until all of no tags are set would
                // have nothing to wait for.
                if (tags.isEmpty()) {
                    throw new IOException("No tags specified");
                }
                // Only the listed tags are checked. The other two predicates accept every occupant
                // and every state.
                Predicate<Tag> tagFilter = Filters.accept(tags);
                return new WaitUntilTaggedGoal(mode, Predicates.alwaysTrue(), Predicates.alwaysTrue(), tagFilter);
                
            case "WAIT_UNTIL_END":
                mode = parseWaitMode.get();
                return new WaitUntilEndGoal(mode);

            case "WAIT_COUNTER":
                mode = parseWaitMode.get();
                final Counter counter = pgi.counters.get(toks.nextInt());
                final String op = toks.next();
                final double rval = toks.nextDouble();
                final ComparePredicate.Type compareType;
                // Comparison operators are matched exactly and are case sensitive. The right-hand
                // value becomes a BigDecimal through valueOf, so 0.1 keeps its decimal form rather
                // than its binary expansion.
                switch (op) {
                    case "<":
                        compareType = ComparePredicate.Type.LESS;
                        break;
                    case "<=":
                        compareType = ComparePredicate.Type.LEQUAL;
                        break;
                    case ">":
                        compareType = ComparePredicate.Type.GREATER;
                        break;
                    case ">=":
                        compareType = ComparePredicate.Type.GEQUAL;
                        break;
                    case "==":
                        compareType = ComparePredicate.Type.EQUAL;
                        break;
                    default:
                        throw new IOException(String.format("Unknown counter condition: %s", op));
                }
                final ComparePredicate<BigDecimal, BigDecimal> condition = new ComparePredicate<>(compareType, BigDecimal.valueOf(rval));
                return new WaitForCounterGoal(mode, counter, condition);

            case "CHANGE_COUNTER":
                final Counter counter2 = pgi.counters.get(toks.nextInt());
                final String op2 = toks.next();
                final double rval2 = toks.nextDouble();
                final BigDecimalOp.Type type2;
                // Operators are lower-cased first, so word forms such as "ADD" or "Divide" are
                // accepted alongside the symbols.
                switch (op2.toLowerCase()) {
                    case "+":
                    case "add":
                        type2 = BigDecimalOp.Type.ADD;
                        break;
                    case "-":
                    case "sub":
                    case "subtract":
                        type2 = BigDecimalOp.Type.SUBTRACT;
                        break;
                    case "*":
                    case "mul":
                    case "multiply":
                        type2 = BigDecimalOp.Type.MULTIPLY;
                        break;
                    case "/":
                    case "div":
                    case "divide":
                        type2 = BigDecimalOp.Type.DIVIDE;
                        break;
                    default:
                        throw new IOException(String.format("Unknown counter op: %s", op2));
                }
                return new ChangeCounterGoal(counter2, new BigDecimalOp(type2, BigDecimal.valueOf(rval2)));

            case "SET_PROP":
                final String name = toks.next();
                final IPropertySet.Prop<?> prop = OccProfileSim.PROFILE_PROPS_MAP.get(name);
                if (prop == null) {
                    throw new IOException(String.format("Unknown profile property: %s", name));
                }
                // A property must exist in the profile map and also be an IOccProp that reports
                // canApply before an occupant may change it at run time.
                if (!(prop instanceof OccProfileSim.IOccProp) || !((OccProfileSim.IOccProp) prop).canApply()) {
                    throwexc("Profile property cannot be changed: %s", name);
                }
                JSONObject jobj = nextTokAsJsonObj(toks);
                // The new value is read from the "val" key of the JSON token and converted to the
                // property's type before the goal is built.
                final Object jsonVal = jobj.get("val");
                final Object val = parseProfileProp(prop, jsonVal, pgi);
                return new SetOccPropGoal<>((OccProfileSim.IOccProp) prop, val);

            case "SET_PROP_TO_PROFILE":
                final String name2 = toks.next();
                final IPropertySet.Prop<?> prop2 = OccProfileSim.PROFILE_PROPS_MAP.get(name2);
                if (prop2 == null) {
                    throw new IOException(String.format("Unknown profile property: %s", name2));
                }
                if (!(prop2 instanceof OccProfileSim.IOccProp) || !((OccProfileSim.IOccProp) prop2).canApply()) {
                    throwexc("Profile property cannot be changed: %s", name2);
                }
                return new SetOccPropToProfileGoal<>((OccProfileSim.IOccProp) prop2);

            // Uses the teams of the most recent WaitForAssistanceGoal already in this behavior,
            // searching backwards from the end. With no such goal, the detach applies to all
            // assistants.
            case "DETACH_ASSISTANTS":
                final Collection<AssistedEvacTeam> prevTeams = (Collection) Util.reverseStream(currGoals)
                        .filter(g -> g instanceof WaitForAssistanceGoal)
                        .map(g -> ((WaitForAssistanceGoal) g).teams)
                        .findFirst().orElse(Collections.emptySet());
                if (prevTeams.isEmpty()) {
                    return DetachGoal.DETACH_ALL;
                } else {
                    return new DetachGoal(prevTeams);
                }

            case "ASSIST":
                final int teamId = toks.nextInt();
                final AssistedEvacTeam team = pgi.teams.get(teamId);
                return new AssistOccupantsGoal(team);

            case "GET_ASSISTANCE":
                final WaitMode waitMode = parseWaitMode.get();
                final List<AssistedEvacTeam> teams = new ArrayList<>();
                while (toks.hasMore()) {
                    teams.add(pgi.teams.get(toks.nextInt()));
                }
                // The list is copied into a typed array because the goal constructor takes
                // AssistedEvacTeam[].
                return new WaitForAssistanceGoal(waitMode, (AssistedEvacTeam[]) theUtil.toArray(teams, AssistedEvacTeam.class));

            case "FILL_ROOM":
                return FillRoomGoal.ALWAYS;

            case "FILL_ROOM_IF_NECESSARY":
                return FillRoomGoal.ONLY_IF_NECESSARY;

            case "JOIN_GROUP": {
                final int groupId = toks.nextInt();
                final OccGroup group = pgi.groups.get(groupId);
                return new JoinOccGroupGoal(group);
            }

            case "JOIN_GROUP_TYPE": {
                final int groupTypeId = toks.nextInt();
                final OccGroupType groupType = pgi.groupTypes.get(groupTypeId);
                return new JoinOccGroupGoal(groupType);
            }

            case "CHANGE_BEHAVIOR": {
                final int urnId = toks.nextInt();
                ChangeBehaviorGoal changeBehaviorGoal = new ChangeBehaviorGoal(toObjectUrn((IUrn) pgi.distributions.get(urnId), pgi.behaviors));
                return changeBehaviorGoal;
            }

            case "CHANGE_PROFILE": {
                final int urnId = toks.nextInt();
                ChangeProfileGoal changeProfileGoal = new ChangeProfileGoal(ChangeProfileGoal.UI_PROP_FILTER, toObjectUrn((IUrn) pgi.distributions.get(urnId), pgi.profiles));
                return changeProfileGoal;
            }

            case "CREATE_ATTRACTOR": {
                final CreateAttractorGoal.LocationMode locationMode = CreateAttractorGoal.LocationMode.valueOf(toks.next());
                TriPoint fixedLocation = null;
                // Only FIXED_LOCATION reads a point token. For the other modes the location stays
                // null and attractor indices follow straight after the mode.
                if (locationMode == CreateAttractorGoal.LocationMode.FIXED_LOCATION) {
                    final Point3d location = parsePoint3d(toks.next());
                    final Tri tri = d_kb.getMesh().getTri(location);
                    if (tri == null) {
                        throwexc(Intl.intl("GOTO POINT, %s, is not located on navigation mesh."), format(location));
                    }
                    fixedLocation = new TriPoint(tri, location);
                }
                final List<AttractorSim> attractors = new ArrayList<>();
                while (toks.hasMore()) {
                    final int ixAttractor = toks.nextInt();
                    final AttractorSim attractor = pgi.attractors.get(ixAttractor);
                    attractors.add(attractor);
                }

                return new CreateAttractorGoal(attractors, locationMode, fixedLocation);
            }

            case "DESTROY_ATTRACTOR": {
                final List<AttractorSim> attractors = new ArrayList<>();
                while (toks.hasMore()) {
                    final int ixAttractor = toks.nextInt();
                    final AttractorSim attractor = pgi.attractors.get(ixAttractor);
                    attractors.add(attractor);
                }

                return new DestroyAttractorGoal(attractors);
            }

            case "LOOK_AT": {
                JSONObject jobj2 = nextTokAsJsonObj(toks);
                return LookAtGoal.fromJson(jobj2, pgi.tags::getTag);
            }

            case "LOOK_AHEAD": {
                return new LookAheadGoal();
            }

            case "REMOVE_SELF": {
                return RemoveSelfGoal.INSTANCE;
            }

            case "ABANDON_OCC_LOCS": {
                final String whichStr = toks.next();
                final AbandonOccTargetsGoal.Which which = AbandonOccTargetsGoal.Which.valueOf(whichStr);
                return new AbandonOccTargetsGoal(which);
            }

            default:
                throw new IOException(String.format("Unknown goal: %s", tok));
        }
        final double t2 = toks.nextDouble();
        return new WaitIntervalGoal(t2);
    }

    /** Parses the next token as a json object, stripping surrounding double quotes if present. */
    private static JSONObject nextTokAsJsonObj(TokenIterator toks) throws IOException {
        String sval = toks.next();
        // Quotes are stripped only when the token both starts and ends with one, so a JSON object
        // with no surrounding quotes parses as it is.
        if (sval.startsWith("\"") && sval.endsWith("\"")) {
            sval = sval.substring(1, sval.length() - 1);
        }
        final JSONParser jsonParser = new JSONParser();
        try {
            return (JSONObject) jsonParser.parse(sval);
        } catch (ParseException e) {
            // JSON syntax errors are reported as IOException, the same as every other input error
            // in this parser.
            throw new IOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T, CollT extends Collection<T>> CollT fromJsonArray(JSONArray arr, Class<CollT> resultType, Function<Object, T> fromJson) throws IOException {
        try {
            // The result collection type must have a public no-argument constructor. Any failure,
            // including one from the converter, is wrapped in an IOException.
            final CollT result = resultType.getConstructor().newInstance();
            for (Object obj : arr) {
                result.add(fromJson.apply(obj));
            }
            return result;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    /** Returns the nodes for the remaining numeric indices, or null if the next token is 'nearest' or 'any'. */
    private Collection<ANode> parseNodeList(TokenIterator toks) {
        String next = toks.next();
        // "nearest" and "any" both give null rather than a list. Callers pass that null on to the
        // goal unchanged.
        if (next.equalsIgnoreCase("nearest")
                || next.equalsIgnoreCase("any")) {
            return null;
        }
        // The first token has already been consumed by the keyword check, so it is held in nextInt
        // and used before the loop reads any further tokens.
        Integer nextInt = Integer.parseInt(next);
        final Collection<ANode> nodes = new ArrayList<>();
        while (nextInt != null || (toks.hasMore())) {
            int ixNode;
            if (nextInt != null) {
                ixNode = nextInt;
                nextInt = null;
            } else {
                ixNode = toks.nextInt();
            }
            final ANode node = (ANode) d_kb.getNodes().get(ixNode);
            nodes.add(node);
        }
        return nodes;
    }

    /** Parses a behavior line; returns the behavior together with its script tokens. */
    public Pair<BehaviorSim, String[]> parseBehavior(String line) throws IOException {
        try {
            // The whole behavior line is one JSON token. Its "script" field is then split on ';'
            // into one token per goal line.
            final String[] tokens = getTokens(line, "", true, true, true);
            final JSONParser jsonp = new JSONParser();
            final org.json.simple.JSONObject json = (org.json.simple.JSONObject) jsonp.parse(tokens[0]);
            final String name = (String) json.get("name");
            final String script = (String) json.get("script");
            final Color color = parseJSONColor(json.get("color"));
            final String[] scriptTokens = getTokens(script, ";", false, true, true);
            // The behavior is created with no goals. The script tokens are returned alongside it
            // so that goals can be parsed later, once the lookups they refer to exist.
            return new Pair<>(new BehaviorSim(name, color, Collections.emptyList()), scriptTokens);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Parses the input json line for a tag. */
    public Tag parseTag(String line) throws IOException {
        final JSONObject json = getJsonLine(line, true);
        EnumSet<Tag.Options> options = Tag.NO_OPTIONS;
        for (Tag.Options option : Tag.Options.values()) {
            // Each option is enabled by a boolean key that is the lower-cased option name. A
            // missing key means the option is off.
            boolean present = (boolean) json.getOrDefault(option.name().toLowerCase(), false);
            if (present) {
                // Tag.NO_OPTIONS is a shared set, so it is cloned before the first add. Adding to
                // it directly would change the options of every tag that uses it.
                if (options == Tag.NO_OPTIONS) {
                    options = options.clone();
                }
                options.add(option);
            }
        }
        final Tag tag = new Tag((String) json.get("name"), (String) json.get("desc"), options);
        return tag;
    }
}
