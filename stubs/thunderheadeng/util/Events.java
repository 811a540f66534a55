// Small replacement of the vendor class thunderheadeng.util.Events, written from its callers.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collects the additions, removals and changes of objects into one batch (a channel per class) and
 * delivers each batch to the observers. While paused, events gather until the last resume. Events
 * raised while a batch is being delivered form the next batch, delivered right after.
 */
public class Events {
    private final List<IEventObserver> d_observers = new CopyOnWriteArrayList<>();
    private Map<Class<?>, EventChannel<?>> d_channels = new LinkedHashMap<>();
    private Map<Class<?>, EventChannel<?>> d_next;
    private int d_pauseCount;
    private boolean d_firing;

    public Events() {
    }

    public void addObserver(IEventObserver observer) {
        if (!d_observers.contains(observer))
            d_observers.add(observer);
    }

    public void removeObserver(IEventObserver observer) {
        d_observers.remove(observer);
    }

    public List<IEventObserver> getObservers() {
        return Collections.unmodifiableList(d_observers);
    }

    @SuppressWarnings("unchecked")
    private <T> EventChannel<T> channelFor(T obj) {
        Map<Class<?>, EventChannel<?>> target = d_next != null ? d_next : d_channels;
        Class<T> type = (Class<T>) obj.getClass();
        EventChannel<T> ch = (EventChannel<T>) target.get(type);
        if (ch == null)
            target.put(type, ch = new EventChannel<>(type));
        return ch;
    }

    /** Records that the object changed, with the change keys (a general change if none given). */
    public void changed(Object obj, Object... changes) {
        if (obj == null)
            return;
        synchronized (this) {
            channelFor(obj).changed(obj, changes);
        }
        fireIfReady();
    }

    public void added(Object obj) {
        if (obj == null)
            return;
        synchronized (this) {
            channelFor(obj).added(obj);
        }
        fireIfReady();
    }

    public void removed(Object obj) {
        if (obj == null)
            return;
        synchronized (this) {
            channelFor(obj).removed(obj);
        }
        fireIfReady();
    }

    /** Holds the delivery of events until the matching {@link #resume()}. */
    public synchronized void pause() {
        d_pauseCount++;
    }

    /** Ends one pause; the last one delivers the gathered events. Returns true if they were delivered. */
    public boolean resume() {
        synchronized (this) {
            if (d_pauseCount > 0)
                d_pauseCount--;
        }
        return fire();
    }

    /** Delivers the events gathered so far even while paused (nothing if a delivery is under way). */
    public boolean flush() {
        int paused;
        synchronized (this) {
            paused = d_pauseCount;
            d_pauseCount = 0;
        }
        try {
            return fire();
        } finally {
            synchronized (this) {
                d_pauseCount += paused;
            }
        }
    }

    private void fireIfReady() {
        fire();
    }

    /** Delivers batches until none is left; does nothing if a delivery is under way (it picks up new events). */
    private boolean fire() {
        boolean fired = false;
        while (true) {
            synchronized (this) {
                if (d_firing || d_pauseCount > 0 || d_channels.isEmpty())
                    return fired;
                d_firing = true;
            }
            try {
                fireNotification();
                fired = true;
            } finally {
                synchronized (this) {
                    d_firing = false;
                }
            }
        }
    }

    /**
     * Delivers the current batch to every observer; events raised meanwhile are kept for the next
     * batch.
     */
    protected void fireNotification() {
        synchronized (this) {
            d_next = new LinkedHashMap<>();
        }
        try {
            for (IEventObserver observer : d_observers)
                observer.update(this);
        } finally {
            synchronized (this) {
                d_channels = d_next;
                d_next = null;
            }
        }
    }

    /** The channels of the current batch. */
    public synchronized Collection<EventChannel<?>> getChannels() {
        return new ArrayList<>(d_channels.values());
    }

    /** The channels of the current batch whose class is the type or a subtype of it. */
    @SuppressWarnings("unchecked")
    public synchronized <T> Set<EventChannel<? extends T>> getAffectedChannels(Class<T> type) {
        Set<EventChannel<? extends T>> result = new LinkedHashSet<>();
        for (Map.Entry<Class<?>, EventChannel<?>> e : d_channels.entrySet())
            if (type.isAssignableFrom(e.getKey()))
                result.add((EventChannel<? extends T>) e.getValue());
        return result;
    }

    /** True if the current batch holds events of objects of the type. */
    public synchronized boolean isAffected(Class<?> type) {
        for (Class<?> c : d_channels.keySet())
            if (type.isAssignableFrom(c))
                return true;
        return false;
    }

    /** The events of objects of the type, leaving out the objects of the excluded types. */
    @SuppressWarnings("unchecked")
    public synchronized <T> IEventRecord<T> getEvents(Class<T> type, Class<?>... excluded) {
        EventChannel<T> rec = new EventChannel<>(type);
        outer:
        for (Map.Entry<Class<?>, EventChannel<?>> e : d_channels.entrySet()) {
            if (!type.isAssignableFrom(e.getKey()))
                continue;
            for (Class<?> x : excluded)
                if (x.isAssignableFrom(e.getKey()))
                    continue outer;
            EventChannel<T> ch = (EventChannel<T>) e.getValue();
            rec.d_added.addAll(ch.d_added);
            rec.d_removed.addAll(ch.d_removed);
            for (Map.Entry<T, Set<Object>> c : ch.d_changed.entrySet())
                rec.d_changed.put(c.getKey(), new LinkedHashSet<>(c.getValue()));
        }
        return rec;
    }
}
