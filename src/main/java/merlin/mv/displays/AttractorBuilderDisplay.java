package merlin.mv.displays;

import java.util.ArrayList;
import java.util.List;

import merlin.builders.AttractorBuilder;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;

/** Preview of the trigger the trigger tool would place: its location and influence radius. */
public class AttractorBuilderDisplay extends APropsDisplay<AttractorBuilder> {

	public AttractorBuilderDisplay(ModelView mv) {
		super(mv);
	}

	@Override
	protected Object[] getInterestingChanges() {
		// Attractor.PROPS is copied so adding ROOM does not change the shared list.
		List<Object> changes = new ArrayList<>(Attractor.PROPS);
		changes.add(AttractorBuilder.ROOM);
		return changes.toArray();
	}

	@Override
	protected IMerlinGeomSrc constructGeom(AttractorBuilder builder) {
		// nothing is drawn until the cursor has found a room
		if (builder.get(AttractorBuilder.ROOM) == null || builder.get(Attractor.LOCATION) == null)
			return null;
		// An attractor is built from the builder's current settings each time the preview is
		// refreshed.
		Attractor attr = builder.createAttractor();
		// The preview is always shown, whatever visibility the attractor would otherwise have.
		attr.setVisible(true);
		return attr;
	}
}
