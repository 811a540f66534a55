package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

/** A scripting action to go to a room. */
public class GotoRooms extends NamedMerlinObj implements IBehaviorAction, IDestinationAction,
                                                         IDirectDependent<MerlinData> {
    /** Serial version UID */
    static final long serialVersionUID = 2349523402345098738L;

    /** Property of the set of rooms the agent can go to.
     * If empty and any room is allowed, all rooms passing the filter are targeted. */
    public static final IPropertySet.Prop<Set<IEgressOccupiable>> PROP_ROOMS = new IPropertySet.Prop<>("GotoRooms.ROOMS", Collections.emptySet());

    /** Property for the filter object of this goto room behavior.
     * Used to filter the rooms that this goto behavior can return. */
    public static final IPropertySet.Prop<Predicate<IEgressOccupiable>> PROP_FILTER = new IPropertySet.Prop<>("GotoRooms.FILTER",
                                                                                    Predicates.alwaysTrue());

    /** The complete set of types of properties represented by the given data. */
    public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[]{NAME, PROP_ROOMS, PROP_FILTER});

    /** The rooms in this goto room. */
    private Set<IEgressOccupiable> d_rooms;

    /** The filter to apply to this goto room. */
    private Predicate<? super IEgressOccupiable> d_filter;

    /** Creates a new instance of this goto room with the given filter and set of rooms. */
    public GotoRooms(final Predicate<? super IEgressOccupiable> filter, final Set<IEgressOccupiable> rooms) {
        super(null);
        d_rooms = rooms;
        d_filter = filter;
    }

    /** Returns {@code true} unless the given filter is the always-true predicate.
     * @param filter The filter to check.
     * @return {@code true} if the filter is not the always-true predicate. */
    public static boolean getAnyAllowed(final Predicate<? super IEgressOccupiable> filter) {
        // Despite the name, this is true only for a custom filter. Under the always-true default
        // no "any room" search happens.
        return !Predicates.alwaysTrue(filter);
    }

    /** {@inheritDoc} */
    @Override
    public GotoRooms getRestoreObj() { return (GotoRooms) clone(); }

    /** {@inheritDoc} */
    @Override
    public void restoreFrom(final Object obj) {
        if(!(obj instanceof GotoRooms)) return;
        GotoRooms gr = (GotoRooms) obj;
        pauseUpdates();
        // setRooms fires its own change event; pausing updates folds it together with the name
        // change.
        setRooms(gr.d_rooms);
        setName(gr.getSetName());
        // The filter is set directly, so it fires no change event of its own.
        d_filter = gr.d_filter;
        resumeUpdates();
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Older streams may lack a filter, and the default keeps getFilter non-null, as callers
        // expect.
        if(d_filter == null) d_filter = Predicates.alwaysTrue();
    }

    /** Applies {@link #getAnyAllowed(Predicate)} to this goto room's filter.
     * @return {@code true} if this goto room's filter is not the always-true predicate. */
    public boolean getAnyAllowed() { return getAnyAllowed(d_filter); }

    /** Returns {@code true} if this action must occur at the end of the chain of behaviors.
     * @return {@code true} if this action ends the chain. */
    @Override
    public boolean mustBeLast() { return (d_filter instanceof IFilter) && ((IFilter) d_filter).isTerminal(); }

    /** Returns {@code true} if the filter is a terminal {@link IFilter}. */
    @Override
    public boolean isTerminal() { return mustBeLast(); }

    /** Always returns {@code false}. */
    @Override
    public boolean isImmediate() { return false; }

    /** Returns this goto's set of rooms.
     *
     * @return An unmodifiable view of the target rooms.
     */
    public Set<IEgressOccupiable> getRooms() { return Collections.unmodifiableSet(d_rooms); }

    /**
     * Sets the rooms of this goto rooms and fires all necessary events.
     *
     * @param rooms
     *          Rooms, non {@code null}.
     */
    public void setRooms(final Set<IEgressOccupiable> rooms) {
        // The set is kept as given, not copied, so later changes by the caller show through
        // getRooms.
        d_rooms = rooms;
        changedEvt();
    }

    /**
     * Gets the filter of this Goto Rooms
     * @return Filter, non {@code null}
     */
    public Predicate<? super IEgressOccupiable> getFilter() { return d_filter; }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        String name = super.getName();
        if(name != null) return name;
        // With an IFilter, the filter's name goes into the label. For example, filter "Exit" with
        // one room "R1" gives "Goto Exit <R1>", and with more rooms gives "Goto Exit Rooms".
        if(d_filter instanceof IFilter) {
            String filterName = ((IFilter) d_filter).getName();
            if(d_rooms.size() == 1)
                return String.format(Intl.intl("Goto %1$s <%2$s>"), filterName,
                                     d_rooms.iterator().next().getName());

            return String.format(Intl.intl("Goto %s Rooms"), filterName);
        }

        if(d_rooms.size() == 1) return String.format(Intl.intl("Goto %s"), d_rooms.iterator().next()
                                                                                   .getName());
        return String.format(Intl.intl("Goto Rooms"));
    }

    @Override
    public String getSetName() { return super.getName(); }

    @Override
    public Set<Object> getPropTypes(final int options) { return PROP_TYPES; }

    @Override
    public Object getProperty(final Object property) {
        if(property == NAME) return getName();
        else if(property == PROP_ROOMS) return getRooms();
        else if(property == PROP_FILTER) return getFilter();
        else return ICompElement.NOT_SUPPORTED;
    }

    @Override
    public <T> void setProperty(final Object property, final T value) {
        // PROP_FILTER is not settable here even though getProperty reports it.
        if(property == NAME) setName((String) value);
        else if(property == PROP_ROOMS) setRooms((Set<IEgressOccupiable>) value);
    }

    @Override
    public IDestination getDestination() {
        Collection<IEgressOccupiable> destRooms = d_rooms;
        // With no explicit rooms and a custom filter, every room on every floor that passes the
        // filter becomes a target. With no domain, the empty set stays.
        if(destRooms.isEmpty() && getAnyAllowed()) {
            MerlinData md = (MerlinData) getDomain();
            if(md != null) destRooms = md.floors.flatten(IEgressOccupiable.class, d_filter);
        }

        // Passing d_rooms itself, and destRooms only when it was replaced, lets Destination tell
        // the two cases apart by identity.
        return new Destination(this, d_rooms, destRooms);
    }

    /** A destination implementation for goto room behavior to override the {@link #equals(Object)} method. */
    public static class Destination implements IDestination {
        /** The merlin object this destination was created from. */
        private final IMerlinObj d_sourceObj;
        /** The set of input rooms. */
        private final Set<IEgressOccupiable> d_rooms;
        /** The set of destination rooms.*/
        private final Collection<IEgressOccupiable> d_destRooms;

        /** Creates a new destination from this behavior. */
        public Destination(final IMerlinObj sourceObj, final Set<IEgressOccupiable> inputRooms,
                           final Collection<IEgressOccupiable> finalRooms) {
            d_sourceObj = sourceObj;
            d_rooms = inputRooms;
            d_destRooms = finalRooms;
        }

        @Override
        public boolean equals(final Object obj) {
            // Equality and hashCode rest on the input rooms only, so two destinations that
            // expanded the filter differently still compare equal.
            return (obj == this) || ((obj instanceof Destination) && ((Destination) obj).getRooms()
                    .equals(d_rooms));
        }

        @Override
        public int hashCode() {
            return 0xFAAFE324 ^ d_rooms.hashCode();
        }

        /** Returns the set of rooms used by this destination. */
        protected Set<IEgressOccupiable> getRooms() { return d_rooms; }

        /** {@inheritDoc} */
        @Override
        public IUnreachable getUnreachable(final IEgressComp source) {
            Collection<IEgressOccupiable> rooms = d_destRooms;
            // This is an identity test. It differs only when getDestination replaced an empty
            // explicit set with filtered rooms; a single connection then is enough.
            if(d_rooms != d_destRooms) { // Not the same set of rooms?
                if(MerlinUtil.isConnected(source, rooms)) return null;
                return allRoomsUnreachable(source, d_destRooms);
            } else {
                // One loop to check per object, rather than an accelerated/nested loop approach.
                // Accelerated/nested approach would be useful if we were searching for each value in
                // source and destination sets if the net result implied some simple set comparison.
                List<IEgressOccupiable> unreachable = new ArrayList<>(d_rooms.size()); // Might overallocate memory... but that's ok.
                for(IEgressOccupiable room : d_rooms)
                    if(!MerlinUtil.isConnected(source, room)) unreachable.add(room);
                // Only when every explicit room is unreachable is the error critical. When some
                // are, the error is moderate and names just those rooms. When none are, the result
                // is null.
                if(unreachable.size() == d_rooms.size()) return allRoomsUnreachable(source, d_rooms);
                else if(!unreachable.isEmpty()) return someRoomsUnreachable(source, unreachable);
                return null;
            }
        }

        private IUnreachable allRoomsUnreachable(final IEgressComp csource, final Collection<?
            extends IEgressOccupiable> rooms) {
            // The error is built lazily, when the returned IUnreachable is called with the object
            // being reported on.
            return source -> {
                String name = MerlinUtil.getName(source);
                String cname = MerlinUtil.getName(csource);
                String thisname = MerlinUtil.getName(d_sourceObj);
                return new SimError(SimError.Level.CRITICAL,
                                    String.format(Intl.intl("Error in \"%1$s\": \"%2$s\" is not connected " +
                                                               "to any rooms in \"%3$s\"."), name, cname,
                                                  thisname),
                                    String.format(Intl.intl("Connect \"%1$s\" to at least one room in \"%2$s\"."),
                                                  cname, thisname), collect(source, csource, rooms));
            };
        }

        private IUnreachable someRoomsUnreachable(final IEgressComp csource, final Collection<?
            extends IEgressOccupiable> rooms) {
            return source -> {
                String name = MerlinUtil.getName(source);
                String cname = MerlinUtil.getName(csource);
                String thisname = MerlinUtil.getName(d_sourceObj);
                return new SimError(SimError.Level.MODERATE,
                                    String.format(Intl.intl("Error in \"%1$s\": \"%2$s\" is not connected " +
                                                               "to %3$d rooms of \"%4$s\"."), name, cname,
                                                  rooms.size(), thisname),
                                    String.format(Intl.intl("Connect \"%1$s\" with the rooms specified " +
                                                               "in \"%2$s\"."), cname, thisname),
                                    collect(source, csource, rooms));
            };
        }

        private List<IMerlinObj> collect(final IMerlinObj source, final IEgressComp csrc, final
        Collection<?
            extends IEgressOccupiable> rooms) {
            // Capacity 1 plus rooms covers the common case. Up to two more entries may make the
            // list grow.
            List<IMerlinObj> objs = new ArrayList<>(1 + rooms.size());
            objs.add(source);
            // csrc and d_sourceObj are each added only when distinct from source, to avoid a
            // repeated first entry.
            if(csrc != source) objs.add(csrc);
            if(d_sourceObj != source) objs.add(d_sourceObj);
            objs.addAll(rooms);
            return objs;
        }

        /** {@inheritDoc} */
        @Override
        public Collection<? extends IEgressComp> getExitComponents() { return d_destRooms; }
    }

    /**
     * A filter on rooms. In the GoTo Rooms header, "Go to ___ room" requires an
     * ability to retrieve a set of rooms. The filter defines a set of rooms.
     */
    public interface IFilter extends Predicate<IEgressOccupiable> {
        /** The name of this filter for the goto rooms name. */
        public String getName();

        /** Returns {@code true} if an egress simulation should conclude when a pedestrian with this
         * filter enters a room in it. */
        public boolean isTerminal();
    }

    /** {@inheritDoc} */
    @Override
    public void replaceDependency(final MerlinData md, final Object old, final Object replacement) {
        assert old != null;
        // Copies the set before editing, so setRooms gets a new object and the old set is not
        // changed in place.
        Set<IEgressOccupiable> newRooms = new LinkedIdentityHashSet<>(d_rooms);
        newRooms.remove(old);
        if(replacement != null && replacement instanceof IEgressOccupiable) newRooms.add
            ((IEgressOccupiable) replacement);

        setProperty(PROP_ROOMS, newRooms);
    }

    /**
     * The link is weak, so the rooms are tracked without being held. A replaced or deleted room
     * triggers replaceDependency.
     */
    public void takeDepSnapshot(final DepList deps) { deps.add(DLink.WEAK, d_rooms); }

    /**
     * This mirrors surrogateEquals by hashing each room, then the filter. Iteration order affects
     * the result.
     */
    private int surrogateHashCode() {
        int hash = 7;
        for(IEgressOccupiable room : getRooms()) hash = 31 * hash + theUtil.hashCode(room);
        return 31 * hash + theUtil.hashCode(getProperty(PROP_FILTER));
    }

    /** {@inheritDoc} */
    @Override
    public boolean surrogateEquals(final Object comparable) {
        if(comparable == this) return true;
        if((comparable == null) || (getClass() != comparable.getClass())) return false;
        var comparableBehavior = (GotoRooms) comparable;

        // This compares the set name, not a derived one, so two unnamed behaviors with equal rooms
        // and filter match.
        return Objects.equals(getSetName(), comparableBehavior.getSetName())
                   && getProperty(PROP_FILTER).equals(comparableBehavior.getProperty(PROP_FILTER))
                   && theUtil.surrogateSetsEqual(d_rooms, comparableBehavior.getRooms());
    }
}
