package merlin.mv.tools.queues;

import merlin.builders.queues.QueuePathNodeBuilder;
import merlin.geom.Geometry;
import merlin.mv.ModelView;
import merlin.mv.tools.RoomLocFunc;

import thunderheadeng.units.UnitPoint3D;

/**
 * Tool of a new queue path node: the node follows the cursor over the rooms and a click adds it to
 * the current path.
 */
public class QueuePathNodeTool extends QueueElementTool<QueuePathNodeBuilder> {

	public QueuePathNodeTool(ModelView mv) {
		// A click adds the node only when commitIfValid allows it. Otherwise the node keeps
		// following the cursor.
		super(mv, new RoomLocFunc<QueuePathNodeTool>(
			(tool, room, normal, point) -> {
				// Without a point under the cursor the node stays where it was.
				if (point != null)
					tool.props().setDestination(new UnitPoint3D(point, Geometry.LENGTH_UNIT), room, normal);
			},
			(tool, comp) -> tool.commitIfValid(comp)));
		clearSnapInfo();
	}
}
