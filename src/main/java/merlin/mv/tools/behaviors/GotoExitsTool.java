package merlin.mv.tools.behaviors;

import merlin.builders.GotoActionBuilder;
import merlin.data.egress.geom.EgressDoor;
import merlin.mv.ModelView;

/** Tool of a goto-exits action: clicking an exit door adds it to the destinations, or removes it. */
public class GotoExitsTool extends BehaviorActionTool<GotoActionBuilder> {

	public GotoExitsTool(ModelView mv) {
		// The snap filter is by type, so non-exit doors still snap but a click on them changes
		// nothing.
		super(mv, new PickFunc<GotoActionBuilder, EgressDoor>(EgressDoor.class,
			o -> o instanceof EgressDoor && ((EgressDoor)o).isExit() ? (EgressDoor)o : null,
			GotoActionBuilder::getExits, GotoActionBuilder::setExitsDest));
	}
}
