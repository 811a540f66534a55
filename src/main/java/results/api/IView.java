package results.api;

import java.awt.Component;

import thunderheadeng.util.IBindable;

/**
 * A view of a session; it follows the session's events between connect and disconnect.
 */
public interface IView extends IBindable
{
	/**
	 * @return the component to place in the host's window
	 */
	Component getViewUI();
}
