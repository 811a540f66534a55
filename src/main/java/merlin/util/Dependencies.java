/*
 * Finds references between data objects by running a dependency snapshot. The class-based
 * overloads turn a Class into an isAssignableFrom test and cast the caller's predicate and
 * consumer to Object forms, then delegate to one of two workers. The worker that takes MerlinData
 * starts the snapshot from the data's children, and the worker that takes a collection snapshots
 * just those objects. Both build one combined filter, pass it to the snapshot and to its query,
 * and hand the consumer to that query.
 */
package merlin.util;

import java.util.Collection;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.dependencies.DepSnapshot;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;

public class Dependencies
	{
	/**
	 * Uses an accept-all type predicate, so only referencedTest narrows the targets.
	 */
	public static void getObjReferences(
		final MerlinData md,
		final Predicate<? super IMerlinObj> referencedTest,
		final BiConsumer<? super IMerlinObj, ? super IMerlinObj> references)
		{
		Dependencies.getObjReferences(md, Predicates.alwaysTrue(), referencedTest, references);
		}

	/**
	 * Collects the matching targets in a linked identity set and drops the sources.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IMerlinObj> LinkedIdentityHashSet<T> getObjReferences(
		final MerlinData md,
		final Class<T> type,
		final Predicate<? super T> referencedTest)
		{
		final LinkedIdentityHashSet<T> result = new LinkedIdentityHashSet<>();
		// The type test limits targets to subclasses of type, which is what allows the cast of
		// each target to T.
		Dependencies.getObjReferences(md, t -> type.isAssignableFrom(t), o -> ((Predicate<Object>)referencedTest).test(o), (src, target) -> result.add((T)target));
		return result;
		}

	@SuppressWarnings("unchecked")
	public static <T> void getObjReferences(
		final MerlinData md,
		final Class<T> type,
		final Predicate<? super T> referencedTest,
		final BiConsumer<? super IMerlinObj, ? super T> references)
		{
		Dependencies.getObjReferences(md, t -> type.isAssignableFrom(t), o -> ((Predicate<Object>)referencedTest).test(o), (src, target) -> ((BiConsumer<Object, Object>)references).accept(src, target));
		}

	/**
	 * Builds the combined filter: an object passes when it is an IMerlinObj whose class passes
	 * types and when it also passes referencedTest.
	 */
	private static Predicate<Object> toPredicate(
		final Predicate<Class<? extends IMerlinObj>> types,
		final Predicate<? super IMerlinObj> referencedTest)
		{
		final Predicate<Object> typeTest =
			Predicates.alwaysTrue(types) ? o -> o instanceof IMerlinObj :
			Predicates.alwaysFalse(types) ? Predicates.alwaysFalse() :
			o -> (o instanceof IMerlinObj && types.test(((IMerlinObj)o).getClass()));
		final Predicate<Object> objTest =
			Predicates.alwaysTrue(referencedTest) ? Predicates.alwaysTrue() :
			Predicates.alwaysFalse(referencedTest) ? Predicates.alwaysFalse() :
			o -> referencedTest.test((IMerlinObj)o);
		return Predicates.and(typeTest, objTest);
		}

	public static void getObjReferences(
		final MerlinData md,
		final Predicate<Class<? extends IMerlinObj>> types,
		final Predicate<? super IMerlinObj> referencedTest,
		final BiConsumer<? super IMerlinObj, ? super IMerlinObj> references)
		{
		// The same filter limits both what the snapshot records and what the query reports.
		final Predicate<Object> test = toPredicate(types, referencedTest);
		final DepSnapshot deps = new MerlinDepSnapshot(test);
		// The walk starts at the data object with its top-level children.
		deps.start(md, md.getChildren());
		deps.getObjReferences(IMerlinObj.class, IMerlinObj.class, test, references);
		}

	@SuppressWarnings("unchecked")
	public static <T extends IMerlinObj> void getObjReferences(
		final Collection<? extends IMerlinObj> sourceObjs,
		final Class<T> type,
		final Predicate<? super T> referencedTest,
		final BiConsumer<? super IMerlinObj, ? super T> references)
		{
		Dependencies.getObjReferences(sourceObjs, t -> type.isAssignableFrom(t), o -> ((Predicate<Object>)referencedTest).test(o), (src, target) -> ((BiConsumer<Object, Object>)references).accept(src, target));
		}

	public static void getObjReferences(
		final Collection<? extends IMerlinObj> sourceObjs,
		final Predicate<Class<? extends IMerlinObj>> types,
		final Predicate<? super IMerlinObj> referencedTest,
		final BiConsumer<? super IMerlinObj, ? super IMerlinObj> references)
		{
		final Predicate<Object> test = toPredicate(types, referencedTest);
		final DepSnapshot deps = new MerlinDepSnapshot(test);
		// Only the given source objects are snapshotted, not the whole data.
		deps.takeSnapshot(sourceObjs);
		deps.getObjReferences(IMerlinObj.class, IMerlinObj.class, test, references);
		}
	}
