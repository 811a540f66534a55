package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.ABehaviorActionBuilder;
import merlin.gui.APropEditPanel;

/**
 * Base of the panels of the new behavior action tools. Panels that ask for their settings in a
 * dialog do so in activate(), then create() the action or cancel().
 */
public abstract class ANewBehaviorActionPnl<T extends ABehaviorActionBuilder> extends APropEditPanel<T> {
	private static final long serialVersionUID = 1L;

	/** Label of the button of a chooser or dialog that accepts the settings and adds the action. */
	public static final String CREATE = Intl.intl("Create");
	/** Label of the button of a chooser that goes back without choosing. */
	public static final String GO_BACK = Intl.intl("Go Back");

	public ANewBehaviorActionPnl(Object... interestingChanges) {
		super(interestingChanges);
	}

	/** Adds the action to the current behavior. */
	protected void create() {
		if (props() != null)
			props().commit(this);
	}

	/** Drops the action being built. */
	protected void cancel() {
		if (props() != null)
			props().cancel();
	}
}
