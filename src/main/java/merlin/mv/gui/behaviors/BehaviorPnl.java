package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.ABehaviorActionBuilder;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.APropEditPanel;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;

/** Shows the behavior the new action goes into (the selected behavior, or that of the selected action). */
public class BehaviorPnl<T extends ABehaviorActionBuilder> extends APropEditPanel<T> {
	private static final long serialVersionUID = 1L;
	private final guiLabel d_behavior = new guiLabel();

	public BehaviorPnl() {
		super(ABehaviorActionBuilder.BEHAVIOR_CHANGED);
		GridBagHelper gb = new GridBagHelper(this);
		gb.addRow(new Object[] { Intl.intl("Behavior:"), d_behavior });
	}

	@Override
	protected void updateFromProps(T props) {
		Behavior behavior = props.getCurrentBehavior();
		d_behavior.setText(behavior != null ? behavior.getName() : Intl.intl("<select a behavior>"));
	}
}
