package merlin.mv.tools;

import merlin.mv.ModelView;
import merlin.builders.RampBuilder;

/**
 * Tool that adds a ramp between two room edges, picking a point on each; Ctrl moves the ramp to
 * the other side of the first point.
 */
public class NewRampTool2Pt extends NewCorrTool2Pt<RampBuilder> {

	public NewRampTool2Pt(ModelView mv) {
		super(mv);
	}

	@Override
	protected void toggleModifier() {
		if (props() != null)
			props().setWidth(props().getWidth().negate());
	}
}
