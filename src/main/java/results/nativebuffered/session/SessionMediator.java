package results.nativebuffered.session;

import java.util.ArrayList;
import java.util.List;

import results.api.ICallbacks;
import results.api.UnitType;

import thunderheadeng.gui.Mediator;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Carries a session's events to its views, with what the host supplies (units, preferences, file
 * names).
 */
public class SessionMediator extends Mediator
{
	private static final long serialVersionUID = 2841409617251304719L;

	public final Session session;
	public final transient ICallbacks callbacks;
	public final transient Filenames filenames;

	public SessionMediator(Session session, ICallbacks callbacks)
	{
		this.session = session;
		this.callbacks = callbacks;
		// The file names are built from the same host callbacks as the units.
		filenames = new Filenames(callbacks);
		// the views observe the session's own events
		setEvents(session.getEvents());
	}

	public Session getSession()
	{
		return session;
	}

	public IUnitSrc getUnit(UnitType type)
	{
		return callbacks.getUnit(type);
	}

	/**
	 * Removes every observer of the events.
	 * 
	 * @return puts the removed observers back
	 */
	public Runnable disconnectObservers()
	{
		Events events = getEvents();
		// The observers are copied first, so removing them does not change the list being
		// iterated. The returned Runnable adds back exactly this set.
		List<IEventObserver> observers = new ArrayList<>(events.getObservers());
		observers.forEach(events::removeObserver);
		return () -> observers.forEach(events::addObserver);
	}
}
