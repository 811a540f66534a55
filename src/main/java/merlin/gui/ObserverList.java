package merlin.gui;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;

/**
 * The observers of an {@link IObservable} component, each held strongly or weakly.
 */
class ObserverList {
	private final List<Object> d_observers = new ArrayList<>();

	/** @param weak hold the observer weakly, so that the list does not keep it alive */
	void add(IObserver observer, boolean weak) {
		d_observers.add(weak ? new WeakReference<>(observer) : observer);
	}

	void remove(IObserver observer) {
		// Matches by identity against both strong and weak entries. A cleared weak entry yields
		// null and never matches.
		d_observers.removeIf(o -> get(o) == observer);
	}

	/** Tells every observer still alive that source changed. */
	void fire(IObservable source, Object arg) {
		// Walks a copy, so observers may add or remove observers during update. Dead weak entries
		// can then be dropped from the live list.
		for (Object o : new ArrayList<>(d_observers)) {
			IObserver obs = get(o);
			if (obs == null)
				d_observers.remove(o);
			else
				obs.update(source, arg);
		}
	}

	private static IObserver get(Object o) {
		return (IObserver) (o instanceof WeakReference ? ((WeakReference<?>) o).get() : o);
	}
}
