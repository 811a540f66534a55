package merlin.gui;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.attractors.Attractor;

/**
 * Chooses the behavior of a trigger: waiting at the trigger (listed first) or a behavior of the
 * model.
 */
public class AttractorBehaviorChooser extends MerlinComboBox<Behavior> {
	private static final long serialVersionUID = 1L;

	public AttractorBehaviorChooser(MerlinData md) {
		// The wait-at-attractor behavior is the fixed first entry, ahead of the model's behaviors.
		super(md, Behavior.class, Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR);
	}
}
