package inferno.sim;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Read-only views joining several collections into one, without copying.
 */
public class CompositeCollections {

	private CompositeCollections() {}

	/** one collection over all the given ones, in order; changes to them show through */
	@SafeVarargs
	public static <T> Collection<T> group(Collection<? extends T>... parts) {
		// The array is wrapped, not copied; null parts count as empty in both iteration and size.
		return new Group<>(Arrays.asList(parts));
	}

	private static class Group<T> extends AbstractCollection<T> {
		private final Collection<Collection<? extends T>> d_parts;

		Group(Collection<Collection<? extends T>> parts) {
			d_parts = parts;
		}

		@Override
		public Iterator<T> iterator() {
			Iterator<Collection<? extends T>> parts = d_parts.iterator();
			return new Iterator<T>() {
				private Iterator<? extends T> d_curr = Collections.emptyIterator();

				@Override
				public boolean hasNext() {
					// Skips empty and null parts, so hasNext is true only if an element remains;
					// it may move on to later parts.
					while (!d_curr.hasNext()) {
						if (!parts.hasNext())
							return false;
						Collection<? extends T> c = parts.next();
						d_curr = c != null ? c.iterator() : Collections.emptyIterator();
					}
					return true;
				}

				@Override
				public T next() {
					// hasNext is called first so next moves past empty parts too.
					if (!hasNext())
						throw new NoSuchElementException();
					return d_curr.next();
				}
			};
		}

		@Override
		public int size() {
			// Counted again on every call, as the sum of the parts' sizes.
			int n = 0;
			for (Collection<? extends T> c : d_parts)
				if (c != null)
					n += c.size();
			return n;
		}
	}
}
