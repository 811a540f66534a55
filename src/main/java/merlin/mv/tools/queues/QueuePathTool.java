package merlin.mv.tools.queues;

import java.awt.event.KeyEvent;

import merlin.builders.queues.QueuePathBuilder;
import merlin.geom.Geometry;
import merlin.mv.ModelView;
import merlin.mv.tools.RoomLocFunc;

import thunderheadeng.units.UnitPoint3D;

/**
 * Tool of a new queue path: the next node follows the cursor over the rooms, each click places a
 * node, and Enter adds the path to the current queue.
 */
public class QueuePathTool extends QueueElementTool<QueuePathBuilder> {

	public QueuePathTool(ModelView mv) {
		// A click only adds the current temporary node. The path itself is added to the queue by
		// Enter alone, in keyPressed.
		super(mv, new RoomLocFunc<QueuePathTool>(
			(tool, room, normal, point) -> {
				if (point != null)
					tool.props().setTempLocation(new UnitPoint3D(point, Geometry.LENGTH_UNIT), room, normal);
			},
			(tool, comp) -> tool.props().addTempNode()));
		clearSnapInfo();
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// The superclass handles the key first. Enter then adds the path only when a queue is
		// current and the builder is valid.
		super.keyPressed(e);
		if (e.getKeyCode() == KeyEvent.VK_ENTER && props() != null)
			commitIfValid(e.getComponent());
	}
}
