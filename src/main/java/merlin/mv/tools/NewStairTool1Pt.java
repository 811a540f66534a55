package merlin.mv.tools;

import merlin.builders.StairBuilder;
import merlin.mv.ModelView;

/**
 * Tool that adds a stair from one point on a room edge; Ctrl switches the stair between going up
 * and going down.
 */
public class NewStairTool1Pt extends NewCorrTool1Pt<StairBuilder> {

	public NewStairTool1Pt(ModelView mv) {
		super(mv);
	}

	@Override
	protected void toggleModifier() {
		if (props() != null)
			props().shiftRise(props().getTreadRise().getValueNoUnit() > 0);
	}
}
