/*
 * Wraps a set of objects in a filter that accepts everything, rejects everything, or accepts or
 * rejects only the listed objects. Each Mode constant carries two functions: one builds the
 * Predicate and one builds a display string, and getFilter and format hand the filter to them. The
 * rejected flag tells FROM_LIST whether the listed objects are the excluded ones or the only
 * allowed ones. The filter also takes part in dependency tracking: takeDepSnapshot registers the
 * object set, and replaceDependency later swaps or drops entries and can change the mode when the
 * set empties.
 */
package merlin.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

/**
 * The object set is shared by reference with the caller, with shallow clones and with mapTo's
 * source until replaceDependency swaps in its own copy.
 */
public class ObjsFilter<T> implements Serializable, Cloneable, IDirectDependent<MerlinData>, ICyclicSurrogate
{
	static final long serialVersionUID = 1;
	public Mode mode;
	final public boolean rejected;
	public Set<T> objects;

	public enum Mode
	{
		/**
		 * ALL and NONE use the three-argument constructor, so their display text is just the
		 * localized mode name and they ignore the object set.
		 */
		ALL(Intl.intl("Accept All"), Intl.intl("Allow all to be used."), f -> Filters.acceptAll()),
		NONE(Intl.intl("Reject All"), Intl.intl("Allow none to be used."), f -> Filters.rejectAll()),
		
		/**
		 * FROM_LIST reads rejected both when building the predicate and when formatting, so the
		 * same set yields opposite filters and "Reject:" versus "Accept:" labels.
		 */
		FROM_LIST(Intl.intl("From List..."), Intl.intl("Choose allowed objects from a list."),
			f -> f.rejected?Filters.reject(f.objects):Filters.accept(f.objects),
			(f, maxLen) -> f.rejected
			?String.format(Intl.intl("Reject: %s"), formatObjNames(f.objects, maxLen, Intl.intl("None")))
			:String.format(Intl.intl("Accept: %s"), formatObjNames(f.objects, maxLen, Intl.intl("None")))
			);

		public final String name, desc;
		public final Function<ObjsFilter, Predicate> getFilter;
		public final BiFunction<ObjsFilter, Integer, String> format;

		/** formats to name. */
		@SuppressWarnings({"unchecked", "rawtypes"})
		<T> Mode(String name, String desc, Function<ObjsFilter<T>, Predicate<T>> getFilter)
		{
			this(name, desc, getFilter, (f, m) -> name);
		}

		/** formats to output function. */
		@SuppressWarnings({"unchecked", "rawtypes"})
		<T> Mode(String name, String desc, Function<ObjsFilter<T>, Predicate<T>> getFilter, BiFunction<ObjsFilter<T>, Integer, String> format)
		{
			this.name = name;
			this.desc = desc;
			this.getFilter = (Function) getFilter;
			this.format = (BiFunction) format;
		}

		/**
		 * Joins the names with ", " and stops as soon as the text exceeds maxLen. With names Alpha
		 * and Beta and maxLen 8, "Alpha" (5) passes, "Alpha, Beta" (11) exceeds 8 and goes to
		 * theUtil.truncate with 8. An empty set gives emptyName instead of an empty string.
		 */
		private static <T> String formatObjNames(Set<T> objs, int maxLen, String emptyName)
		{
			if(objs.isEmpty()) return emptyName;

			final StringBuilder sb = new StringBuilder();
			
			for(T obj : objs)
			{
				if(sb.length() != 0) sb.append(", ");
				sb.append(MerlinUtil.getName(obj));
				//early exit
				if(sb.length() > maxLen) return theUtil.truncate(sb.toString(), maxLen);
			}

			return sb.toString();
		}
	}
	
	/**
	 * The three values are stored as given, with no check that mode and rejected agree with the
	 * set's contents.
	 */
	public ObjsFilter(Mode mode, boolean rejected, Set<T> attractors)
	{
		this.mode = mode;
		this.rejected = rejected;
		this.objects = attractors;
	}

	public static <T> ObjsFilter<T> rejectAll()
	{
		return new ObjsFilter<>(Mode.NONE, true, Collections.emptySet());
	}

	public static <T> ObjsFilter<T> acceptAll()
	{
		return new ObjsFilter<>(Mode.ALL, true, Collections.emptySet());
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj == this) return true;
		if(obj == null || !getClass().equals(obj.getClass())) return false;
		final ObjsFilter<T> other = (ObjsFilter<T>) obj;

		// Compares the sets with Set.equals, which for identity-based sets differs from
		// cyclicEquals below, where theUtil.surrogateSetsEqual compares contents while tracking
		// already-compared pairs.
		return other.mode == mode && other.rejected == rejected && other.objects.equals(objects);
	}

	public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> comparedSet)
	{
		if(obj == this) return true;
		if(obj == null || !getClass().equals(obj.getClass())) return false;
		final ObjsFilter<T> other = (ObjsFilter<T>) obj;
		return other.mode == mode && other.rejected == rejected && theUtil.surrogateSetsEqual(other.objects, objects, comparedSet);
	}

	@Override
	public int hashCode()
	{
		// Hashes the same three fields equals compares, XORed with a fixed constant, so equal
		// filters hash alike.
		return 0x9af73832 ^ Objects.hash(mode, rejected, objects);
	}

	@SuppressWarnings("unchecked")
	@Override
	public ObjsFilter<T> clone()
	{
		try
		{
			// Object.clone is shallow, so the clone holds the same objects set as the original.
			return (ObjsFilter<T>) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			assert false;
			return null;
		}
	}

	public Predicate<T> getFilter()
	{
		return mode.getFilter.apply(this);
	}

	public void takeDepSnapshot(DepList deps)
	{
		// Registers the object set as a weak dependency. replaceDependency is the matching
		// callback.
		deps.add(DLink.WEAK, objects);
	}

	@Override
	public void replaceDependency(MerlinData md, Object old, Object replacement)
	{
		// Filters that don't hold old are left untouched, including those on Collections.emptySet,
		// which is never copied here.
		if(objects.contains(old))
		{
			//work on a copy of the set rather than the original
			objects = new LinkedIdentityHashSet<>(objects);
			objects.remove(old);
			// A null replacement only drops old, which is how a removed object leaves the list.
			if(replacement != null) objects.add((T) replacement);

			// An emptied list collapses to a whole-set mode: a rejected list of nothing becomes
			// ALL and an accepted list of nothing becomes NONE.
			if(objects.isEmpty())
			{
				if(rejected) mode = Mode.ALL;
				else mode = Mode.NONE;
			}
		}
	}

	public String format(int maxLen)
	{
		return mode.format.apply(this, maxLen);
	}

	@Override
	public String toString()
	{
		// Integer.MAX_VALUE means formatObjNames never truncates.
		return format(Integer.MAX_VALUE);
	}

	public <T2> ObjsFilter<T2> mapTo(Function<T, T2> mapper)
	{
		// Keeps source iteration order, and objects that map to the same instance collapse into
		// one entry.
		final Set<T2> mappedObjs = objects.stream().map(mapper).collect(Collectors.toCollection(LinkedIdentityHashSet::new));
		return new ObjsFilter<T2>(mode, rejected, mappedObjs);
	}
}
