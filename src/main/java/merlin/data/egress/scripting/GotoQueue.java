package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.INamed;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.scripting.queues.IGotoQueueDestination;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.Mediator;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

/**
 * A behavior in which a pedestrian goes to one of a set of queues or queue groups.
 */
public class GotoQueue extends NamedMerlinObj implements IBehaviorAction, IDirectDependent {
    /** Serial version UID */
    static final long serialVersionUID = 1L;

    /** Former single-queue property. */
    @Deprecated
    public static final IPropertySet.Prop<QueueObject> PROP_QUEUES = new IPropertySet.Prop<>("GotoQueue.QUEUES", null);
    /**
     * Kept only so streams older than VER_0144 can be read. readObject removes it from the props
     * after migration.
     */
    @Deprecated
    public static final IPropertySet.Prop<Set<QueueObject>> PROP_QUEUE_OBJECTS = new IPropertySet.Prop<>("GotoQueue.QUEUE_OBJECTS",
                                                                                Collections.emptySet());
    /**
     * Same role as PROP_QUEUE_OBJECTS, holding queue groups from the same old format.
     */
    @Deprecated
    public static final IPropertySet.Prop<Set<QueueObjectComp>> PROP_QUEUE_COMPS = new IPropertySet.Prop<>("GotoQueue" + ".QUEUE_COMPS",
                                                                                 Collections.emptySet());
    
    /** Property for the set of queues and queue groups to go to. */
    public static final IPropertySet.Prop<Set<IGotoQueueDestination>> PROP_QUEUE_DESTINATIONS = new IPropertySet.Prop<>("GotoQueue" +
                                                                                              ".QUEUE_DESTINATION",
                                                                                              Collections.emptySet());

    /** The complete set of types of properties represented by the given data. */
    public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[]{NAME, PROP_QUEUE_DESTINATIONS});

    /** Properties of this goto queue. */
    private PropertySet d_props = new PropertySet();

    /** The main queue to place agents into. */
    @Deprecated
    private QueueObject d_queue;

    /**
     * Creates a new instance.
     * @param queue The queue to go to.
     */
    public GotoQueue(final IGotoQueueDestination queue) {
        // A null queue gives a one-element set that holds null, not an empty set.
        this(Collections.singleton(queue));
    }

    /** Creates a new instance with the given set of goto queue destinations. */
    public GotoQueue(final Set<IGotoQueueDestination> queues) {
        super(null);
        set(PROP_QUEUE_DESTINATIONS, queues);
    }

    /** Extra load to convert old sets of queues and queue groups into a combined set. */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        // Streams written before VER_0143 held a single queue in d_queue rather than a property
        // set, so the props are rebuilt from scratch and that one queue becomes the queue-objects
        // set.
        if(MerlinOIS.isPrior(in, MerlinIO.Version.VER_0143)) {
            d_props = new PropertySet();
            Set<QueueObject> qObjs = new LinkedIdentityHashSet<>();
            // If d_queue was null in the old stream, the set holds one null element, and that null
            // is carried into the destinations by the next step.
            qObjs.add(d_queue);
            set(PROP_QUEUE_OBJECTS, qObjs);
            set(PROP_QUEUE_COMPS, Collections.emptySet());
            d_queue = null; // free memory.
        }

        // The two checks run in order. A stream older than VER_0143 also passes this one, so its
        // single queue goes through both steps and ends up in PROP_QUEUE_DESTINATIONS.
        if(MerlinOIS.isPrior(in, MerlinIO.Version.VER_0144)) {
            Set<QueueObject> queues = get(PROP_QUEUE_OBJECTS);
            Set<QueueObjectComp> groups = get(PROP_QUEUE_COMPS);
            // The old per-kind properties are dropped after reading, so a loaded object only ever
            // carries PROP_QUEUE_DESTINATIONS.
            d_props.remove(PROP_QUEUE_OBJECTS);
            d_props.remove(PROP_QUEUE_COMPS);
            // Queues are added before groups, and the linked identity set keeps that order. Two
            // equal-but-distinct objects both stay in the set.
            Set<IGotoQueueDestination> destinations = new LinkedIdentityHashSet<>();
            destinations.addAll(queues);
            destinations.addAll(groups);
            set(PROP_QUEUE_DESTINATIONS, destinations.isEmpty() ? Collections.emptySet() : destinations);
        }
    }

    /** {@inheritDoc} */
    @Override
    public GotoQueue getRestoreObj() {
        return clone();
    }

    @Override
    public GotoQueue clone() {
        GotoQueue clone = (GotoQueue) super.clone();
        // The props must be copied so that edits to the clone or to the original do not reach the
        // other through a shared PropertySet.
        clone.d_props = d_props.clone();
        return clone;
    }

    /** {@inheritDoc} */
    @Override
    public void restoreFrom(final Object obj) {
        if(!(obj instanceof GotoQueue)) return;
        GotoQueue gq = (GotoQueue) obj;

        // Updates are paused so the name and destination changes are reported together, not as
        // separate events.
        pauseUpdates();
        setName(gq.getSetName());
        set(PROP_QUEUE_DESTINATIONS, gq.getDestinations());
        resumeUpdates();
    }

    /** {@inheritDoc} */
    @Override
    public boolean surrogateEquals(final Object comparable) {
        if(comparable == this) return true;
        if((comparable == null) || !comparable.getClass().equals(getClass())) return false;
        var gq = (GotoQueue) comparable;
        return Objects.equals(getSetName(), gq.getSetName())
                   && theUtil.surrogateSetsEqual(get(PROP_QUEUE_DESTINATIONS), gq.get(PROP_QUEUE_DESTINATIONS));
    }

    /**
     * Returns {@code true} if this action must occur at the end of the chain of behaviors.
     * @return {@code true} if this action ends the chain.
     */
    public boolean mustBeLast() {
        return false;
    }

    /** Returns {@code true} if this behavior concludes the simulation for the agent. */
    public boolean isTerminal() {
        return false;
    }

    /**
     * Returns {@code true} if this behavior may execute immediately.
     * @return {@code true} if this action may execute immediately.
     */
    public boolean isImmediate() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        String name = super.getName();
        if(name != null) return name;

        // A derived name is used only when no name was set. With exactly one named destination,
        // for example a queue named "A", the result is "Goto A"; any other case gives "Goto
        // Queues".
        Set<IGotoQueueDestination> dests = getDestinations();
        if(dests.size() == 1) {
            IGotoQueueDestination dest = dests.iterator().next();
            if(dest instanceof INamed) return String.format(Intl.intl("Goto %s"), ((INamed) dest).getName());
        }
        return Intl.intl("Goto Queues");
    }

    @Override
    public String getSetName() { return super.getName(); }

    /**
     * Never null while d_props is set, because an unset property yields the property's empty-set
     * default.
     */
    public Set<IGotoQueueDestination> getDestinations() { return get(PROP_QUEUE_DESTINATIONS); }

    /** Returns all queue objects directly contained within this goto queue. */
    public Set<QueueObject> getExplicitQueues() {
        return theUtil.filter(getDestinations(), QueueObject.class);
    }

    /**
     * Unlike getExplicitQueues, this also takes in queues reached through groups, so a queue can
     * appear more than once.
     */
    public Collection<QueueObject> getQueues() {
        return MerlinUtil.flatten(getDestinations(), QueueObject.class);
    }

    public Set<QueueObjectComp> getQueueComps() {
        return theUtil.filter(getDestinations(), QueueObjectComp.class);
    }

    /** {@inheritDoc} */
    @Override
    public Set<Object> getPropTypes(final int options) { return PROP_TYPES; }

    /** {@inheritDoc} */
    @Override
    public Object getProperty(final Object property) {
        if(property instanceof IPropertySet.Prop) return get((IPropertySet.Prop) property);
        if(property == NAME) return getName();
        return ICompElement.NOT_SUPPORTED;
    }

    @SuppressWarnings("unchecked") // This is safe if the props are correct.
    public <T> T get(final IPropertySet.Prop<T> prop) { return (T) d_props.get(prop); }

    /** {@inheritDoc} */
    @Override
    public <T> void setProperty(final Object property, final T value) {
        if(property == NAME) setName((String) value);
        else if(property instanceof IPropertySet.Prop) set((IPropertySet.Prop<T>) property, value);
    }

    public <T> void set(final IPropertySet.Prop<T> prop, final T value) {
        // An unchanged value returns early, so no change event fires.
        if(Objects.equals(get(prop), value)) return;
        // A value equal to the default is not stored, and get then returns the default.
        d_props.setIfNotDefault(prop, value);
        changedEvt(prop);
    }

    /**
     * The link is weak, so listed destinations do not keep a dependency alive. When one is
     * replaced or removed, replaceDependency gets a callback.
     */
    public void takeDepSnapshot(final DepList deps) { deps.add(DLink.WEAK, get(PROP_QUEUE_DESTINATIONS)); }

    /** {@inheritDoc} */
    @Override
    public void replaceDependency(final Mediator md, final Object old, final Object replacement) {
        assert old != null;
        assert old != null;
        // Works on a fresh copy so that the stored set is never changed in place and set() sees a
        // new value.
        Set<IGotoQueueDestination> newQueues = new LinkedIdentityHashSet<>(get(PROP_QUEUE_DESTINATIONS));
        newQueues.remove(old);
        // A replacement that is not a destination, or is null, just removes the old entry.
        if(replacement != null && replacement instanceof IGotoQueueDestination)
            newQueues.add((IGotoQueueDestination) replacement);
        setProperty(PROP_QUEUE_DESTINATIONS, newQueues);
    }
}
