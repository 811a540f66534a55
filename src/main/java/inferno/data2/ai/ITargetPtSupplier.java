/*
 * Chooses where an occupant agent should head or look. Each supplier turns the knowledge base and
 * the agent into a target: another agent picked by tags, one agent fixed by id, or the agent's
 * current attractor. Callers use get for a target now, isTarget to ask whether a target already
 * held still fits, getIsFutureTarget to ask whether it could still fit later, and
 * getHasMoreTargets to decide whether to keep waiting. Suppliers are written to and read from
 * input files through InputFileInfo, whose entries pair a type key with a JSON writer and reader.
 */
package inferno.data2.ai;

import inferno.data2.AttractorSim;
import inferno.data2.Tag;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;
import inferno.sim.steering.ITpSource;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.io.JsonUtil;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.QuadPredicate;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.theUtil;

/**
 * Interface that can supply target points
 */
public interface ITargetPtSupplier
{
    /**
     * Shared single instance, so every user of the current-attractor supplier gets the same
     * object.
     */
    public CurrentAttractorSupplier CURRENT_ATTRACTOR_SUPPLIER = CurrentAttractorSupplier.INSTANCE;

    /**
     * Tests if this supplier currently has any targets available, or will in the future.
     */
    public boolean getHasMoreTargets(KB kb, OccAgent occ);

    /**
     * Gets the target to use. This may be null if there is no valid target at this time.
     */
    public ITpSource get(KB kb, OccAgent occ);

    /**
     * Tests if the given target should be used for the given source even if the situation has changed
     */
    public boolean isTarget(KB kb, OccAgent source, ITpSource target);

    /**
     * Gets if the given target is a valid future target for the given source. This should return
     * false if the target is fully impossible to ever target by this source.
     */
    public boolean getIsFutureTarget(KB kb, OccAgent source, ITpSource target);

    /**
     * Since targets typically need to be serialized, we need information on
     * where in the input files this supplier exists.
     */
    public InputFileInfo getInputFileInfo();

    /**
     * Converts this object into a json object that can be loaded from an input file.
     */
    default JSONObject toJson()
    {
        // Uses the writer registered for this supplier's kind; the raw-typed ToJson accepts this
        // without a cast.
        return getInputFileInfo().toJson.get(this);
    }

    /**
     * Targets other live agents chosen by tags: Logic decides which agents qualify, and
     * DistancePref decides which one to pick, with a path search so only reachable agents are
     * returned.
     */
    static class BasicTaggedOccSupplier implements ITargetPtSupplier, Serializable
    {
        private static final long serialVersionUID = 1L;

        public enum Logic {

            /**
             * Intersection of the tagged sets. With tag A on agents 1,2,3, tag B on 2,3,4 and
             * source agent 2, the result is just agent 3. Agents missing from kb or already done
             * are dropped before intersecting, and an empty intersection returns at once.
             */
            ALL((kb, agent, tags) -> {
                if (tags.isEmpty()) {
                    return Collections.emptySet();
                }

                // We need to match all of the tags.
                Set<Integer> agents = null;
                for (var tag : tags) {
                    var tagged = theUtil.filter(tag.getTaggedAgents(), id -> {
                        var target = kb.getAgent(id);
                        return target != null && !target.isDone();
                    });
                    // The first tag seeds a new LinkedHashSet, so later retainAll or addAll calls
                    // change only this set.
                    if (agents == null) {

                        agents = new LinkedHashSet<>(tagged);
                    } else {
                        agents.retainAll(tagged);
                        if (agents.isEmpty()) {
                            return Collections.emptySet();
                        }
                    }
                }
                // The source never targets itself, even when it carries the tags.
                agents.remove(agent.getId());
                return theUtil.map(agents, id -> kb.getAgent(id));
            }, Stream::allMatch),
            /**
             * Union of the tagged sets: with A on 1,2,3, B on 2,3,4 and source 2, the result is
             * agents 1, 3 and 4.
             */
            ANY((kb, agent, tags) -> {
                if (tags.isEmpty()) {
                    return Collections.emptySet();
                }
                // We need to match any of the tags.
                Set<Integer> agents = null;
                for (var tag : tags) {
                    var tagged = theUtil.filter(tag.getTaggedAgents(), id -> {
                        var target = kb.getAgent(id);
                        return target != null && !target.isDone();
                    });
                    if (agents == null) {

                        agents = new LinkedHashSet<>(tagged);
                    } else {
                        agents.addAll(tagged);
                    }
                }

                agents.remove(agent.getId());
                return theUtil.map(agents, id -> kb.getAgent(id));
            }, Stream::anyMatch);

            /**
             * Scans for every agent that qualifies for a source.
             */
            public final TriFunction<KB, OccAgent, Collection<? extends Tag>, Set<? extends OccAgent>> getOccs;
            /**
             * Checks one given agent against the tags without scanning all agents.
             */
            public final QuadPredicate<KB, OccAgent, Collection<? extends Tag>, OccAgent> isTarget;

            private Logic(TriFunction<KB, OccAgent, Collection<? extends Tag>, Set<? extends OccAgent>> getAgents,
                          BiPredicate<Stream<? extends Tag>, Predicate<? super Tag>> test)
            {
                this.getOccs = getAgents;
                // allMatch for ALL requires every tag to mark the target, and anyMatch for ANY
                // requires at least one; the identity check keeps a source from matching itself.
                this.isTarget = (kb, source, tags, target) -> {
                    return source != target && test.test(tags.stream(), t -> t.isTagged(target));
                };
            }
        }

        public final Set<Tag> tags;
        public final Logic logic;
        public final DistancePref distPref;

        /**
         * How to choose among qualifying agents: a seeded random pick, or the candidate the
         * multi-goal path search ends at.
         */
        public enum DistancePref
        {
            RANDOM(getRandomTarget), NEAREST(getNearestTarget);

            public final IPickOccupant pickOcc;

            private DistancePref(IPickOccupant pickOcc)
            {
                this.pickOcc = pickOcc;
            }
        }

        private static interface IPickOccupant
        {
            OccAgent pick(KB kb, OccAgent occ, List<OccAgent> availTargets);
        }

        public BasicTaggedOccSupplier(Set<Tag> tags, Logic logic, DistancePref distPref)
        {
            this.tags = tags;
            this.logic = logic;
            this.distPref = distPref;
        }

        /**
         * Passed with the occupant to kb.getTimeBasedRandom as the seed code for random target
         * picks.
         */
        private static final long SEED_CODE = 17212235719503L;

        @Override
        public boolean equals(Object obj)
        {
            if (obj == this) return true;
            // Requires the exact same class, not a subclass, so equals stays symmetric.
            if (obj == null || obj.getClass().equals(this.getClass()) == false) return false;

            var boc = (ITargetPtSupplier.BasicTaggedOccSupplier)obj;
            return boc.logic == this.logic &&
                   boc.distPref == this.distPref &&
                   boc.tags.equals(this.tags);
        }

        @Override
        public int hashCode()
        {
            // Hashes the same three fields that equals compares, so equal suppliers hash alike.
            return 0xef8923a ^ Objects.hash(tags, distPref, logic);
        }

        @Override
        public InputFileInfo getInputFileInfo()
        {
            return InputFileInfo.BASIC_TAGGED_OCC;
        }

        /**
         * Path filter for reachability tests: TriFilters.rejectClosed rejects closed triangles,
         * everything else passes, and paths are point-to-point.
         */
        private static Predicate<PathChange> getPathFilter(KB kb, OccAgent occ)
        {
            return occ.generatePathFilter(kb,
                                          TriFilters.rejectClosed(),
                                          Predicates.alwaysTrue(),
                                          OccAgent.PathFilterType.POINT_TO_POINT);
        }

        @Override
        public boolean getHasMoreTargets(KB kb, OccAgent occ)
        {
            // Tags are not checked here: any active agent besides occ, or any occupant source not
            // yet finished, counts as possibly more targets.
            return kb.getActiveAgents().stream().anyMatch(a -> a != occ) ||
                   // Or there are sources that are active
                   kb.checkOccSourcesFinished() == false;
        }

        @Override
        public ITpSource.AgentTpSource get(KB kb, OccAgent occ)
        {
            var occs = logic.getOccs.apply(kb, occ, tags);
            // Null means no agent qualifies right now; this also ensures the pickers below always
            // get a non-empty list.
            if (occs.isEmpty()) return null;

            // Convert this to a list
            List<OccAgent> occsList = new ArrayList<>(occs);
            // Sorting by id fixes the order whatever the set's iteration order, so a random index
            // or first-match tie picks the same agent on repeat runs.
            occsList.sort((o1, o2) -> Integer.compare(o1.getId(), o2.getId()));

            var target = distPref.pickOcc.pick(kb, occ, occsList);
            // The picker returns null when no candidate is reachable.
            return target != null ? new ITpSource.AgentTpSource(target) : null;
        }

        /**
         * Tries one randomly chosen target first and then the rest in shuffled order. Each try is
         * a full path search from the occupant's position to that target, using the occupant's
         * geometry radius and no distance cap.
         */
        private static final IPickOccupant getRandomTarget = (kb, occ, availTargets) -> {
            var r = kb.getTimeBasedRandom(occ.getOcc(), SEED_CODE);

            Predicate<PathChange> pathFilter = getPathFilter(kb, occ);
            Function<OccAgent, PathGen.IPathResult> getPath =
                    dest -> PathGen.getPath(kb.getMesh(),
                                         occ.getOcc().tri,
                                         null,
                                         null,
                                         occ.getPos(),
                                         new PathGen.PointGoal(dest),
                                         occ.getGeometryRadius(),
                                         Double.MAX_VALUE,
                                         pathFilter,
                                         null);

            // Select a target at random, but then try all the others if it fails
            var firstTested = availTargets.get(r.nextInt(availTargets.size()));
            // Example: with four candidates and nextInt(4) giving 2, the third agent is tried. If
            // it is unreachable, the other three are shuffled and the first reachable one wins, or
            // null if none is reachable.
            var result = getPath.apply(firstTested);
            if (result.isSuccessful()) return firstTested;

            // Try the remaining targets in a randomized but consistent-distributed manner
            List<OccAgent> randomizedTargets = new ArrayList<>(availTargets.size() - 1);
            for (var target : availTargets) {
                if (target != firstTested) randomizedTargets.add(target);
            }
            // Shuffling with r rather than a fresh random source keeps the fallback order tied to
            // the same seeded state.
            Collections.shuffle(randomizedTargets, r);

            // Pick the first one that gives a path
            return randomizedTargets.stream()
                    .filter(dest -> getPath.apply(dest).isSuccessful())
                    .findFirst()
                    .orElse(null);
        };
        /**
         * Runs a single path search toward all candidate locations at once, instead of one search
         * per candidate.
         */
        private static final IPickOccupant getNearestTarget = (kb, occ, availTargets) -> {
            Predicate<PathChange> pathFilter = getPathFilter(kb, occ);

            List<ITpSource> destPts = availTargets.stream()
                    .map(dest -> dest.getLoc())
                    .collect(Collectors.toList());

            var result = PathGen.getPath(kb.getMesh(),
                                      occ.getOcc().tri,
                                      null,
                                      null,
                                      occ.getPos(),
                                      new PathGen.MultiPointGoal(destPts),
                                      occ.getGeometryRadius(),
                                      Double.MAX_VALUE,
                                      pathFilter,
                                      null);
            // No reachable candidate means no target.
            if (result.isSuccessful() == false) return null;

            var resultPoints = result.getPoints();
            assert resultPoints.isEmpty() == false;

            // The last path point is where the search ended. It is matched back to an agent within
            // a 1e-6 tolerance, and if two candidates share that spot, the lower id wins because
            // the list is sorted.
            var destPt = resultPoints.get(resultPoints.size() - 1);
            return availTargets.stream()
                    .filter(target -> target.getLoc().tolEquals(destPt, 1e-6))
                    .findFirst()
                    .orElse(null);
        };

        @Override
        public boolean isTarget(KB kb, OccAgent source, ITpSource target)
        {
            // Only agent targets can match, and a done agent stops being a target even if it is
            // still tagged.
            if (target instanceof ITpSource.AgentTpSource occTarget) {
                return occTarget.getAgent().isDone() == false &&
                       logic.isTarget.test(kb,
                                           source,
                                           tags,
                                           occTarget.getAgent());
            }
            return false;
        }

        @Override
        public boolean getIsFutureTarget(KB kb, OccAgent source, ITpSource target)
        {
            if (target instanceof ITpSource.AgentTpSource occTarget) {
                // Any agent not yet done counts; tags and the source are not checked here.
                return occTarget.getAgent().isDone() == false;
            }
            return false;
        }
    }

    /**
     * Targets exactly one agent named by id, which kb may not hold yet when the supplier is asked.
     */
    static class OccSupplier implements ITargetPtSupplier, Serializable
    {
        private static final long serialVersionUID = 1L;

        private final int d_agentId;

        public OccSupplier(int agentId)
        {
            d_agentId = agentId;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj == this) return true;
            if (obj == null || obj.getClass().equals(getClass()) == false) return false;

            var asrc = (ITargetPtSupplier.OccSupplier)obj;
            return asrc.d_agentId == this.d_agentId;
        }

        @Override
        public int hashCode()
        {
            return 0x2bae325 ^ Integer.hashCode(d_agentId);
        }

        @Override
        public InputFileInfo getInputFileInfo()
        {
            return InputFileInfo.OCC;
        }

        @Override
        public ITpSource.AgentTpSource get(KB kb, OccAgent occ)
        {
            var target = kb.getAgent(d_agentId);
            // Null both while the agent is absent from kb and after it is done.
            return (target != null && target.isDone() == false) ? new ITpSource.AgentTpSource(target) : null;
        }

        @Override
        public boolean getHasMoreTargets(KB kb, OccAgent occ)
        {
            var target = kb.getAgent(d_agentId);
            // An existing agent offers a target only until it is done. An absent one may still be
            // created while occupant sources are unfinished.
            if (target != null) {
                return target.isDone() == false;
            }
            // If there are occ sources that haven't finished, then there's more targets in the future
            return kb.checkOccSourcesFinished() == false;
        }

        @Override
        public boolean isTarget(KB kb, OccAgent source, ITpSource target)
        {
            if (target instanceof ITpSource.AgentTpSource occTarget) {
                // Matches by id rather than by object identity.
                return occTarget.getAgent().getId() == d_agentId &&
                       occTarget.getAgent().isDone() == false;
            }
            return false;
        }

        @Override
        public boolean getIsFutureTarget(KB kb, OccAgent source, ITpSource target)
        {
            // Never reports a future target, whatever the target is.
            return false;
        }
    }

    /**
     * Targets whatever attractor the agent's AI core is using now; it holds no state, so one
     * shared instance serves every agent.
     */
    static class CurrentAttractorSupplier implements ITargetPtSupplier, Serializable
    {
        private static final long serialVersionUID = 1L;

        public static final CurrentAttractorSupplier INSTANCE = new CurrentAttractorSupplier();

        private CurrentAttractorSupplier()
        {}

        /**
         * Deserialization hands back the shared instance instead of a copy, so identity-based
         * default equals still holds.
         */
        private Object readResolve() throws ObjectStreamException
        {
            return INSTANCE;
        }

        private Optional<AttractorSim> getCurrAttr(KB kb, OccAgent occ)
        {
            return occ.getAiCore().getAttractorInUse(kb, occ);
        }

        @Override
        public ITpSource.AttractorSource get(KB kb, OccAgent occ)
        {
            var attractor = getCurrAttr(kb, occ);
            return attractor.map(attr -> {
                // An attractor in use but without a location gives no target.
                return attr.getLocation() == null ? null : new ITpSource.AttractorSource(attr);
            }).orElse(null);
        }

        @Override
        public boolean isTarget(KB kb, OccAgent source, ITpSource target)
        {
            if (target instanceof ITpSource.AttractorSource attrTarget) {
                // A held attractor stays a target only while kb reports it active and it is still
                // the exact object the source is using now.
                return kb.isAttractorActive(attrTarget.attractor) &&
                       attrTarget.attractor == getCurrAttr(kb, source).orElse(null);
            }
            return false;
        }

        @Override
        public boolean getIsFutureTarget(KB kb, OccAgent source, ITpSource target)
        {
            if (target instanceof ITpSource.AttractorSource attrTarget) {
                // Only activity is checked, not whether the source is using the attractor.
                return kb.isAttractorActive(attrTarget.attractor);
            }
            return false;
        }

        @Override
        public boolean getHasMoreTargets(KB kb, OccAgent occ)
        {
            // Never reports running out, whatever the agent's attractor state.
            return true;
        }

        @Override
        public InputFileInfo getInputFileInfo()
        {
            return InputFileInfo.CURRENT_ATTRACTOR;
        }
    }

    /**
     * Links each supplier kind to its input-file type key and its JSON writer and reader; findType
     * picks the entry from an object's "type" field.
     */
    static enum InputFileInfo
    {
        /**
         * Writes logic and distPref by enum name and tags by name, e.g.
         * {"type":"BasicTaggedOccSupplier","logic":"ALL","distPref":"NEAREST","tags":["a","b"]}.
         */
        BASIC_TAGGED_OCC("BasicTaggedOccSupplier", BasicTaggedOccSupplier.class, supplier -> {
            JSONObject jobj = supplier.getInputFileInfo().newJsonObj();
            jobj.put("logic", supplier.logic.name());
            jobj.put("distPref", supplier.distPref.name());
            JSONArray jtags = new JSONArray();
            for (var tag : supplier.tags) {
                jtags.add(tag.name);
            }
            jobj.put("tags", jtags);
            return jobj;
        }, (jobj, getTag) -> {
            JSONArray jtags = (JSONArray)jobj.get("tags");
            // An empty array yields the shared empty set, and the loop then adds nothing to it.
            // Otherwise names are resolved through getTag into a LinkedIdentityHashSet sized to
            // the array.
            Set<Tag> tags = jtags.isEmpty() ? Collections.emptySet() : new LinkedIdentityHashSet<>(jtags.size());
            for (var jtag : jtags) {
                tags.add(getTag.apply(jtag.toString()));
            }

            // Enum values are read back by name through JsonUtil.getEnum.
            return new BasicTaggedOccSupplier(tags,
                                              JsonUtil.getEnum(jobj, "logic", BasicTaggedOccSupplier.Logic.class),
                                              JsonUtil.getEnum(jobj, "distPref", BasicTaggedOccSupplier.DistancePref.class));
        }),
        OCC("OccSupplier", OccSupplier.class, supplier -> {
            JSONObject jobj = supplier.getInputFileInfo().newJsonObj();
            // Stores the target agent id under "occ".
            jobj.put("occ", ((OccSupplier)supplier).d_agentId);
            return jobj;
        }, (jobj, getTag) -> new OccSupplier(JsonUtil.getInt(jobj, "occ"))),
        /**
         * Writes only the type key; reading always returns the shared instance.
         */
        CURRENT_ATTRACTOR("CurrentAttractor", CurrentAttractorSupplier.class, supplier -> supplier.getInputFileInfo().newJsonObj(), (jobj, getTag) -> CurrentAttractorSupplier.INSTANCE);

        public final String key;
        public final Class clazz;
        public final FromJson fromJson;
        public final ToJson toJson;

        private <T extends ITargetPtSupplier> InputFileInfo(String key, Class<T> clazz, ToJson<T> toJson, FromJson<T> fromJson)
        {
            this.key = key;
            this.clazz = clazz;
            this.toJson = toJson;
            this.fromJson = fromJson;
        }

        /**
         * Every written object starts with its "type" key so findType can read it back.
         */
        private JSONObject newJsonObj()
        {
            JSONObject jobj = new JSONObject();
            jobj.put("type", key);
            return jobj;
        }

        public static InputFileInfo findType(JSONObject jobj) throws IOException
        {
            String key = (String)jobj.get("type");
            // The key match ignores case. A missing "type" gives a null key, which matches nothing
            // and so ends in the IOException.
            Optional<InputFileInfo> info = Stream.of(values()).filter(i -> i.key.equalsIgnoreCase(key)).findFirst();
            if (info.isEmpty()) {
                throw new IOException(String.format("Unknown target type: %s", key));
            }
            return info.get();
        }
    }

    static interface ToJson<T extends ITargetPtSupplier> {
        JSONObject get(T obj);
    }

    static interface FromJson<T extends ITargetPtSupplier> {
        /**
         * getTag resolves tag names found in the JSON to Tag objects.
         */
        T get(JSONObject obj, Function<String, Tag> getTag);
    }
}
