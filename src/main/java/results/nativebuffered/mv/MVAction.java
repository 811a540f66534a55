package results.nativebuffered.mv;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

import thunderheadeng.gui.WaitCursorMgr;
import thunderheadeng.gui.guiAction;

/**
 * An action of the results view, handed where it was started from.
 */
public class MVAction extends guiAction
{
	private static final long serialVersionUID = 6283021530170356702L;

	/**
	 * Where an action was started: the component of the event and its window.
	 */
	public static class ActionInfo
	{
		public final ActionEvent event;
		/** the component the event came from, or null */
		public final Component srcComp;
		/** the window of srcComp, or null */
		public final Window parentWindow;

		private final WaitCursorMgr d_waitCursor;

		/**
		 * The event may be null, and its source need not be a component; either way srcComp,
		 * parentWindow and the wait cursor are null.
		 */
		public ActionInfo(ActionEvent event)
		{
			this.event = event;
			srcComp = event != null && event.getSource() instanceof Component ? (Component) event.getSource() : null;
			// A source that is itself a window is its own parent window.
			parentWindow = srcComp == null ? null
				: srcComp instanceof Window ? (Window) srcComp : SwingUtilities.getWindowAncestor(srcComp);
			// The wait cursor covers the whole window when there is one, otherwise just the source
			// component.
			Component cursorComp = parentWindow != null ? parentWindow : srcComp;
			d_waitCursor = cursorComp == null ? null : new WaitCursorMgr(cursorComp);
		}

		/** Shows the wait cursor over the window, until {@link #endWaitCursor()}. */
		public void beginWaitCursor()
		{
			// Without a component this and endWaitCursor() do nothing, so callers can pair them
			// unconditionally.
			if (d_waitCursor != null)
				d_waitCursor.beginWaitCursor();
		}

		public void endWaitCursor()
		{
			if (d_waitCursor != null)
				d_waitCursor.endWaitCursor();
		}
	}

	public MVAction(String name, Icon icon, Consumer<ActionInfo> action)
	{
		// Each event gets a new ActionInfo, so the wait cursor state is not shared between
		// invocations.
		super(name, icon, e -> action.accept(new ActionInfo(e)));
	}
}
