package merlin.mv.displays;

import merlin.builders.DoorBuilder;
import merlin.data.egress.geom.EgressDoor;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;

/** Preview of the door the door tool would add at the picked point(s). */
public class DoorBuilderDisplay extends APropsDisplay<DoorBuilder> {

	public DoorBuilderDisplay(ModelView mv) {
		super(mv);
	}

	@Override
	protected Object[] getInterestingChanges() {
		return new Object[] { DoorBuilder.LOC_CHANGED, DoorBuilder.WIDTH_CHANGED, DoorBuilder.DEPTH_CHANGED,
			DoorBuilder.FORCEEXIT_CHANGED };
	}

	@Override
	protected IMerlinGeomSrc constructGeom(DoorBuilder builder) {
		// Nothing is shown until the first point has been picked.
		if (builder.getP1() == null)
			return null;
		EgressDoor.SearchResult result = builder.getSearchResult();
		// Nothing is shown when the search finds no place for a door.
		return result == null ? null : result.door;
	}
}
