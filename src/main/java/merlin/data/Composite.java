package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

/**
 * A group of model elements.
 */
/*
 * Design notes: d_children uses identity semantics.
 * d_members is deprecated and only kept for loading data written before
 * VER_0149. Never used anywhere else as this should just be d_children. */
@SuppressWarnings("deprecation")
public class Composite<DataT extends ICompElement>
extends NamedMerlinObj
implements ICompElement, IRestorable {
    static final long serialVersionUID = 1L;
    
    /** Values are all derived, so only name supported. */
    public static final Set<Object> PROP_TYPES =
        Sets.fromArrayLHS(
            NamedMerlinObj.NAME);
    @Deprecated @SkipDep
    private Set<ICompElement> d_members;
    @SkipDep
    private transient Set<ICompElement> d_children;
    @SkipDep /** Can be null */
    private transient Map<Object, Object> d_cachedProps = null;
    @SkipDep
    private transient Map<Integer, Set<Object>> d_cachedPropTypes;
    
    /** Constructs a new composite. */
    public Composite(String name) {
        super(name);
        this.d_children = new LinkedIdentityHashSet();
        this.d_cachedPropTypes = new HashMap<>(4);
    }
    
    protected boolean getSerializeMembersEnabled()
    { return true; }
    
    private void readObject(final ObjectInputStream in)
    throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Version check to avoid breaking backwards compatibility.
        if(this.getSerializeMembersEnabled()) {
            // Streams from VER_0149 on carry the children as a separate object after the default
            // fields; older streams stored them in d_members, which is moved into d_children and
            // cleared so that only d_children holds them.
            if(MerlinOIS.isSameOrLater(in, MerlinIO.Version.VER_0149)) {
                this.d_children = (Set<ICompElement>)in.readObject();
            } else {
                this.d_children = this.d_members;
                this.d_members = null;
            }
        } else {
            // When member serialization is off, nothing was written after the default fields, so
            // the composite always comes back with an empty child set.
            this.d_members = null;
            this.d_children = new LinkedIdentityHashSet();
        }
        
        // Transient fields are not restored by defaultReadObject, so the type cache must be
        // rebuilt here or getPropTypes would fail on a null map.
        if(this.d_cachedPropTypes == null)
            this.d_cachedPropTypes = new HashMap<>();
    }
    
    private void writeObject(final ObjectOutputStream out)
    throws IOException {
        out.defaultWriteObject();
        // The read side must consume exactly what this writes, so both sides test the same
        // getSerializeMembersEnabled flag; a subclass must not change its answer between writing
        // and reading.
        if(this.getSerializeMembersEnabled())
            out.writeObject(this.d_children);
    }
    
    /**
     * Reset this Composite to the state that it is in upon construction,
     * including clearing all members and firing the appropriate events.
     */
    public void reset() {
        // Updates are paused so that clear and the new results ids reach listeners as a single
        // batch.
        this.pauseUpdates();
        this.clear();
        this.generateResultsIds();
        this.resumeUpdates();
    }
    
    /** Invalidate all props for this Composite, and all parent
     * Composites (since their calculations would be invalidated as well) */
    protected void markPropsCacheDirty() {
        // Parent values are aggregated over their children, so each ancestor's cache is dropped
        // too; the walk stops at the first parent that is not a Composite.
        this.d_cachedProps = null;
        Object parent = this.getParent();
        if(parent instanceof Composite)
            ((Composite<?>)parent).markPropsCacheDirty();
    }
    
    /** Invalidate types for this Composite and its parents */
    private void markTypesCacheDirty() {
        // Walks up the parents like markPropsCacheDirty, because a parent's cached types include
        // this composite's types.
        this.d_cachedPropTypes.clear();
        Object parent = this.getParent();
        if(parent instanceof Composite)
            ((Composite<?>)parent).markTypesCacheDirty();
    }
    
    private Map<Object, Object> getCachedProps() {
        if(this.d_cachedProps == null)
            this.d_cachedProps = new HashMap<>();
        return this.d_cachedProps;
    }
    
    /** Override to prevent caching of prop values on mutable propTypes */
    protected boolean getCachingAllowed(Object prop)
    { return true; }
    
    /** Intended for subclass use. */
    public Composite<?> newGroup(String name) {
        return new Composite<>(name);
    }
    
    /**
     * Calls newGroup and determines if the result is null.
     * @return boolean True if this.newGroup will produce a valid Composite.
     */
    public boolean canAddGroup()
    { return this.newGroup("") != null; }
    
    /** Return the default name that should be used if a new group is created. */
    public String getNewGroupName() {
        return Intl.intl("Group Node");
    }
    
    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void restoreFrom(final Object obj) {
        // Works as a set difference in both directions, so children present in both composites
        // stay in place and fire no events, and the final order follows this composite's order
        // with new children appended.
        Composite<ICompElement> nn = (Composite<ICompElement>)obj;
        this.pauseUpdates();
        // Notifications: manual
        List<ICompElement> toRemove = new ArrayList<>();
        List<ICompElement> toAdd = new ArrayList<>();
        for(ICompElement o : this.d_children)
            if(!nn.d_children.contains(o)) toRemove.add(o);
        for(ICompElement o : nn.d_children)
            if(!this.d_children.contains(o)) toAdd.add(o);
        this.removeAll(toRemove);
        this.addAll(toAdd);
        this.resumeUpdates();
    }
    
    public void loadFrom(final Composite<DataT> obj) {
        this.pauseUpdates();
        // restoreFrom pauses and resumes on its own, and the outer pause keeps the results id
        // change in the same batch.
        this.restoreFrom(obj);
        this.setResultsId(obj.getResultsId());
        this.resumeUpdates();
    }
    
    /** Clones this Composite and copies the current children into the clone. */
    @Override
    public Object getRestoreObj() {
        @SuppressWarnings("unchecked")
        Composite<ICompElement> clone = (Composite<ICompElement>)this.clone();
        // clone leaves the clone with an empty child set, so the children are copied here; the
        // elements themselves are shared with this composite, not copied.
        clone.d_children.addAll(this.d_children);
        return clone;
    }
    
    @Override
    public Object clone() {
        @SuppressWarnings("unchecked")
        Composite<ICompElement> clone = (Composite<ICompElement>)super.clone();
        // super.clone copies the field reference, so without a new set the clone and the original
        // would share one child set.
        clone.d_children = new LinkedIdentityHashSet();
        clone.d_cachedPropTypes = new HashMap<>(4);
        // Drop cached values copied over from the original.
        clone.markPropsCacheDirty();
        clone.markTypesCacheDirty();
        return clone;
    }
    
    /**
     * Returns a Filter object that can be used as a hint to specify what objects
     * this Composite is allowed to contain.
     * @return Filter Will never be null.
     */
    public Predicate<ICompElement> getFilter()
    { return Filters.acceptAll(); }
    
    /**
     * Changes the order of this Composite's members to match the given order.
     * @param newOrder Must contain exactly the set of DataTs currently in
     * this Composite.
     */
    public void reorder(Collection<? extends DataT> newOrder) {
        // Checked only when assertions are enabled; with them off, a newOrder holding other
        // elements replaces the children without any add or remove notifications.
        assert d_children.containsAll(newOrder) &&
            d_children.size() == newOrder.size();
        d_children.clear();
        d_children.addAll(newOrder);
        this.changedEvt(MerlinData.CHILDREN_CHANGED);
    }

    public boolean containsAny(Collection<? extends ICompElement> objs) {
        for(ICompElement obj : objs)
            if(d_children.contains(obj))
                return true;
        return false;
    }
    
    /**
     * Insert a collection of MDEs at a particular index. This is faster than
     * inserting elements individually.
     * @param objs The objs to be inserted, in the order
     * that they should be inserted.
     * @param insertPos The position that the first object of this collection
     * should be placed at.
     */
    public void insert(Collection<? extends ICompElement> objs, int insertPos) {
        if (objs.isEmpty())
            return;
        assert !containsAny(objs);
        
        // Build the new ordered list of the Composite's children.
        List<ICompElement> newList;
        // Appending keeps the existing set order, so this path adds one element at a time through
        // add and avoids rebuilding the whole set.
        if (insertPos == d_children.size()) {
            // To make appending faster.
            this.addAll(objs);
            return;
        }
        newList = new ArrayList<>(d_children);
        // insertPos must be between 0 and the child count; any other value makes the list throw
        // IndexOutOfBoundsException before the children are touched.
        newList.addAll(insertPos, objs);
        
        // The set keeps insertion order, so clearing it and re-adding the rebuilt list is the only
        // way to place elements in the middle.
        this.d_children.clear();
        this.d_children.addAll(newList);
        this.doModify();
        this.markPropsCacheDirty();
        this.markTypesCacheDirty();
        super.addChildren(objs);
    }

    /**
     * Insert an array of MDEs at particular indices.
     * @param objs The MDEs that should be inserted.
     * @param insertPositions The positions that the respective objects should
     * be placed at. The length should be at least as great as that of objs.
     */
    public void insert(DataT[] objs, int[] insertPositions) {
        if (objs.length == 0)
            return;
        assert !containsAny(Arrays.asList(objs));
        assert objs.length <= insertPositions.length;
        
        List<ICompElement> newList;
        newList = new ArrayList<>(d_children);
        // Each position applies to the list after the earlier inserts. For example, children [a,b]
        // with objs [x,y] at positions [0,2] give [x,a,y,b].
        for (int m = 0; m < objs.length; ++m)
            newList.add(insertPositions[m], objs[m]);
        
        this.d_children.clear();
        this.d_children.addAll(newList);
        this.doModify();
        this.markPropsCacheDirty();
        this.markTypesCacheDirty();
        super.addChildren(objs);
    }
    
    /** @see #indexOf(Predicate) */
    public int indexOf(ICompElement obj) {
        Pair<ICompElement, Integer> result =
            this.indexOf((ICompElement o) -> (o == obj));
        if(result == null) return -1;
        return result.v2;
    }
    
    public <T extends ICompElement> Pair<T, Integer> indexOf
    ( Class<T> type, Predicate<? super T> test ) {
        return (Pair<T, Integer>)this.indexOf((ICompElement o) -> (
            type.isInstance(o) &&
            test.test(type.cast(o))
        ));
    }
    
    /**
     * Searches the immediate children for one that fulfills a condition.
     * <p>Returns a Pair whose first element is the first matching child,
     * and whose second element is the index of that child among the
     * children of this Composite.</p>
     * @param test The condition that the object we are looking for must match.
     * @return The child that was found and its index, or null if no child
     * matches.
     */
    public Pair<ICompElement, Integer> indexOf(Predicate<? super ICompElement> test) {
        int ix = 0;
        for(ICompElement child : this.d_children) {
            if(test.test(child))
                return new Pair<>(child, ix);
            ix += 1;
        }
        return null;
    }
    
    @Override
    public <T> void setProperty(Object property, T value) {
        // Comparison is by reference, so only the exact NAME constant renames the composite; every
        // other property is pushed down to all children.
        if(property == NAME)
            this.setName((String)value);
        else {
            this.pauseUpdates();
            setProperty(property, value, d_children);
            this.markPropsCacheDirty();
            this.changedEvt(property);
            this.resumeUpdates();
        }
    }
    
    public static <T> void setProperty(Object property, T value,
                                       Collection<? extends ICompElement> objs) {
        for(ICompElement member : objs)
            member.setProperty(property, value);
    }
    
    @Override
    public Object getProperty(Object property) {
        if(property == NAME)
            return this.getName();
        else if(!this.getCachingAllowed(property))
            return getProperty(property, this.d_children);
        else {
            // Return the cached value if there is one.
            Map<Object, Object> propCache = this.getCachedProps();
            // containsKey is tested rather than a null get, so a cached null value counts as a hit
            // and is not recalculated.
            if(propCache.containsKey(property))
                return propCache.get(property);
            
            // Value is not cached then, do full recalculation and cache it
            Object propVal = getProperty(property, this.d_children);
            propCache.put(property, propVal);
            return propVal;
        }
    }
    
    public static Object getProperty
    ( Object property, Collection<? extends ICompElement> objs ) {
        // Merges the children's values: NON_UNIFORM wins at once, NOT_SUPPORTED children are
        // skipped, and differing values give NON_UNIFORM. For example, 5, NOT_SUPPORTED and 5 give
        // 5, while 5 and 6 give NON_UNIFORM.
        if(objs.isEmpty()) return ICompElement.NOT_SUPPORTED;
        Object val = ICompElement.NOT_SUPPORTED;
        for(ICompElement obj : objs) {
            Object val2 = obj.getProperty(property);
            if(val2 == ICompElement.NON_UNIFORM)
                return ICompElement.NON_UNIFORM;
            if(val2 != ICompElement.NOT_SUPPORTED) {
                if(val == ICompElement.NOT_SUPPORTED)
                    val = val2;
                else if(!Objects.equals(val, val2))
                    return ICompElement.NON_UNIFORM;
            }
        }
        return val;
    }
    
    @Override
    public Set<Object> getPropTypes(final int options) {
        // Local-only requests return the shared static set and are never cached.
        if(MerlinUtil.test(options, OPT_LOCAL_ONLY))
            return PROP_TYPES;
        
        // Results are cached per options value; the cache is cleared whenever the children change.
        Set<Object> propTypes = this.d_cachedPropTypes.get(options);
        if(propTypes == null) {
            // If not local only, combine the children's types with the local ones.
            propTypes = getPropTypes(options, this.d_children);
            Set<Object> local = this.getPropTypes(OPT_LOCAL_ONLY);
            if(!local.isEmpty()) {
                // The result from the children is copied before the local types are added to it.
                propTypes = new LinkedHashSet<>(propTypes);
                propTypes.addAll(local);
            }
            this.d_cachedPropTypes.put(options, propTypes);
        }
        return propTypes;
    }
    
    public static Set<Object> getPropTypes
    ( int options, ICompElement... objs ) {
        return getPropTypes(options, Arrays.asList(objs));
    }
    
    public static Set<Object> getPropTypes
    ( int options, Collection<? extends ICompElement> objs ) {
        // If options has the INTERSECTION flag on, we must perform a set intersection.
        // However, empty sub-Composites are treated as ignorables because there is
        // no way to prevent their existence. Rather, any property types from
        // composites must be collected into a separate Set called groupTypes below.
        // These are then unioned with the calculated intersection at the end.
        if (MerlinUtil.test(options, OPT_INTERSECTION)) {
            // This returns the shared immutable empty set, so callers must not modify the result.
            if(objs.isEmpty()) return Collections.EMPTY_SET;

            Set<Object> groupTypes = new LinkedHashSet<>();
            for(Composite<?> group : theUtil.filter(objs, Composite.class))
                groupTypes.addAll(group.getPropTypes(OPT_LOCAL_ONLY));

            // Only retain common props across non-empty Composites.
            Set<Object> types = null;
            for(ICompElement obj : objs) {
                if(obj instanceof Composite && ((Composite)obj).getChildren().isEmpty())
                    continue;
                if(types == null)
                    types = new LinkedHashSet<>(obj.getPropTypes(options));
                else types.retainAll(obj.getPropTypes(options));

                // Once the intersection is empty it stays empty, so only the group types are left
                // to return.
                if(types.isEmpty()) return groupTypes;
            }

            // If there were no elements or if all the elements were empty composites,
            // just return the type of groups contained inside.
            if(types == null) return groupTypes;

            types.addAll(groupTypes);
            return types;
        }

        Set<Object> types = new LinkedHashSet<>();
        for(ICompElement member : objs)
            types.addAll(member.getPropTypes(options));
        return types;
    }
    
    /**
     * Tests whether this is an immediate parent of a given object.
     * @param obj The object to be tested.
     * @return True if obj is among this object's immediate children.
     * @see #containsDeep(ICompElement)
     */
    public boolean contains(final ICompElement obj) {
        return d_children.contains(obj);
    }
    
    /**
     * Tests to see whether an object is contained within the hierarchy.
     * @return True if the object to search for is anywhere within this
     * Composite's hierarchy.
     * @see #contains(ICompElement)
     */
    public boolean containsDeep(final ICompElement obj) {
        // Searches depth first through the nested composites; it does not guard against cycles in
        // the hierarchy.
        if(d_children.contains(obj)) return true;
        for(Composite<?> comp : this.getComposites())
            if(comp.containsDeep(obj)) return true;
        return false;
    }
    
    public Collection<ICompElement> getMembers() {
        // This returns the live child set, not a copy, so changes made through it skip the events
        // and the cache invalidation.
        return this.d_children;
    }
    
    public <T> Collection<T> getMembers(final Class<T> type) {
        return theUtil.filter(d_children, type);
    }
    
    public Collection<Composite<DataT>> getComposites() {
        // The result is copied, so callers can add or remove children while they iterate over it.
        return new ArrayList<>((Collection) this.getMembers(Composite.class));
    }
    
    /** Same as {@link #flatten()}. */
    public Collection<ICompElement> getDeepMembers() {
        return this.flatten();
    }
    
    /**
     * Flattens a hierarchy into a Collection.
     */
    public Collection<ICompElement> flatten() {
        return this.getDeepMembers(ICompElement.class);
    }
    
    /** Same as {@link #flatten(Class)}. */
    public <T> Collection<T> getDeepMembers(final Class<T> type) {
        return this.flatten(type);
    }
    
    /**
     * Flattens a hierarchy into a Collection of the members of the
     * given type.
     */
    public <T> Collection<T> flatten(final Class<T> type) {
        return MerlinUtil.flatten(this.d_children, type);
    }
    
    public <T> Collection<T> flatten(final Class<T> type,
                                     final Predicate<? super T> filter) {
        return MerlinUtil.flatten(this.d_children, type, filter);
    }
    
    public Collection<Composite> getDeepNodes() {
        return this.getDeepMembers(Composite.class);
    }
    
    public static MerlinData getDomain(
        Collection<? extends ICompElement> objs )
    {
        if(objs == null) return null;
        // Only the first element is checked; all elements are assumed to share one domain.
        for(ICompElement ce : objs)
            return (MerlinData)ce.getDomain();
        return null;
    }
    
    public void clear() {
        this.pauseUpdates();
        // The members are copied before clearing so that removeChildren still receives them.
        final Collection<ICompElement> members = new ArrayList<>(this.d_children);
        this.d_children.clear();
        this.doModify();
        super.removeChildren(members);
        this.markPropsCacheDirty();
        this.markTypesCacheDirty();
        this.resumeUpdates();
    }
    
    public boolean isEmpty()
    { return this.d_children.isEmpty(); }
    
    /** Removes all empty Composites in the hierarchy. */
    public void prune() {
        this.pauseUpdates();
        // Iterates over a copy because remove changes the child set; the children are pruned first
        // so that composites which become empty are removed too.
        for(Composite<?> member : new ArrayList<>(this.getMembers(Composite.class))) {
            member.prune();
            if(member.isEmpty()) this.remove(member);
        }
        this.resumeUpdates();
    }
    
    @Override
    public Collection<? extends IMerlinObj> getChildren()
    { return this.d_children; }

    public void add(final ICompElement obj) {
        // A rejected object is only reported on stderr and is still added.
        if(!this.getFilter().test(obj))
            System.err.println("Adding non-accepted object to group: [group="
                               + this.getName() + "], [object=" + obj.getName() + "]");
        this.d_children.add(obj);
        this.doModify();
        this.markPropsCacheDirty();
        this.markTypesCacheDirty();
        super.addChildren(new ICompElement[]{obj});
    }
    
    public void addAll(final Collection<? extends ICompElement> objs) {
        this.pauseUpdates();
        for(ICompElement obj : objs) this.add(obj);
        this.resumeUpdates();
    }
    
    public boolean remove(final ICompElement obj) {
        boolean result = this.d_children.remove(obj);
        this.doModify();
        if(result) {
            super.removeChild(obj);
            this.markPropsCacheDirty();
            this.markTypesCacheDirty();
        }
        return result;
    }
    
    public boolean removeAll(final Collection<? extends ICompElement> objs) {
        boolean removed = false;
        this.pauseUpdates();
        for(ICompElement obj : objs) removed |= this.remove(obj);
        this.resumeUpdates();
        return removed;
    }
    
    public boolean removeDeep(final ICompElement obj) {
        // Unlike remove, this fires no events, calls no removeChild and leaves the caches in
        // place.
        if(this.d_children.remove(obj)) return true;
        for(Composite<?> comp : this.getComposites()) {
            if(comp.removeDeep(obj)) return true;
        }
        return false;
    }

    public static <T extends ICompElement>
    Composite<T> findParent(final Composite<T> root, final T searchFor) {
        // Breadth-first search
        Deque<Composite<T>> search = new ArrayDeque<>();
        search.addFirst(root);
        while(!search.isEmpty()) {
            Composite<T> container = search.removeFirst();
            if(container.contains(searchFor))
                return container;
            // Child composites go to the back of the deque, so shallower containers are checked
            // first; the first container found is returned.
            search.addAll(container.getComposites());
        }
        return null;
    }
    
    protected void doModify() {}
    
}
