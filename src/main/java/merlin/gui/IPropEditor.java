package merlin.gui;

import java.awt.Component;

import thunderheadeng.gui.Validateable;

/**
 * An editor shown in a {@link PropPanel}: the tool and selection property panels.
 */
public interface IPropEditor extends Validateable {
	/** Called after the editor has become visible. */
	void activate();

	/** Writes pending edits. */
	void commit();

	/** The component that shows the editor. */
	Component getComponent();
}
