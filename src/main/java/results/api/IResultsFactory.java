package results.api;

import thunderheadeng.gui.Mediator;

/**
 * Creates the results API and the views of its sessions.
 */
public interface IResultsFactory
{
	/**
	 * Views of this API's sessions come from newView of the same factory.
	 */
	IApi newApi();

	/**
	 * @param mediator a mediator made by {@link IApi#newMediator}
	 */
	IView newView(ViewType type, Mediator mediator);
}
