/*
 * Models an agent behavior script: an ordered composite that accepts only IBehaviorAction members
 * and carries a randomly drawn initial delay, a display color and a set of tags. ChangeBehavior
 * actions link one behavior to others. getReferencedBehaviors, deepFlatten, pathsContain and
 * tracePath walk that graph, and each keeps a visited set so that loops between behaviors end the
 * walk. Properties are read and written through identity-compared keys in getProperty and
 * setProperty, which route to typed setters that raise change events. Deserialization fills
 * missing fields and rewrites social-distance profile changes in streams older than VER_0165.
 */
package merlin.data.egress.scripting;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.egress.agents.OccProfile;
import merlin.data.stat.DisabledCurve;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

/** An agent behavior script describes how an agent should act when it is executing
 * this behavior.
 */
public class Behavior extends GeomComposite<IBehaviorAction>
        implements ICyclicSurrogate, IDirectDependent<MerlinData> {

    private static final long serialVersionUID = 1L;

    // not final for backward compatibility
    private Set<Tag> d_tags;

    /**
     * Property key for the initial delay; getProperty and setProperty compare keys with ==, so
     * callers must pass this exact object.
     */
    public static final Object PROP_INI_DELAY = "Behavior.INI_DELAY";

    /**
     * Extends the inherited property keys with delay, tags and color; surrogateHashCode and
     * cyclicEquals iterate over this set.
     */
    public static final Set<Object> PROP_TYPES = Sets.appendLHS(GeomComposite.PROP_TYPES,
            PROP_INI_DELAY, MerlinData.TAGS, MerlinData.COLOR);

    private static final long s_delaySeed = 275670542901161L;

    /** the configured iniDelay that this behavior performs at startup time.
     */
    @SkipDep
    private IDistributedVal<UnitDouble> d_initialDelay;

    /** agents that have this behavior have this color, which is intended to correspond
     * with their representation.
     */
    @SkipDep
    private Color d_color;

    /**
     * Defaults to a constant zero-second initial delay.
     */
    public Behavior(final String name) {
        this(name, new ConstantCurve(new UnitDouble(0, SI.SECOND)));
    }

    /**
     * A new behavior starts with a random color and an immutable empty tag set, so tags must be
     * changed by replacing the set through setTags, not by editing it.
     */
    public Behavior(final String name, final IDistributedVal<UnitDouble> initialDelay) {
        super(name);
        this.d_initialDelay = initialDelay;
        this.d_color = MerlinUtil.newRandomOccColor();
        this.d_tags = Collections.emptySet();
    }

    public Behavior(final String name, final IBehaviorAction action) {
        this(name);
        this.add(action);
    }

    public Behavior(final String name, final IDistributedVal<UnitDouble> initialDelay, final IBehaviorAction action) {
        this(name, initialDelay);
        this.add(action);
    }

    /**
     * The base behavior's delay object is passed by reference, while each action is cloned so the
     * two behaviors do not share action instances. The color is drawn fresh and the tags start
     * empty. Members that are not actions are passed on uncloned, and add then drops them.
     */
    public Behavior(final String name, final Behavior baseBehavior) {
        this(name, baseBehavior.d_initialDelay);
        for (ICompElement member: baseBehavior.getMembers()) {
            if (member instanceof IBehaviorAction) {
                member = (ICompElement) ((IBehaviorAction) member).clone();
            }
            this.add(member);
        }
    }

    /**
     * Fills fields that are absent from the stream with a random color and an empty tag set, so
     * later code can rely on both being non-null.
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        if (this.d_color == null) {
            this.d_color = MerlinUtil.newRandomOccColor();
        }

        if (this.d_tags == null) {
            this.d_tags = Collections.emptySet();
        }

        // For streams that MerlinOIS reports as prior to VER_0165, a social-distance filter prop
        // is inserted in front of each ChangeProfileProp on the social distance property. The
        // filter is reject-all when that prop held a DisabledCurve, whose value is then replaced
        // by a zero-metre constant curve, and accept-all otherwise.
        if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0165)) {
            // replace any occurrence of ChangeProfile with social distance curve that is
            // never enabled with otherwise identical occurrence with enabled zero constant curve
            Object[] children = this.getChildren().toArray();
            // Walks a snapshot of the children from the end, so inserting at index i shifts only
            // entries already handled; with matches at 1 and 3, handling 3 first keeps index 1
            // valid.
            for (int i = children.length - 1; i >= 0; --i) {
                if (children[i] instanceof ChangeProfileProp) {
                    final ChangeProfileProp changeProp = ((ChangeProfileProp) children[i]);
                    if (changeProp.getProp() == OccProfile.PROP_SOCIAL_DIST) {
                        if (changeProp.getValue() instanceof DisabledCurve) {
                            // used to have special disabled curve thing.
                            // now we have zero curve with no family filters.
                            // might this hurt old simulations?  We would have to verify that the older model never
                            // set intra or extra family filters, and this is the only way to get the earlier
                            // behavior (free running social distance)

                            changeProp.set(ChangeProfileProp.VALUE, new ConstantCurve(new UnitDouble(0.0, SI.METER)));
                            this.insert(Collections.singletonList(
                                    new ChangeProfileProp<ObjsFilter<String>>(OccProfile.PROP_SOCIAL_DIST_FILTER, ObjsFilter.rejectAll())), i);
                        } else {
                            this.insert(Collections.singletonList(
                                    new ChangeProfileProp<ObjsFilter<String>>(OccProfile.PROP_SOCIAL_DIST_FILTER, ObjsFilter.acceptAll())), i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared type filter that accepts only IBehaviorAction elements.
     */
    private static final Predicate<ICompElement> s_filter = new TypeFilter<>(
            new Class[]{IBehaviorAction.class});

    @Override
    public Predicate<ICompElement> getFilter() {
        return s_filter;
    }

    @Override
    public Composite<?> newGroup(final String name) {
        // Behavior offers no group type of its own, so no group object is returned.
        return null;
    }

    /**
     * Relies on d_color being non-null, which the constructors and readObject ensure. An equal
     * color or null is ignored, so a COLOR change event fires only on a real change.
     */
    public void setColor(final Color color) {
        if (this.d_color.equals(color)) {
            return;
        }

        if (color == null) {
            return;
        }

        this.d_color = color;
        this.changedEvt(MerlinData.COLOR);
    }

    public Color getColor() {
        return this.d_color;
    }

    /**
     * Reseeds the caller's Random from baseSeed XOR a fixed constant before drawing. The same
     * baseSeed therefore gives the same draw from this behavior's distribution, whatever state the
     * Random had before; for example, two calls with baseSeed 5 return equal values.
     */
    public UnitDouble getDelayVal(final Random rand, final long baseSeed) {
        final long seed = baseSeed ^ 0xfab88cc8dfa9L;
        rand.setSeed(seed);
        return this.d_initialDelay.getValue(rand);
    }

    /** set current values from given object.
     *
     * @param obj
     */
    @Override
    public void restoreFrom(final Object obj) {
        if (!(obj instanceof Behavior)) {
            return;
        }

        final Behavior behavior = (Behavior) obj;

        // The inherited restore and the field copies run between pauseUpdates and resumeUpdates;
        // delay, color and tags are taken from the given behavior by reference.
        this.pauseUpdates();

        super.restoreFrom(obj);
        this.d_initialDelay = behavior.d_initialDelay;
        this.d_color = behavior.d_color;
        this.d_tags = behavior.d_tags;

        this.resumeUpdates();
    }

    @Override
    public void add(final ICompElement obj) {
        // Anything that is not an action is dropped without error.
        if (!(obj instanceof IBehaviorAction)) {
            return;
        }

        super.add(obj);
    }

    @Override
    public void addAll(final Collection<? extends ICompElement> objs) {
        // Same rule as add: elements that are not actions are filtered out before the inherited
        // bulk add.
        super.addAll(theUtil.filter(objs, IBehaviorAction.class));
    }

    public IDistributedVal<UnitDouble> getInitialDelay() {
        return this.d_initialDelay;
    }

    public void setInitialDelay(final IDistributedVal<UnitDouble> iniDelay) {
        this.d_initialDelay = iniDelay;
        // Unlike setColor and setTags, this fires a change event even when the value is unchanged
        // or null.
        this.changedEvt();
    }

    @Override
    public Set<Object> getPropTypes(int options) {
        return PROP_TYPES;
    }

    @Override
    public Object getProperty(final Object property) {
        // Keys are matched by identity; unknown keys fall through to the inherited properties.
        if (property == PROP_INI_DELAY) {
            return this.getInitialDelay();
        }

        if (property == MerlinData.COLOR) {
            return this.getColor();
        }

        if (property == MerlinData.TAGS) {
            return this.getTags();
        }

        return super.getProperty(property);
    }

    @Override
    public <T> void setProperty(final Object property, final T value) {
        if (property == PROP_INI_DELAY) {
            // Values are cast unchecked, so a value of the wrong type for its key fails with
            // ClassCastException here or at first use.
            this.setInitialDelay((IDistributedVal<UnitDouble>) value);
        } else if (property == MerlinData.COLOR) {
            this.setColor((Color) value);
        } else if (property == MerlinData.TAGS) {
            this.setTags((Set<Tag>) value);
        } else {
            super.setProperty(property, value);
        }
    }

    public Set<Tag> getTags() {
        return this.d_tags;
    }

    public void setTags(Set<Tag> tags) {
        // Objects.equals compares set contents, so a different set with equal tags fires no event.
        if (Objects.equals(tags, this.d_tags)) {
            return;
        }
        this.d_tags = tags;
        this.changedEvt();
    }

    public Optional<IBehaviorAction> getLastAction() {
        // Returns the last action in member order, or empty when the behavior has no members.
        if (this.isEmpty()) {
            return Optional.empty();
        }
        return theUtil.getLast(this.getMembers(IBehaviorAction.class));
    }

    /**
     * Adds to the given set each behavior reachable through ChangeBehavior targets, recursing
     * depth-first; the contains check stops recursion on cycles. This behavior itself is added
     * only if some chain of changes leads back to it.
     */
    public void getReferencedBehaviors(final Set<Behavior> allUsedBehaviors) {
        final Collection<ChangeBehavior> changeBehaviorActions = this.flatten(ChangeBehavior.class);
        for (final ChangeBehavior action : changeBehaviorActions) {
            for (final Behavior b : action.getAllTargetBehaviors()) {
                if (allUsedBehaviors.contains(b)) {
                    continue;
                }
                allUsedBehaviors.add(b);
                b.getReferencedBehaviors(allUsedBehaviors);
            }
        }
    }

    /**
     * Collects elements of the given type from this behavior and from every behavior it can reach,
     * keeping one copy per identity in first-added order.
     */
    public <T> Collection<T> deepFlatten(final Class<T> type) {
        Set<T> result = new LinkedIdentityHashSet<>();
        this.deepFlatten(type, result);
        return result;
    }

    public <T> void deepFlatten(final Class<T> type, final Collection<T> result) {
        Set<Behavior> behaviors = new IdentityHashSet<>();
        // Seeding the visited set with this behavior keeps getReferencedBehaviors from walking
        // back into it, so each reached behavior contributes its elements once.
        behaviors.add(this);
        this.getReferencedBehaviors(behaviors);
        behaviors.forEach(b -> result.addAll(b.flatten(type)));
    }

    // all paths
    public <T> boolean allPathsContain(final Class<T> type) {
        return pathsContain(type, this, true);
    }

    // some path
    public <T> boolean somePathsContain(final Class<T> type) {
        return pathsContain(type, this, false);
    }

    /**
     * Depth-first search over ChangeBehavior targets, with open used as a stack. With allPaths
     * false it returns true at the first reached behavior that holds an element of the type. With
     * allPaths true, a behavior holding the type ends its branch successfully, while a behavior
     * with neither the type nor any ChangeBehavior returns false. Example: A changes to B or C, B
     * holds the type and C holds nothing, so some-path is true and all-paths is false.
     */
    private static <T> boolean pathsContain(final Class<T> type, final Behavior rootBehavior, final boolean allPaths) {
        final Deque<Behavior> open = new ArrayDeque<>();
        final Set<Behavior> closed = new HashSet<>();

        open.add(rootBehavior);
        while (!open.isEmpty()) {
            final Behavior b = open.pop();
            // The visited check is per behavior, not per path, so a behavior reached by two
            // branches also lands here (A to B and C, both changing to D).
            if (closed.contains(b)) {
                if (allPaths) {
                    return false; // any cycle is failure.
                }
                continue;
            }
            closed.add(b);

            final Collection<T> localActions = b.flatten(type);
            if (!localActions.isEmpty()) {
                if (allPaths) {
                    continue; // this path is satisfied.
                }
                return true; // this is a single satisfying path.
            }
            final Collection<ChangeBehavior> changeBehaviorActions = b.flatten(ChangeBehavior.class);
            if (changeBehaviorActions.isEmpty()) {
                if (allPaths) {
                    return false; // behavior with no target of change behavior.
                }
                continue;
            }
            for (final ChangeBehavior changeBehavior : changeBehaviorActions) {
                // push adds to the front, so the last pushed target is examined next.
                changeBehavior.getAllTargetBehaviors().forEach(open::push);
            }
        }
        if (allPaths) {
            return true;
        }
        return false;
    }

    /**
     * One step of tracePath: an action of a behavior, the iterator positioned just after that
     * action, and parent, the node whose ChangeBehavior action led into this behavior (null for
     * the starting behavior).
     */
    public static class BehaviorNode {
        public final BehaviorNode parent;
        public final Behavior behavior;
        public final IBehaviorAction action;
        public final Iterator<IBehaviorAction> actionIt;

        public BehaviorNode(final BehaviorNode parent, final Behavior behavior, final Iterator<IBehaviorAction> actionIt,
                final IBehaviorAction action) {
            this.parent = parent;
            this.behavior = behavior;
            this.action = action;
            this.actionIt = actionIt;
        }
    }

    /**
     * Visits actions depth-first across behaviors, calling getResult on each node and returning
     * the first non-null result, or null if there is none or this behavior has no actions. Each
     * behavior is entered at most once. The next sibling action is pushed before any change
     * targets, so a ChangeBehavior's targets are explored before the remaining actions of its own
     * behavior.
     */
    public <T> T tracePath(final Function<BehaviorNode, T> getResult) {
        final Iterator<IBehaviorAction> actionIt = this.flatten(IBehaviorAction.class).iterator();
        if (!actionIt.hasNext()) {
            return null;
        }

        final Deque<BehaviorNode> open = new ArrayDeque<>();
        final Set<Behavior> closed = new HashSet<>();

        open.push(new BehaviorNode(null, this, actionIt, actionIt.next()));
        closed.add(this);

        while (!open.isEmpty()) {
            final BehaviorNode b = open.pop();

            final T result = getResult.apply(b);
            if (result != null) {
                return result;
            }

            // if we have multiple actions in this behavior, we need to process the rest of this behavior.
            if (b.actionIt.hasNext()) {
                // The sibling keeps the same parent because it belongs to the same behavior.
                open.push(new BehaviorNode(b.parent, b.behavior, b.actionIt, b.actionIt.next()));
            }

            // follow each not yet visited target behavior of a change action.
            if (b.action instanceof ChangeBehavior) {
                final ChangeBehavior cb = (ChangeBehavior) b.action;
                for (final Behavior behavior : cb.getAllTargetBehaviors()) {
                    // closed.add returns false for a behavior already entered, including this
                    // root, which ends cycles. A target with no actions is still marked visited
                    // but never yields a node.
                    if (!closed.add(behavior)) {
                        continue;
                    }
                    final Iterator<IBehaviorAction> nextActionIt = behavior.flatten(IBehaviorAction.class).iterator();
                    if (!nextActionIt.hasNext()) {
                        continue;
                    }
                    open.push(new BehaviorNode(b, behavior, nextActionIt, nextActionIt.next()));
                }
            }
        }

        return null;
    }

    /**
     * Mixes the hashes of every property value, tags included, with those of members that are not
     * ICyclicSurrogate. ChangeBehavior members, which point at other behaviors, are therefore left
     * out, and the hash does not follow references between behaviors.
     */
    private int surrogateHashCode() {
        int hash = 7;
        for (final Object prop: this.getPropTypes(0)) {
            hash = 31 * hash + theUtil.hashCode(this.getProperty(prop));
        }
        for (final ICompElement member: this.getMembers()) {
            if (member instanceof ICyclicSurrogate) {
                continue;
            }
            hash = 31 * hash + theUtil.hashCode(member);
        }
        return hash;
    }

    /**
     * comparedSet is passed into each nested comparison along with the pairs under comparison.
     * Tags are skipped in the property loop and compared afterwards with surrogateSetsEqual, and
     * members are compared as ordered lists.
     */
    public boolean cyclicEquals(final Object comparable, final HashSet<UnorderedPair<Object, Object>> comparedSet) {
        if (comparable == this) {
            return true;
        }
        if ((comparable == null) || (this.getClass() != comparable.getClass())) {
            return false;
        }
        final Behavior comparableBehavior = (Behavior) comparable;
        for (final Object prop: this.getPropTypes(0)) {
            if (prop == MerlinData.TAGS) {
                // don't care
            } else if (theUtil.equal(this.getProperty(prop), comparableBehavior.getProperty(prop), comparedSet)) {
                continue;
            } else {
                return false;
            }
        }
        if (!theUtil.surrogateSetsEqual(this.getTags(), comparableBehavior.getTags(), comparedSet)) {
            return false;
        }
        return theUtil.surrogateListsEqual(this.getMembers(), comparableBehavior.getMembers(), comparedSet);
    }

    public void takeDepSnapshot(final DepList deps) {
        // Registers the current tag set as a weak dependency.
        deps.add(DLink.WEAK, this.getTags());
    }

    @Override
    public void replaceDependency(final MerlinData md, final Object old, final Object replacement) {
        // Tag replacement is delegated to TagsUtil; md is not used here.
        TagsUtil.replaceDependency(this, old, replacement);
    }
}
