package merlin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** Paths and parents in a hierarchy given by a function from an object to its parent. */
public final class Hierarchy {

	private Hierarchy() {
	}

	/** The path from the root down to <code>obj</code>, both included. */
	public static Object[] getPath(Object obj, Function<Object, Object> getParent) {
		List<Object> path = new ArrayList<>();
		Map<Object, Boolean> seen = new IdentityHashMap<>();
		// The identity map stops the walk at the first repeated object, so a cycle ends instead of
		// looping. For example, a→b→a with obj a gives [b, a]. A null obj gives an empty array.
		for (Object cur = obj; cur != null && seen.put(cur, Boolean.TRUE) == null; cur = getParent.apply(cur))
			path.add(cur);
		// Collected from obj upward, then reversed so the root comes first.
		Collections.reverse(path);
		return path.toArray();
	}

	/** The parents of the given objects (objects without a parent add none). */
	public static Set<Object> getParents(Collection<?> objs, Function<Object, Object> getParent) {
		// The linked set keeps each parent once, in the order first met.
		Set<Object> parents = new LinkedHashSet<>();
		for (Object obj : objs) {
			Object parent = getParent.apply(obj);
			if (parent != null)
				parents.add(parent);
		}
		return parents;
	}
}
