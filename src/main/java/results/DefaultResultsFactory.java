package results;

import results.api.IApi;
import results.api.IResultsFactory;
import results.api.IView;
import results.api.ViewType;
import results.nativebuffered.Api;
import results.nativebuffered.mv.ModelView;
import results.nativebuffered.session.SessionMediator;

import thunderheadeng.gui.Mediator;

/**
 * Makes the results API and views drawn by the native renderer.
 */
public class DefaultResultsFactory implements IResultsFactory
{
	@Override
	public IApi newApi()
	{
		return new Api();
	}

	@Override
	public IView newView(ViewType type, Mediator mediator)
	{
		// Views need the session mediator of the native API; a mediator from another API is
		// rejected.
		if (!(mediator instanceof SessionMediator))
			throw new IllegalArgumentException("The mediator was not made by this factory's API: " + mediator);
		switch (type)
		{
			case MODELVIEW:
				return new ModelView((SessionMediator) mediator);
			// A view type added to ViewType needs a case here.
			default:
				throw new IllegalArgumentException("Unknown view type: " + type);
		}
	}
}
