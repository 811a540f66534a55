package results.nativebuffered.mv;

import static results.Intl.intl;
import static results.api.Events.FDS_RESULTS_ATTACHED;
import static results.api.Events.FDS_RESULTS_DETACHED;
import static results.api.Events.PATHFINDER_RESULTS_ATTACHED;
import static results.api.Events.PATHFINDER_RESULTS_DETACHED;

import results.nativebuffered.session.Session;
import results.nativebuffered.session.SessionMediator;

import thunderheadeng.util.Events;
import thunderheadeng.util.IBindable;
import thunderheadeng.util.IEventObserver;

/**
 * The actions on the session's results, enabled while there are results they apply to.
 */
public class MVActions implements IEventObserver, IBindable
{
	private final SessionMediator d_mediator;

	public final MVAction detachPfrResults;
	public final MVAction detachFdsResults;

	/**
	 * The actions look up the session through the mediator when they run, not when they are built.
	 */
	public MVActions(SessionMediator mediator)
	{
		d_mediator = mediator;
		detachPfrResults = new MVAction(intl("Detach Simulator Results"), null, ai -> d_mediator.getSession().detachPfrResults());
		detachFdsResults = new MVAction(intl("Detach Fire Results"), null, ai -> d_mediator.getSession().detachFdsResults());
		// Sets the enabled state now, since no events arrive before connect() and none for results
		// already attached.
		sync();
	}

	@Override
	public void connect()
	{
		d_mediator.getEvents().addObserver(this);
	}

	@Override
	public void disconnect()
	{
		d_mediator.getEvents().removeObserver(this);
	}

	/**
	 * An action is enabled exactly when its kind of results is attached to the current session.
	 */
	private void sync()
	{
		Session session = d_mediator.getSession();
		detachPfrResults.setEnabled(session.getPfrResults() != null);
		detachFdsResults.setEnabled(session.getFdsResults() != null);
	}

	@Override
	public void update(Events events)
	{
		// Only attach and detach events of this session can change which results are present.
		if (events.getEvents(Session.class).isChanged(d_mediator.getSession(), PATHFINDER_RESULTS_ATTACHED, PATHFINDER_RESULTS_DETACHED,
			FDS_RESULTS_ATTACHED, FDS_RESULTS_DETACHED))
			sync();
	}
}
