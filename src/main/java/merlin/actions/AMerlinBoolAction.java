package merlin.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Icon;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import thunderheadeng.gui.BooleanAction;

public abstract class AMerlinBoolAction extends BooleanAction implements MerlinOp {
	private static final long serialVersionUID = 6467746175649123785L;

	// option flags passed to UIHook.run
	private int d_options = 4;

	/**
	 * Creates the action, which, by default, starts a menu item.
	 * @param desc the description to show the end user.
	 * @param initValue The initial setting of the toggle.
	 */
	public AMerlinBoolAction(String desc, boolean initValue) {
		this(desc, initValue, null);
	}
	public AMerlinBoolAction(String name, boolean selected, Icon icon) {
		super(name, selected, icon);
	}

	/**
	 * Replaces the default option value of 4 passed to UIHook.run.
	 */
	public void setOptions(int options) { d_options = options; }

	@Override
	public void actionPerformed(ActionEvent e) {
		// The superclass runs first so isSelected() already reflects the toggled state when work
		// runs.
		super.actionPerformed(e);
		// Only events from a Component are dispatched; other sources toggle the state without
		// running work.
		if (e.getSource() instanceof Component) {
			invoke(UIHook.getComponent(e));
		}
	}

	public void invoke(Component c) {
		UIHook.run(c, UIHook.formatForActionLog(this), this, d_options);
	}

	@Override
	public void run(MerlinApp app, MerlinData md) {
		work(md, isSelected());
	}

	protected abstract void work(MerlinData md, boolean selected);
}
