package merlin.mv.displays;

import merlin.builders.GotoActionBuilder;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;

/** Preview of the waypoint of a new goto-waypoint action, with its arrival radius. */
public class GotoBuilderDisplay extends APropsDisplay<GotoActionBuilder> {

	public GotoBuilderDisplay(ModelView mv) {
		super(mv);
	}

	@Override
	protected Object[] getInterestingChanges() {
		return new Object[] { GotoActionBuilder.DEST_CHANGED, GotoActionBuilder.ARRIVE_RADIUS_CHANGED };
	}

	@Override
	protected IMerlinGeomSrc constructGeom(GotoActionBuilder builder) {
		// Only waypoint actions get a preview, and only once the destination has a room and a
		// location.
		if (builder.getType() != GotoActionBuilder.Type.WAYPOINT || builder.getRoom() == null
				|| builder.getDestLoc() == null)
			return null;
		// The preview waypoint has an empty name and is built from the builder's current
		// destination, room normal and arrival radius.
		return new GotoWaypoint("", builder.getDestLoc().getPoint3dValue(Geometry.LENGTH_UNIT), builder.getRoom(),
			builder.getRoomNormal(), builder.getArriveRadius());
	}
}
