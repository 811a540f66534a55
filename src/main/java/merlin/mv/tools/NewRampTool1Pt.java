package merlin.mv.tools;

import merlin.builders.RampBuilder;
import merlin.mv.ModelView;

/**
 * Tool that adds a ramp from one point on a room edge; Ctrl switches the ramp between climbing and
 * falling.
 */
public class NewRampTool1Pt extends NewCorrTool1Pt<RampBuilder> {

	public NewRampTool1Pt(ModelView mv) {
		super(mv);
	}

	@Override
	protected void toggleModifier() {
		if (props() != null)
			props().shiftSlope(props().getSlope().getValueNoUnit() > 0);
	}
}
