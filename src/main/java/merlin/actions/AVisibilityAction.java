/*
 * Base for operations that act on element visibility. The action is enabled only while the
 * selection, flattened to ICompElement objects that support VISIBILITY locally, is non-empty.
 * Unless alwaysEnabled is set, the constructor subscribes to selection changes and computes the
 * first state. With alwaysEnabled it stays at AMerlinOp's default of enabled. getSelectedObjs and
 * getAllObjects share the same filter.
 */
package merlin.actions;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public abstract class AVisibilityAction extends AMerlinOp implements IEventObserver {
	public AVisibilityAction() {
		this(false);
	}

	public AVisibilityAction(boolean alwaysEnabled) {
		if (!alwaysEnabled) {
			SelectionObserver.add(this, IMerlinObj.class);
			// Sets the first enabled state at once. Without this call the action would stay
			// enabled until the first selection event.
			update(null);
		}
	}

	@Override
	public void update(Events events) {
		MerlinData md = MerlinApp.getApp().getData();
		setEnabled(!getSelectedObjs(md).isEmpty());
	}

	protected static Predicate<ICompElement> getFilter() {
		return c -> c.isSupportedLocally(MerlinData.VISIBILITY);
	}
	protected static Set<? extends IMerlinObj> getSelectedObjs(MerlinData md) {
		return md.selection.flatten(ICompElement.class, getFilter());
	}
	protected static Collection<? extends IMerlinObj> getAllObjects(MerlinData md) {
		return MerlinUtil.flatten(md.getChildren(), ICompElement.class, getFilter());
	}
}
