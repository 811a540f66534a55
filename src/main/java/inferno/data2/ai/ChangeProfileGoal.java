package inferno.data2.ai;

import inferno.data2.Occupant;
import inferno.data2.Tag;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.Steer;
import inferno.sim.steering.simple.MaintainVel;
import inferno.sim.steering.simple.PostOpSteeringBehavior;

import java.io.Serializable;
import java.util.Collections;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.stat.IUrn;

/**
 * Idle goal to replace the current profile for something else.
 * <p>
 * The profile is changed by a {@link Steer.IPostOp} and the agent then immediately
 * continues.
 */
public class ChangeProfileGoal implements IIdleGoal, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A predicate matched against all {@link IPropertySet.Prop} properties in
     * {@link OccProfileSim} that should not be changed when applying profiles.
     *
     * This is used in the UI where the properties defined there should be
     * kept, otherwise these values will be overwritten.
     */
    public static final Predicate<Object> UI_PROP_FILTER =
            Filters.reject(
                    OccProfileSim.PROP_INIT_ORIENT.key,
                    OccProfileSim.PROP_REMOVE_WHEN_FINISHED.key,
                    OccProfileSim.PROP_REAC_TIME.key);

    /**
     * @see #getPropFilter()
     */
    private final Predicate<Object> d_propFilter;
    /**
     * @see #getProfileUrn()
     */
    private IUrn<OccProfileSim> d_profiles;

    /**
     * @param propFilter A predicate matched against all {@link IPropertySet.Prop} properties in
     *                   {@link OccProfileSim} that should not be changed when applying profiles. See
     *                   {@link #UI_PROP_FILTER}.
     * @param profiles   An {@link IUrn} with all {@link OccProfileSim} instances that this
     *                   goal can change too.
     */
    public ChangeProfileGoal(
            Predicate<Object> propFilter,
            IUrn<OccProfileSim> profiles) {
        d_propFilter = propFilter;
        d_profiles = profiles;
    }

    /**
     * Equality test, based on {@link #d_propFilter} and {@link #d_profiles}.
     *
     * @param obj {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        else if (obj == null || !obj.getClass().equals(getClass()))
            return false;

        ChangeProfileGoal goal = (ChangeProfileGoal) obj;
        return d_propFilter.equals(goal.d_propFilter)
                && d_profiles.equals(goal.d_profiles);
    }

    /**
     * Hash code based on {@link #d_propFilter} and {@link #d_profiles}.
     *
     * @return {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashing uses the same two fields as equals, so equal goals always hash alike.
        return 0x57239a ^
                Objects.hash(d_propFilter, d_profiles);
    }

    /**
     * {@inheritDoc}
     *
     * @return True. This goal will immediately replace the current profile and continue.
     */
    @Override
    public boolean isImmediate() {
        return true;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        return new ChangeProfileGoalInstance(this);
    }

    /**
     * Get a randomly sampled target {@link OccProfileSim}.
     *
     * @param rnd Random number generator.
     *
     * @return The sampled profile.
     */
    public OccProfileSim getSampledProfile(Random rnd) {
        return d_profiles.getValue(rnd);
    }

    /**
     * Get an {@link IUrn} with all {@link OccProfileSim} instances that this goal can change
     * too.
     *
     * @return The profile urn.
     */
    public IUrn<OccProfileSim> getProfileUrn() {
        return d_profiles;
    }

    /**
     * Get the filter that prevents some properties from being copied when changing to
     * another profile.
     *
     * @return The profile property filter.
     */
    public Predicate<Object> getPropFilter() {
        return d_propFilter;
    }

    /**
     * Get a set with every possible OccProfile
     */
    public Set<OccProfileSim> getAllTargetProfiles() {
        // The returned view is read-only, but it reflects the urn's key set as it is when read.
        return Collections.unmodifiableSet(d_profiles.getWeights().keySet());
    }

    @Override
    public <T> void getFutureProfileValues(
            Set<? super BehaviorSim> visitedBehaviors,
            OccProfileSim.IOccProp<T> prop,
            Consumer<? super T> result) {
        // crawl all posible profiles to get prop values
        for (OccProfileSim profile : d_profiles.getWeights().keySet()) {
            // NO_CHANGE profiles are skipped because generateSteeringBehavior never applies them,
            // so their values can never become the occupant's.
            if (profile.getProperty(OccProfileSim.PROP_NO_CHANGE)) {
                // ignore profiles that will not actually be applied
                continue;
            }

            // collect prop value
            T value = profile.getProp(prop);
            result.accept(value);
        }
    }

    @Override
    public void getReferencedProfiles(
            Set<? super BehaviorSim> visitedBehaviors,
            Consumer<? super OccProfileSim> allUsedProfiles) {
        // Every profile in the urn is reported, including NO_CHANGE ones, unlike
        // getFutureProfileValues.
        d_profiles.getWeights().keySet().forEach(allUsedProfiles);
    }

    @Override
    public void getTagRefs(Consumer<? super Tag> tags) {
        d_profiles.stream()
                .flatMap(profile -> profile.getProp(OccProfileSim.PROP_TAGS).stream())
                .flatMap(tagSet -> tagSet.stream())
                .forEach(tags);
    }

    private static class ChangeProfileOp implements Steer.IPostOp {
        private static final long serialVersionUID = 1L;

        public final OccProfileSim target;
        public final Predicate<Object> propFilter;

        public ChangeProfileOp(OccProfileSim target, Predicate<Object> propFilter) {
            this.target = target;
            this.propFilter = propFilter;
        }

        @Override
        public void accept(KB kb, OccAgent agent) {
            // apply the new profile to the occupant, filtering properties by their key
            target.applyToOcc(agent.getOcc(), new Random(), agent.getOcc().rseed,
                    prop -> {
                        // Non-Prop values are passed to the filter unchanged, while Prop values
                        // are reduced to their key. This lets key-based filters such as
                        // UI_PROP_FILTER match properties.
                        Object key = prop;
                        if(prop instanceof IPropertySet.Prop)
                            key=((IPropertySet.Prop)prop).key;
                        return propFilter.test(key);
                    }, kb);

            // assign the new parent profile
            agent.getOcc().parentProfile = target;
            // re-initialize the vehicle using the new profile values
            agent.initVehicle(kb);

            // indicate the agent has been modified
            agent.markModified(kb.getCurrentSimTime());
        }
    }

    public static class ChangeProfileGoalInstance implements IImmediateGoalInstance {
        static final long serialVersionUID = 1L;

        private ChangeProfileGoal d_goal;

        public ChangeProfileGoalInstance(ChangeProfileGoal goal) {
            d_goal = goal;
        }

        @Override
        public IIdleGoal getGoal() {
            return d_goal;
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
            Occupant occ = agent.getOcc();

            // sample the new profile
            Random rnd = kb.getTimeBasedRandom(occ, 734314857091L);
            OccProfileSim newProfile = d_goal.getSampledProfile(rnd);
            // Sampling the current parent profile or a NO_CHANGE profile falls back to the default
            // immediate behavior, so re-initialization and markModified are skipped when nothing
            // would change.
            if (newProfile.getProperty(OccProfileSim.PROP_NO_CHANGE)
                    || newProfile == occ.parentProfile) {
                // we're actually staying the same; use the default behavior
                return IImmediateGoalInstance.super.generateSteeringBehavior(kb, agent);
            } else {
                // keep the current velocity while the profile changes underneath us. see
                // ChangeProfileOp. MaintainVel will do what we want here
                return new PostOpSteeringBehavior(
                        new MaintainVel(),
                        new ChangeProfileOp(newProfile, d_goal.d_propFilter));
            }
        }
    }
}
