package merlin.legacy.v0011.thunderheadeng.util;

import java.util.HashSet;

/** Older form of the library's hash set (before version 0.11); read back as the current set. */
public class theHashSet<T> extends HashSet<T> {
	private static final long serialVersionUID = 1L;

	/**
	 * Replaces the older class with a plain HashSet holding the same elements.
	 */
	private Object readResolve() {
		java.util.HashSet<T> set = new java.util.HashSet<>();
		set.addAll(this);
		return set;
	}
}
