package merlin.legacy.v0011.thunderheadeng.util;

import java.util.LinkedHashSet;

/** Older form of the library's insertion-ordered set (before version 0.11); read back as the current set. */
public class theLinkedHashSet<T> extends LinkedHashSet<T> {
	private static final long serialVersionUID = 1L;

	/**
	 * Copied in iteration order, so the plain LinkedHashSet keeps the stored insertion order.
	 */
	private Object readResolve() {
		java.util.LinkedHashSet<T> set = new java.util.LinkedHashSet<>();
		set.addAll(this);
		return set;
	}
}
