package inferno.vis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * The layers hidden in the debug view. Each layer is named by a marker class; a registered
 * filter tells which objects of the layer are still shown (none for {@link #FILTER_ALL}).
 */
public class DisplayFilter {

	/** Shows nothing of the layer. */
	public static final Predicate<Object> FILTER_ALL = o -> false;

	/**
	 * Keyed by the layer's marker class. A layer with no entry here is shown in full.
	 */
	private final Map<Class<?>, Predicate<?>> d_filters = new ConcurrentHashMap<>();

	public void registerFilter(Class<?> layer, Predicate<?> filter) {
		// A null filter is stored as FILTER_ALL, since a ConcurrentHashMap takes no null values.
		// Registering null therefore hides the whole layer.
		d_filters.put(layer, filter == null ? FILTER_ALL : filter);
	}

	public void removeFilter(Class<?> layer) {
		d_filters.remove(layer);
	}

	/** True if the layer is hidden: a filter is registered for it. */
	public boolean isFilteringAllOf(Class<?> layer) {
		return d_filters.containsKey(layer);
	}

	/** True if the object of the layer is shown. */
	@SuppressWarnings("unchecked")
	public boolean test(Class<?> layer, Object obj) {
		// When no filter is registered for the layer, every object of it is shown.
		Predicate<Object> filter = (Predicate<Object>) d_filters.get(layer);
		return filter == null || filter.test(obj);
	}
}
