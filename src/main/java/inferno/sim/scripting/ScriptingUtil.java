package inferno.sim.scripting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Finding simulation objects by name for the scripting APIs.
 */
public class ScriptingUtil {

	private ScriptingUtil() {}

	/** the first object with exactly the name, or null */
	public static <T> T find(String name, Function<? super T, String> getName, Collection<? extends T> objs) {
		// Objects are tried in collection order. An object with a null name never matches, and a
		// null search name throws.
		for (T obj : objs)
			if (name.equals(getName.apply(obj)))
				return obj;
		return null;
	}

	/** every object whose whole name matches the regular expression */
	public static <T> List<T> findAll(String regexName, Function<? super T, String> getName, Collection<? extends T> objs) {
		// The expression must match the whole name, not just part of it. An invalid expression
		// throws before any object is tested.
		Pattern p = Pattern.compile(regexName);
		List<T> result = new ArrayList<>();
		for (T obj : objs) {
			String name = getName.apply(obj);
			// Objects with a null name are skipped.
			if (name != null && p.matcher(name).matches())
				result.add(obj);
		}
		return result;
	}

	/** the first object (of the collections, in order) with one of its names exactly the name, or null */
	@SafeVarargs
	public static Serializable findMultiName(String name, Function<Serializable, Stream<String>> getNames,
			Collection<? extends Serializable>... objs) {
		// Collections are searched in argument order, so an earlier collection wins over a later
		// one with the same name.
		for (Collection<? extends Serializable> c : objs)
			for (Serializable obj : c)
				if (getNames.apply(obj).anyMatch(name::equals))
					return obj;
		return null;
	}

	/** every object with one of its names matching the regular expression */
	@SafeVarargs
	public static List<Serializable> findAllMultiName(String regexName, Function<Serializable, Stream<String>> getNames,
			Collection<? extends Serializable>... objs) {
		Pattern p = Pattern.compile(regexName);
		List<Serializable> result = new ArrayList<>();
		for (Collection<? extends Serializable> c : objs)
			for (Serializable obj : c)
				if (getNames.apply(obj).anyMatch(n -> n != null && p.matcher(n).matches()))
					result.add(obj);
		return result;
	}
}
