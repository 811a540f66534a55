/*
 * Provides preview geometry for the create-attractor action builder. Geometry exists only in
 * fixed-location mode with location, room and room normal all set. A CreateAttractor is then built
 * from them, with the location converted using Geometry.LENGTH_UNIT.
 */
package merlin.mv.displays;

import merlin.builders.CreateAttractorActionBuilder;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;

public class CreateAttractorBuilderDisplay extends APropsDisplay<CreateAttractorActionBuilder> {

	public CreateAttractorBuilderDisplay(ModelView mv) {
		super(mv);
	}

	@Override
	protected Object[] getInterestingChanges() {
		// Only location and validity changes of the builder are reported as interesting.
		return new Object[] {
				CreateAttractorActionBuilder.LOCATION_CHANGED,
				CreateAttractorActionBuilder.VALIDITY
		};
	}
	
	@Override
	protected IMerlinGeomSrc constructGeom(CreateAttractorActionBuilder builder) {
		// Null means no geometry; other location modes have no fixed point to show.
		if (builder.getLocationMode() != CreateAttractor.LocationMode.FIXED_LOCATION)
			return null;
		
		// Any missing part of the fixed location also gives no geometry.
		if (builder.getFixedLoc() == null ||
				builder.getFixedRoom() == null ||
				builder.getFixedRoomNormal() == null) {
			return null;
		}
		
		return new CreateAttractor(
				builder.getAttractors(),
				builder.getLocationMode(),
				builder.getFixedLoc().getPoint3dValue(Geometry.LENGTH_UNIT),
				builder.getFixedRoom(),
				builder.getFixedRoomNormal());
		
	}
}
