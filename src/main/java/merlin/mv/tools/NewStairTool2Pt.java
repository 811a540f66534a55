package merlin.mv.tools;

import merlin.builders.StairBuilder;
import merlin.mv.ModelView;

/**
 * Tool that adds a stair between two room edges, picking a point on each; Ctrl reverses the
 * direction of the treads.
 */
public class NewStairTool2Pt extends NewCorrTool2Pt<StairBuilder> {

	public NewStairTool2Pt(ModelView mv) {
		super(mv);
	}

	@Override
	protected void toggleModifier() {
		if (props() != null)
			props().shiftRun(props().getTreadRun().getValueNoUnit() > 0);
	}
}
