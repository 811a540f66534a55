package merlin.mv.gui.behaviors;

import merlin.builders.ABehaviorActionBuilder;

/** Panel of the behavior actions that have no settings: the behavior and the create button. */
public class NewEmptyPnl<T extends ABehaviorActionBuilder> extends ANewBehaviorActionPnl<T> {
	private static final long serialVersionUID = 1L;

	public NewEmptyPnl() {
		super();
		addSection(new BehaviorPnl<T>());
		addSeparator();
		addSection(new ActionCreatePnl<T>());
	}
}
