/*
 * Routes data events to actions registered by object type. A single static instance attaches
 * itself to the application data's events. For each affected channel that reports a selection
 * change or added or removed objects, it notifies the observers registered for that channel's
 * object type, and each observer is updated once per batch of events.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public class SelectionObserver implements IEventObserver {

    /**
     * Keyed by object type; one observer may be listed under several types.
     */
    private Map<Class<?>, List<IEventObserver>> d_observers = new LinkedHashMap<>();

    /**
     * Created at class initialisation, and its constructor calls MerlinApp.getApp().getData(), so
     * the application data must exist before this class is first used.
     */
    private static final SelectionObserver s_instance = new SelectionObserver();

    /**
     * Lists are not deduplicated here; update removes repeats before notifying.
     */
    public static void add(IEventObserver observer, Class<?>... types) {
        for(Class<?> type : types) {
            List<IEventObserver> observers = s_instance.d_observers.get(type);
            if(observers == null) {
                observers = new ArrayList<IEventObserver>();
                s_instance.d_observers.put(type, observers);
            }
            observers.add(observer);
        }
    }

    public SelectionObserver() {
        MerlinApp.getApp().getData().getEvents().addObserver(this);
    }

    @Override
    public void update(Events events) {
        // An identity set ensures an observer matched through several channels or types is updated
        // only once.
        Set<IEventObserver> affectedObservers = new LinkedIdentityHashSet<>();
        for(EventChannel<?> channel : events.getAffectedChannels(Object.class)) {
            if(((EventChannel) channel).containsChange(MerlinData.SELECTION_CHANGED) || channel.hasRemovedObjs() || channel.hasAddedObjs()) {
                // Matching observer lists for the channel's object type are found through
                // theUtil.findObjectsForClass and merged into the set.
                theUtil.findObjectsForClass(d_observers, channel.getObjectType(), (observers) -> affectedObservers.addAll(observers));
            }
        }
        for(IEventObserver observer : affectedObservers) {
            observer.update(events);
        }
    }

}
