package merlin.mv.tools.behaviors;

import java.util.function.Predicate;

import merlin.builders.GotoActionBuilder;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.ModelView;

/** Tool of a goto-rooms action: clicking a room adds it to the destinations, or removes it. */
public class GotoRoomsTool extends BehaviorActionTool<GotoActionBuilder> {

	/** @param filter the rooms that may be destinations (for example refuge rooms only) */
	public GotoRoomsTool(ModelView mv, Predicate<? super IEgressOccupiable> filter) {
		// The snap filter is by type only. Rooms rejected by filter still snap, but a click on
		// them changes nothing.
		super(mv, new PickFunc<GotoActionBuilder, IEgressOccupiable>(IEgressOccupiable.class,
			o -> o instanceof IEgressOccupiable && filter.test((IEgressOccupiable)o) ? (IEgressOccupiable)o : null,
			GotoActionBuilder::getRooms, GotoActionBuilder::setRoomsDest));
	}
}
