package merlin.gui;

import java.awt.Component;

/**
 * A command run when a component of a property panel was edited.
 */
public interface IPropEditCommand {
	/**
	 * @param c the edited component
	 * @param hardValidate whether the values must be fully validated (the edit is finished)
	 */
	void updateProp(Component c, boolean hardValidate);
}
