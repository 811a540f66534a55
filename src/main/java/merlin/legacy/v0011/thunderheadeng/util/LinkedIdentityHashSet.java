package merlin.legacy.v0011.thunderheadeng.util;

import java.util.LinkedHashSet;

/** Older form of the library's insertion-ordered identity set (before version 0.11); read back as the current set. */
public class LinkedIdentityHashSet<T> extends LinkedHashSet<T> {
	private static final long serialVersionUID = 1L;

	/**
	 * Elements are copied in iteration order, so the current set keeps the stored insertion order.
	 */
	private Object readResolve() {
		thunderheadeng.util.LinkedIdentityHashSet<T> set = new thunderheadeng.util.LinkedIdentityHashSet<>();
		set.addAll(this);
		return set;
	}
}
