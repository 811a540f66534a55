package merlin.mv.tools.queues;

import merlin.builders.queues.QueueServiceBuilder;
import merlin.geom.Geometry;
import merlin.mv.ModelView;
import merlin.mv.tools.RoomLocFunc;

import thunderheadeng.units.UnitPoint3D;

/**
 * Tool of a new queue service: the service follows the cursor over the rooms and a click adds it
 * to the current queue.
 */
public class QueueServiceTool extends QueueElementTool<QueueServiceBuilder> {

	public QueueServiceTool(ModelView mv) {
		// A click adds the service only when commitIfValid allows it. Otherwise it keeps following
		// the cursor.
		super(mv, new RoomLocFunc<QueueServiceTool>(
			(tool, room, normal, point) -> {
				// Without a point under the cursor the service stays where it was.
				if (point != null)
					tool.props().setDestination(new UnitPoint3D(point, Geometry.LENGTH_UNIT), room, normal);
			},
			(tool, comp) -> tool.commitIfValid(comp)));
		clearSnapInfo();
	}
}
