package merlin.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The proxies of a model, by the object each one wraps. Proxies add and remove themselves as
 * their domain changes.
 */
public class Proxies implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by identity, so equal but distinct objects keep separate proxy sets.
	 */
	private final Map<ICompElement, Set<Proxy<? extends ICompElement>>> d_byObj = new IdentityHashMap<>();

	/** Registers the proxy under the object it wraps (once). */
	public void add(Proxy<? extends ICompElement> proxy) {
		// The set is created on the first proxy for an object.
		d_byObj.computeIfAbsent(proxy.getObj(), k -> new LinkedIdentityHashSet<>()).add(proxy);
	}

	/** Forgets the proxy. */
	public void remove(Proxy<? extends ICompElement> proxy) {
		Set<Proxy<? extends ICompElement>> set = d_byObj.get(proxy.getObj());
		if (set == null)
			return;
		set.remove(proxy);
		// Empty sets are dropped, so the map only holds objects that still have proxies.
		if (set.isEmpty())
			d_byObj.remove(proxy.getObj());
	}

	/** The proxies that wrap the object, empty when it has none. */
	public Set<Proxy<? extends ICompElement>> getProxies(Object obj) {
		Set<Proxy<? extends ICompElement>> set = d_byObj.get(obj);
		// A read-only view of the live set; it follows later adds and removes.
		return set == null ? Collections.emptySet() : Collections.unmodifiableSet(set);
	}

	/** The first proxy of the object that the filter accepts, or null. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Proxy findFirstProxy(ICompElement obj, Predicate<Proxy> filter) {
		for (Proxy p : getProxies(obj))
			if (filter.test(p))
				return p;
		return null;
	}
}
