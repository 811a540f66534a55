/*
 * An action that switches an agent to another behavior drawn from a weighted urn of target
 * behaviors, stored under PROP_BEHAVIOR_DIST in a PropertySet. The urn's weight keys are the
 * targets, and the derived name, dependency snapshot, equality and hash all come from that urn.
 * When a target behavior is replaced or removed, replaceDependency rebuilds the urn and folds the
 * weight of removed targets into the model's NO_CHANGE behavior.
 */
package merlin.data.egress.scripting;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

public class ChangeBehavior extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData>, ICyclicSurrogate {
    private static final long serialVersionUID = 1L;

    /**
     * Property key with a null default; the constructor stores the urn through setProperty, which
     * also raises a change event.
     */
    public static final IPropertySet.Prop<IUrn<Behavior>> PROP_BEHAVIOR_DIST = new IPropertySet.Prop<>("ChangeBehavior.BEHAVIOR_DIST", null);

    public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, PROP_BEHAVIOR_DIST);
    /**
     * Every public static Prop declared on this class; restoreFrom copies each of them.
     */
    public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(ChangeBehavior.class);

    private PropertySet d_props = new PropertySet();

    public ChangeBehavior(final IUrn<Behavior> behaviorDistribution) {
        this.setProperty(PROP_BEHAVIOR_DIST, behaviorDistribution);
    }

    @Override
    public Set<Object> getPropTypes(int options) {
        return PROP_TYPES;
    }

    @Override
    public <T> void setProperty(final Object property, final T value) {
        // Prop keys go to the PropertySet and NAME goes to setName, which ignores it; any other
        // key is ignored silently.
        if (property instanceof IPropertySet.Prop) {
            this.set((IPropertySet.Prop<T>) property, value);
            return;
        }
        if (property == NAME) {
            this.setName((String) value);
            return;
        }
    }

    public <T> void set(final IPropertySet.Prop<T> prop, final T value) {
        // The value is stored through setIfNotDefault, and a change event for prop fires after
        // every call, whether or not the value changed.
        this.d_props.setIfNotDefault(prop, value);
        this.changedEvt(prop);
    }

    @Override
    public Object getProperty(final Object property) {
        if (property instanceof IPropertySet.Prop) {
            return this.get((IPropertySet.Prop<Object>) property);
        }
        if (property == NAME) {
            return this.getName();
        }
        // Unknown keys return the NOT_SUPPORTED marker instead of null.
        return ICompElement.NOT_SUPPORTED;
    }

    public <T> T get(final IPropertySet.Prop<T> prop) {
        return (T) this.d_props.get(prop);
    }

    @Override
    public void restoreFrom(final Object obj) {
        if (!(obj instanceof ChangeBehavior)) {
            return;
        }
        final ChangeBehavior changeBehavior = (ChangeBehavior) obj;

        this.pauseUpdates();
        // Writes the PropertySet directly, so no per-property change events fire between pause and
        // resume.
        for (final IPropertySet.Prop prop : ALL_PROPS) {
            this.d_props.setIfNotDefault(prop, changeBehavior.d_props.get(prop));
        }
        this.resumeUpdates();
    }

    @Override
    public Object getRestoreObj() {
        return this.clone();
    }

    @Override
    public Object clone() {
        // Builds a fresh urn from the current weights map; a missing urn stays null in the clone.
        final IUrn<Behavior> behaviors = this.get(PROP_BEHAVIOR_DIST);
        IUrn<Behavior> newBehaviors = null;
        if (behaviors != null) {
            newBehaviors = UrnUtil.newUrn(behaviors.getWeights());
        }
        return new ChangeBehavior(newBehaviors);
    }

    @Override
    public boolean mustBeLast() {
        return false;
    }

    @Override
    public boolean isTerminal() {
        return false;
    }

    @Override
    public boolean isImmediate() {
        return true;
    }

    @Override
    public String getName() {
        // The name shows the target when there is exactly one, e.g. "Change Behavior <Goto Any
        // Exit>"; with zero or several targets it is the plain label.
        final Set<Behavior> targetBehaviors = this.getAllTargetBehaviors();
        if (targetBehaviors.size() == 1) {
            return String.format(Intl.intl("Change Behavior <%s>"), targetBehaviors.iterator().next().getName());
        }
        return Intl.intl("Change Behavior");
    }

    @Override
    public void setName(final String name) {
    }

    @Override
    public boolean isSetNameSupported() {
        return false;
    }

    public Set<Behavior> getAllTargetBehaviors() {
        final IUrn<Behavior> behaviorUrn = this.get(PROP_BEHAVIOR_DIST);
        // Read-only view of the urn's keys, or an empty set when no urn is set.
        return behaviorUrn != null ? Collections.unmodifiableSet(behaviorUrn.getWeights().keySet()) : Collections.emptySet();
    }

    @Override
    public void replaceDependency(final MerlinData md, final Object old, final Object replacement) {
        // Only replacements of a Behavior are handled. Each target is copied into a new map, where
        // the old target is swapped for the replacement, or its weight is moved into NO_CHANGE
        // when the replacement is null or is NO_CHANGE.
        assert old != null;

        if (old instanceof Behavior) {
            final Behavior replacementBehavior = (Behavior) replacement;

            final Behavior noChange = md.behaviors.NO_CHANGE;
            double totalNoChange = 0;

            // Assumes a urn is set; a null PROP_BEHAVIOR_DIST fails here.
            final Map<Behavior, Double> behaviors = this.get(PROP_BEHAVIOR_DIST).getWeights();
            final LinkedIdentityHashMap<Behavior, Double> newBehaviors = new LinkedIdentityHashMap<>(behaviors.size());
            for (final Map.Entry<Behavior, Double> entry : behaviors.entrySet()) {
                if (entry.getKey() == old) {
                    // The old target is matched by identity, while NO_CHANGE is matched with
                    // theUtil.equal.
                    if (theUtil.equal(replacementBehavior, md.behaviors.NO_CHANGE)) {
                        // A zero placeholder keeps NO_CHANGE's place in the insertion-ordered map;
                        // the summed weight is written after the loop.
                        newBehaviors.put(noChange, 0d);
                        totalNoChange += entry.getValue();
                    }
                    else if (replacementBehavior != null) {
                        newBehaviors.put(replacementBehavior, entry.getValue());
                    }
                    else {
                        totalNoChange += entry.getValue();
                    }
                }
                else if (theUtil.equal(entry.getKey(), md.behaviors.NO_CHANGE)) {
                    newBehaviors.put(noChange, 0d);
                    totalNoChange += entry.getValue();
                }
                else {
                    newBehaviors.put(entry.getKey(), entry.getValue());
                }
            }

            // Example: weights {A:2, B:3, NO_CHANGE:1} with A removed (replacement null) give a
            // total of 3 and the map {B:3, NO_CHANGE:3}. If A is instead replaced by C, the result
            // is {C:2, B:3, NO_CHANGE:1}. With a total of 0, a placeholder NO_CHANGE stays at
            // weight 0.
            if (totalNoChange > 0) {
                newBehaviors.put(noChange, totalNoChange);
            }

            this.setProperty(PROP_BEHAVIOR_DIST, UrnUtil.newUrn(newBehaviors));
        }
    }

    public void takeDepSnapshot(final DepList deps) {
        // Registers each current target behavior as a weak dependency.
        deps.add(DLink.WEAK, this.getAllTargetBehaviors());
    }

    private int surrogateHashCode() {
        int hash = 7;

        // The hash depends only on the urn, matching cyclicEquals, which also compares only the
        // urn.
        hash = 31 * hash + theUtil.hashCode(this.get(PROP_BEHAVIOR_DIST));

        return hash;
    }

    public boolean cyclicEquals(final Object comparable, final HashSet<UnorderedPair<Object, Object>> comparedSet) {
        if (comparable == this) {
            return true;
        }
        if ((comparable == null) || (this.getClass() != comparable.getClass())) {
            return false;
        }
        final ChangeBehavior comparableChange = (ChangeBehavior) comparable;
        // The name is not compared because it is derived from the urn; comparedSet is passed on so
        // nested comparisons of the target behaviors share it.
        return theUtil.equal(this.get(PROP_BEHAVIOR_DIST), comparableChange.get(PROP_BEHAVIOR_DIST), comparedSet);
    }
}
