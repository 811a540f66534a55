package merlin.mv.tools.behaviors;

import merlin.builders.CreateAttractorActionBuilder;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.geom.Geometry;
import merlin.mv.ModelView;
import merlin.mv.tools.RoomLocFunc;

import thunderheadeng.units.UnitPoint3D;

/**
 * Tool of a create-trigger action with a fixed location: the location follows the cursor over the
 * rooms until a click fixes it.
 */
public class CreateAttractorTool extends BehaviorActionTool<CreateAttractorActionBuilder> {

	public CreateAttractorTool(ModelView mv) {
		super(mv, new RoomLocFunc<CreateAttractorTool>(
			(tool, room, normal, point) -> {
				CreateAttractorActionBuilder b = tool.props();
				// The location moves only while it is not finalized and the action uses a fixed
				// location. A null point or normal leaves it as it was.
				if (point != null && normal != null && !b.isLocFinalized()
						&& b.getLocationMode() == CreateAttractor.LocationMode.FIXED_LOCATION)
					b.setFixedLoc(room, normal, new UnitPoint3D(point, Geometry.LENGTH_UNIT));
			},
			(tool, comp) -> {
				CreateAttractorActionBuilder b = tool.props();
				// A click fixes the location only once a room was found for it. Until then it
				// keeps following the cursor.
				if (b.getLocationMode() == CreateAttractor.LocationMode.FIXED_LOCATION && b.getFixedRoom() != null)
					b.finalizeLoc();
			}));
		clearSnapInfo();
	}
}
