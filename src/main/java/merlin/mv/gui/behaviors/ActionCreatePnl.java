package merlin.mv.gui.behaviors;

import javax.swing.JButton;

import merlin.Intl;
import merlin.builders.ABehaviorActionBuilder;
import merlin.gui.APropEditPanel;

/**
 * The button that adds the new action to its behavior; enabled while a behavior is chosen and the
 * settings are valid.
 */
public class ActionCreatePnl<T extends ABehaviorActionBuilder> extends APropEditPanel<T> {
	private static final long serialVersionUID = 1L;
	private final JButton d_createBtn = new JButton(Intl.intl("Create"));

	public ActionCreatePnl() {
		super(ABehaviorActionBuilder.BEHAVIOR_CHANGED, ABehaviorActionBuilder.VALIDITY,
			ABehaviorActionBuilder.COMMITTED, ABehaviorActionBuilder.CANCELLED);
		d_createBtn.addActionListener(e -> {
			if (props() != null && props().getCurrentBehavior() != null)
				props().commit(d_createBtn);
		});
		add(d_createBtn);
	}

	@Override
	protected void updateFromProps(T props) {
		d_createBtn.setEnabled(props.getCurrentBehavior() != null && props.isValid());
	}
}
