package merlin.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import thunderheadeng.gui.ADomainObject;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;

/**
 * Keeps per-type filters that report which objects should *not* be made
 * available for display.
 * <p>
 * A filter registered for a type also applies to its subclasses and
 * implementing classes. The filter registered for the class itself is
 * preferred, then one found through its superclasses, then one found
 * through its interfaces. A type without any filter is not filtered.
 */
public class DisplayFilter extends ADomainObject<MerlinData> {
    
    /**
     * Rule that filters out every object of its type.
     */
    public static final Predicate<?> FILTER_ALL = Filters.alwaysFalse();
    
    private final Map<Class<?>, Predicate<?>> d_filters = new HashMap<>();
    /**
     * Caches the filter resolved for each class, filled on demand.
     */
    private final Map<Class<?>, Predicate<?>> d_cachedFilters = new HashMap<>();
    
    public DisplayFilter(final MerlinData md) {
        this.setDomain(md);
    }
    
    /**
     * Any change can alter the filter resolved for subclasses, so the whole resolution cache is
     * dropped.
     */
    protected void changed(final Class<?> type) {
        this.d_cachedFilters.clear();
        this.changedEvt(new Object[]{type});
    }
    
    /** 
     * Registers a filter on this DisplayFilter. Will only remove old
     * filters if the new one explicitly is the FILTER_ALL filter.
     * @param clazz Type of object that this filter should hide from users.
     * @param filter Filter that should filter out objects of this type
     * that the user should not see.
     * 
     */
    public <T> void registerFilter
    ( final Class<T> clazz, final Predicate<? extends T> filter ) {
        assert filter != null : "Filter must not be null. To remove a filter,"
            + " use the method, removeFilter.";
        // A FILTER_ALL filter replaces any composite or single filter stored for the type, and
        // only a changed value fires an event. Because put runs before that test, the replacement
        // also happens when FILTER_ALL was already stored.
        if(filter.equals(FILTER_ALL) &&
           !filter.equals(this.d_filters.put(clazz, filter))) {
            this.changed(clazz);
            return;
        }
        
        Predicate<?> oldFilter = this.d_filters.get(clazz);
        if(oldFilter instanceof CompositeFilter) {
            // Composite already exists, just add the new filter
            CompositeFilter<T> oldComp = (CompositeFilter<T>)oldFilter;
            // A filter equal to one already in the composite is not added again and fires no
            // event.
            if(oldComp.add((Predicate<T>)filter)) {
                this.changed(clazz);
            }
        } else if(oldFilter != null && !filter.equals(oldFilter)) {
            // Old object exists, must create new composite
            CompositeFilter<T> newFilter =
                new CompositeFilter<>((Predicate<T>)oldFilter, (Predicate<T>)filter);
            this.d_filters.put(clazz, newFilter);
            this.changed(clazz);
        } else {
            // No old object, just register new filter
            this.d_filters.put(clazz, filter);
            this.changed(clazz);
        }
    }
    
    public <T> boolean isRegisteredFilter
    ( final Class<T> clazz, final Predicate<? extends T> filter ) {
        Predicate<T> existing = (Predicate<T>)this.d_filters.get(clazz);
        if(existing instanceof CompositeFilter) {
            CompositeFilter<T> cf = (CompositeFilter<T>)existing;
            return cf.contains(filter);
        }
        return filter.equals(existing);
    }
    
    /**
     * Filters all objects of this class and its subclasses. Uses
     * a Filters.alwaysFalse filter.
     */
    public <T> void filterAllOfType(final Class<T> type) {
        this.registerFilter(type, Filters.alwaysFalse());
    }
    
    /** 
     * Removes a filter on this DisplayFilter. Only removes a filter that
     * is identical (via .equals) to the parameter.
     */
    public <T> void removeFilter
    ( final Class<T> clazz, final Predicate<T> filter ) {
        Predicate<T> existing = (Predicate<T>)this.d_filters.get(clazz);
        if(existing instanceof CompositeFilter) {
            CompositeFilter<T> cf = (CompositeFilter<T>)existing;
            if(cf.remove(filter)) {
                // When a single filter remains, it is unwrapped from the composite.
                if(cf.d_filters.size() == 1)
                    this.d_filters.put(clazz, cf.d_filters.get(0));
                this.changed(clazz);
            }
        } else if(filter.equals(existing)) {
            this.d_filters.remove(clazz);
            this.changed(clazz);
        }
    }
    
    public boolean isFilteringAllOf(final Class<?> type)
    { return Predicates.alwaysFalse(this.getFilter(type)); }

    /**
     * Tests an object for whether it passes the filter.
     * @return True if the object was filtered out, or false if
     * the object is to be accepted.
     */
    @SuppressWarnings({ "unchecked" })
    public boolean filter(final Object obj) {
        // The filter is looked up by the runtime class, so the first filter found on the class,
        // then its superclasses, then its interfaces, applies.
        Predicate filter = this.getFilter(obj.getClass());
        if(filter == null) return false;
        return !filter.test(obj);
    }
    
    private Predicate<?> getFilter(final Class<?> clazz) {
        // Only the cache lookup is synchronized; registering and removing filters take no lock.
        synchronized(this.d_cachedFilters) {
            // Check cached filters first
            if (this.d_cachedFilters.containsKey(clazz))
                return this.d_cachedFilters.get(clazz);
            // If no cached filter, do traceup to find a correct one
            //  and cache that one (or the null filter)
            Predicate<?> filter = this.calculateFilter(clazz);
            // A null result is cached as well, so types without any filter skip the search the
            // next time.
            this.d_cachedFilters.put(clazz, filter);
            return filter;
        }
    }
    
    private Predicate<?> calculateFilter(final Class<?> clazz) {
        // Try most specific version first
        Predicate<?> filter = this.d_filters.get(clazz);
        if (filter != null) return filter;
        
        // Try superclasses if most-specific not found
        Class<?> superClass = clazz.getSuperclass();
        if (superClass != null) {
            // The whole superclass chain, including that chain's interfaces, is searched before
            // this class's own interfaces.
            filter = this.calculateFilter(superClass);
            if (filter != null) return filter;
        }
        
        // And if not found in superclass, then superinterfaces
        for (Class<?> iface : clazz.getInterfaces()) {
            filter = this.calculateFilter(iface);
            if (filter != null) return filter;
        }
        return null;
    }
    
    public void reset() {
        this.d_filters.clear();
        this.d_cachedFilters.clear();
        this.changedEvt(new Object[0]);
    }
    
    private static class CompositeFilter<T> implements Predicate<T> {
        private final List<Predicate<T>> d_filters;
        
        public CompositeFilter(final Predicate<T>... filters)
        { this.d_filters = new ArrayList<>(Arrays.asList(filters)); }
        
        /**
         * Adds a filter, ensuring that no two equal filters can exist
         * @return False if the filter is equal to another installed
         * filter, true if the filter has been added.
         */
        public boolean add(final Predicate<T> filter) {
            int ix = this.d_filters.indexOf(filter);
            if(ix < 0) {
                this.d_filters.add(filter);
                return true;
            }
            return false;
        }
        
        public boolean contains(final Predicate<? extends T> filter)
        { return this.d_filters.contains(filter); }
        
        public boolean remove(final Predicate<T> filter) {
            return this.d_filters.remove(filter);
        }
        
        @Override
        public boolean test(final T o) {
            // An object passes only if every filter accepts it, so each added filter can only hide
            // more objects.
            for(Predicate<T> filter : this.d_filters)
                if(!filter.test(o)) return false;
            return true;
        }
    }
    
}
