package merlin.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import merlin.util.MerlinUtil;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.SetMetrics;
import thunderheadeng.util.theUtil;

/**
 * Contains the selection model for a Merlin session.
 *
 */
public class MerlinSelectionModel
        extends AMerlinObj
        implements Serializable, IRestorable, Cloneable {
    public static final long serialVersionUID = 1L;

    // all selected objs
    private final SetMetrics d_selectionSet;

    {
        // Set in an initializer so the field can stay final. clone reassigns it by reflection.
        d_selectionSet = new SetMetrics();
    }
    // <editor-fold defaultstate="collapsed" desc="save/restore">

    @Override
    public void restoreFrom(Object obj) {
        // Goes through clear and selectAll rather than copying the set, so child pruning and
        // selection events run as in normal selection.
        final MerlinSelectionModel aMgr = (MerlinSelectionModel)obj;

        // Updates are paused around the batch. Nested pause and resume calls appear throughout, so
        // each pause must be matched by a resume.
        pauseUpdates();

        clear();
        selectAll(aMgr.getSelected(Object.class));

        resumeUpdates();
    }

    /**
     * Restores the given selection model and its results id to this one.
     * @param model the selection model to restore to the present merlin session
     */
    public void loadFrom(MerlinSelectionModel model) {
        pauseUpdates();
        restoreFrom(model);
        // The results id is taken after the selection, inside the same paused batch.
        setResultsId(model.getResultsId());
        resumeUpdates();
    }


    @Override
    public Object getRestoreObj() {
        return clone();
    }
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="select/deselect">
    /**
     * Selects one or more objects, clearing any currently selected objects.
     * @param objs objects to be selected
     */
    public void set(Object... objs) {
        set(Arrays.asList(objs));
    }

    /**
     * Selects collection of objects, clearing any currently selected objects.
     * @param objs collection of objects to be selected
     */
    public void set(Collection<?> objs) {
        pauseUpdates();
        // Clearing first makes every previously selected object fire a deselect event before the
        // new ones are selected.
        clear(); // first clear fires deselect for all existing proxies
        selectAll(objs); // add re-selects and fires relevant sel for proxies
        resumeUpdates();
    }


    /**
     * Fires SELECTION_CHANGED for obj and, recursively, for all of its hierarchy children. It also
     * recurses into a proxy's master object.
     */
    private <T> void fireHierarchySelEvt(T obj) {
        MerlinData md;
        if (obj instanceof IDomainObject) {
            md = (MerlinData) (((IDomainObject) obj).getDomain());
        }
        else
        {
            md = (MerlinData) this.getDomain();
        }

        // With no domain, neither obj nor its children get events, though the proxy step below
        // still runs.
        if(md != null) {
            md.getEvents().changed(obj, MerlinData.SELECTION_CHANGED);
            for(Object child: md.hierarchy.getChildren(obj)) {
                fireHierarchySelEvt(child);
            }
        }

        // NOTE: assumes proxies never separated from their master by hierarchy
        // will not be the case if an obj is also root obj
        if(obj instanceof Proxy) {
            fireHierarchySelEvt(((Proxy<?>)obj).getObj());
        }
    }

    private <T> void deselectChildren(T obj) {
        // Needs this model's domain to be set.
        for(Object child: ((MerlinData) this.getDomain()).hierarchy.getChildren(obj)) {
            d_selectionSet.remove(child);
            deselectChildren(child);
        }
    }

    /**
     * Selects one object, adding to currently selected objects.
     * Any directly selected children of obj are deselected.
     * @param <T> the type of the object to be selected
     * @param obj the object to be selected
     */
    public <T> void select(T obj) {
        pauseUpdates();

        // only add if nec
        if(!isSelected(obj)) {
            // explicitly de-select all children
            if(d_selectionSet.add(obj)) {
                // Children are removed so the set holds only the top-most selected objects.
                // fireHierarchySelEvt then covers those children.
                deselectChildren(obj);
                fireHierarchySelEvt(obj);
            }

        }
        resumeUpdates();
    }

    /**
     * Selects one or more objects, adding to currently selected objects.
     * @param <T> the type of objects to be selected
     * @param objs the objects to be selected
     * @see #isSelected(java.lang.Object)
     */
    public <T> void select(T... objs) {
        selectAll(Arrays.asList(objs));
    }

    /**
     * Selects collection of objects, adding to currently selected objects.
     * @param <T> the type of objects in the selected collection
     * @param objs collection of objects to be selected
     * @see #isSelected(java.lang.Object)
     */
    public <T> void selectAll(Collection<? extends T> objs) {
        pauseUpdates();
        for (T obj : objs) {
            select(obj);

        }
        resumeUpdates();
    }

    /**
     * Removes the specified object from the selection set
     * @param <T> the type of the object
     * @param obj the object to be removed from the set
     */
    public <T> void deselect(T obj) {
        pauseUpdates();
        // Removes only a direct entry. An object selected through its parent stays selected.
        if(d_selectionSet.remove(obj)) {
            fireHierarchySelEvt(obj);
        }
        resumeUpdates();
    }

    /**
     * Removes the specified object(s) from the selection set
     * @param <T> the type of the object(s)
     * @param objs the object(s) to be removed from the set
     */
    public <T> void deselect(T... objs) {
        deselectAll(Arrays.asList(objs));
    }

    /**
     * Removes collection of objects from the current selection.
     * @param <T> the type of objects specified in the collection
     * @param objs collection of objects to be deselected.
     */
    public <T> void deselectAll(Collection<? extends T> objs) {
        pauseUpdates();
        for(T obj: objs) {
            deselect(obj);

        }
        resumeUpdates();
    }
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="clear/reset">

    /**
     * Gets the total number of objects currently selected.
     * @return number of objects currently selected
     */
    public int getSelectionCount() {
        return getSelectionCount(Object.class);
    }

    /**
     * Gets the total number of objects currently selected.
     * @param types compatible classes (at least one) to match to count against
     * @return number of objects with clazz
     */
    public int getSelectionCount(Class<?> ... types) {
        return d_selectionSet.getNum(types);
    }

    /**
     * Clears the selection set.
     */
    public void clear() {
        Collection<Object> objs = d_selectionSet.filter(Object.class);
        // Each object is deselected one at a time so that each fires its own event.
        deselectAll(objs);
    }

    public void reset() {
        pauseUpdates();
        clear();
        // Fresh results ids are generated along with the cleared selection.
        generateResultsIds();

        resumeUpdates();
    }
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="selection size / n / contents">

    private boolean isHierarchySelected(Object o)
    {
        MerlinData md = (MerlinData)this.getDomain();
        if (md == null)
        {
            return false;
        }
        Object parent = md.hierarchy.getParent(o);
        // Only the immediate parent is checked here, but isSelected recurses, so any selected
        // ancestor counts.
        if (parent != null)
            return this.isSelected(parent);
        else
            return false;

    }



    public boolean isProxySelected(Object o)
    {
        if (!(o instanceof ICompElement))
            return false;

        MerlinData md = ((MerlinData)this.getDomain());
        if (md == null)
        {
            return false;
        }
        // True when any proxy of o is selected.
        return md.proxies.findFirstProxy((ICompElement)o, new Predicate<Proxy>() {
            @Override
            public boolean test(Proxy p) {
                return isSelected(p);
            }
        }) != null;
    }

    /**
     * Returns whether or not the specified arbitrary object is currently selected.
     * @param o object to check
     * @return true if the object is selected, otherwise false
     */
    public boolean isSelected(Object o) {
        // A null argument asks whether the selection is empty.
        if(o == null) { return isEmpty(); }
        return d_selectionSet.contains(o) || isHierarchySelected(o);
    }

    /**
     * Returns whether the object itself is in the selection set, ignoring
     * selection of its hierarchy parents.
     * @param o object to check; null tests for an empty selection
     * @return true if the object is directly selected
     */
    public boolean isDirectlySelected(Object o)
    {
        if(o == null) { return isEmpty(); }
        return d_selectionSet.contains(o);

    }


    private <T> void collectChildren(Collection<T> coll, T obj, Class<T> type) {
        // The object itself is always added. Children that are not of the given type are neither
        // added nor descended into.
        coll.add(obj);

        for(Object child: ((MerlinData) this.getDomain()).hierarchy.getChildren(obj)) {
            if(type.isInstance(child)) { // cast-safe
                T childObj = (T) child;
                collectChildren(coll, childObj, type);
            }
        }
    }

    public <T> Set<T> getSelectedWithChildren(Class<T> clazz) {
        final Set<T> selObjs = d_selectionSet.filter(clazz);
        // Identity-based set that keeps selection order.
        final Set<T> newSel = new LinkedIdentityHashSet<>();
        for(T obj: selObjs) {
            collectChildren(newSel, obj, clazz);
        }
        return newSel;
    }

    /**
     * Gets a set of all selected objects of one or more specified classes.
     * @param <T> class to match to get matching objects against
     * @param clazzes classes to match to get matching objects against
     * @return set of all objects currently selected and compatible with clazz
     */
    @SuppressWarnings(value = "unchecked")
    public <T> Set<T> getSelected(Class<? extends T> ... clazzes) {
        return d_selectionSet.filter(clazzes);
    }

    /**
     * Gets a set of all selected objects filtered by the specified class and filter.
     * @param <T> class to match to get matching objects against
     * @param c filter class (can be anonymous) to indicate types of objects
     * @return set of all objects currently selected, compatible with clazz, and passing filter
     */
    public <T> Set<T> getSelected(SetMetrics.IFilter<T> c) {
        return d_selectionSet.filter(c);
    }

    public <T> IFilteredCollection<T> get(Class<T> clazz, Predicate<? super T> filter) {
        return theUtil.filter(d_selectionSet.flatten(), clazz, filter);
    }

    @SuppressWarnings(value = "unchecked")
    public <T> Set<T> getDeepSelected(Class<? extends T> ... clazzes) {
        // Deep members of selected composites are added to the set this returns.
        final Set<T> objs = getSelected(clazzes);
        Set<Composite> groups = getSelected(Composite.class);
        for(Composite<?> comp: groups) {
            for(Class<? extends T> clazz: clazzes) {
                objs.addAll(comp.getDeepMembers(clazz));
            }
        }
        return objs;
    }

    public boolean isDeepEmpty(Class<?> clazz) {
        if(!isEmpty(new SetMetrics.DefFilter<>(clazz))) { return false; }
        Set<Composite> groups = getSelected(Composite.class);
        for(Composite<?> comp: groups) {
            if(!comp.getDeepMembers(clazz).isEmpty()) { return false; }
        }
        return true;
    }


    public <T> IFilteredCollection<T> flatten(Class<T> type) {
        return flatten(type, Predicates.<T>alwaysTrue());
    }

    public <T> IFilteredCollection<T> flatten(Class<T> type,
            Predicate<? super T> filter) {
        return theUtil.filter(
                MerlinUtil.flatten(
                        theUtil.filter(d_selectionSet.flatten(), IMerlinObj.class),
                        Object.class),
                type, filter);

    }
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="selection tests">
    /**
     * Returns whether or not ALL currently selected objects belong to
     * AT LEAST ONE of the specified classes.
     * Returns true if nothing is selected.
     * @param clazzes classes to match objects against
     * @return true if all selected objects are compatible with one or more of
     * the given classes, else false; true if nothing is selected.
     */
    public boolean isExclusive(Class<?> ... clazzes) {
        return d_selectionSet.isExclusive(clazzes);
    }

    /**
     * Returns whether or not the selection model contains exactly one object
     * out of a series of objects belonging to AT LEAST ONE of the specified classes.
     * Returns true if exactly one object compatible with the given classes
     * is selected, regardless of other objects compatible with other classes.
     * @param clazzes classes to consider objects as selected, or unselected
     * @return true if there is exactly one object of any of the classes
     * selected
     */
    public boolean isSingleExclusive(Class<?> ... clazzes) {
        // True only when every selected object matches one of the classes and exactly one object
        // matches.
        return isExclusive(clazzes) && getSelected(clazzes).size() == 1;
    }


    /**
     * Returns true if there is no selection.
     * @return true or false indicating selection is empty or not
     */
    public boolean isEmpty() {
        return d_selectionSet.isEmpty();
    }

    public <T> boolean isEmpty(SetMetrics.IFilter<T> c) {
        return d_selectionSet.isEmpty(c);
    }

    public boolean isEmpty(Class<?> clazz) {
        return d_selectionSet.isEmpty(new SetMetrics.DefFilter<>(clazz));
    }

    /**
     * Determines if any of the given class and/or interface types are selected.
     * Returns true if ANY matching objects are selected.
     * @param clazzes one or more related and/or unrelated compatible class types
     * @return true if the object is selected, otherwise false
     */
    public boolean contains(Class<?> ... clazzes) {
        for(Class<?> clazz: clazzes) {
            if(d_selectionSet.containsAny(clazz, Predicates.<Object>alwaysTrue())) {
                return true;
            }

        }
        return false;
    }
    // </editor-fold>


    @SuppressWarnings("CloneDoesntCallSuperClone")
    @Override
    public MerlinSelectionModel clone() {
        final MerlinSelectionModel copy = (MerlinSelectionModel)super.clone();
        try {
            // Gives the copy its own set, so later selection changes do not affect a saved restore
            // object. On a reflection failure this returns null.
            theUtil.assignFinalField(copy, MerlinSelectionModel.class,
                    "d_selectionSet", d_selectionSet.clone());
            return copy;
        } catch (SecurityException | NoSuchFieldException | IllegalArgumentException
                | IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }

    }

    @Override
    public String toString() {
        return String.format("MerlinSelectionModel[d_selectionSet=%s]",
                d_selectionSet.toString());
    }
}
