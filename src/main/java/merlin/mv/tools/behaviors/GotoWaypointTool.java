package merlin.mv.tools.behaviors;

import javax.vecmath.Point3d;

import merlin.builders.GotoActionBuilder;
import merlin.geom.Geometry;
import merlin.mv.ModelView;
import merlin.mv.tools.RoomLocFunc;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Tool of a goto-waypoint action: the waypoint follows the cursor over the rooms, a drag from it
 * sets the arrival radius, and the release adds the action to the current behavior.
 */
public class GotoWaypointTool extends BehaviorActionTool<GotoActionBuilder> {

	public GotoWaypointTool(ModelView mv) {
		super(mv, new RoomLocFunc<GotoWaypointTool>(
			(tool, room, normal, point) -> {
				// Without a point under the cursor the waypoint stays where it was.
				if (point != null)
					tool.props().setWaypointDest(room, normal, new UnitPoint3D(point, Geometry.LENGTH_UNIT));
			},
			tool -> new Plane3d(tool.props().getRoomNormal(), tool.props().getDestLoc().getPoint3dValue(Geometry.LENGTH_UNIT)),
			(tool, point) -> {
				// The radius is the straight distance from the waypoint to the point dragged on
				// the waypoint's plane. For example, waypoint (0,0,0) and point (3,4,0) give
				// radius 5.
				Point3d loc = tool.props().getDestLoc().getPoint3dValue(Geometry.LENGTH_UNIT);
				tool.props().setArriveRadius(new UnitDouble(loc.distance(point), Geometry.LENGTH_UNIT));
			},
			(tool, comp) -> tool.commitIfValid(comp)));
		clearSnapInfo();
	}
}
