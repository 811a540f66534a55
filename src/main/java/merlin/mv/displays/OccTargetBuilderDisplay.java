/*
 * Draws a preview occupant target for an occupant target builder by copying the builder's room,
 * normal, location, radius, orientation and priority into a new, visible OccTarget.
 */
package merlin.mv.displays;

import merlin.builders.OccTargetBuilder;
import merlin.data.egress.agents.OccTarget;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;

public class OccTargetBuilderDisplay extends APropsDisplay<OccTargetBuilder>
{
	public OccTargetBuilderDisplay(final ModelView mv)
	{
		super(mv);
	}
	
	@Override
	protected Object[] getInterestingChanges()
	{
		// These are the same properties constructGeom copies from the builder.
		return new Object[]{OccTarget.RADIUS,
			OccTarget.LOCATION,
			OccTarget.ROOM_NORMAL,
			OccTarget.ORIENT,
			OccTarget.PRIORITY};
	}
	
	@Override
	protected IMerlinGeomSrc constructGeom(final OccTargetBuilder builder)
	{
		// An invalid builder yields no geometry at all.
		if(!builder.isValid())
		{
			return null;
		}
		// An unnamed target that only serves as display geometry.
		final OccTarget occTarget=new OccTarget("");
		occTarget.setLocation(builder.get(OccTargetBuilder.ROOM),
			builder.get(OccTarget.ROOM_NORMAL),
			builder.get(OccTarget.LOCATION));
		occTarget.set(OccTarget.RADIUS,builder.get(OccTarget.RADIUS));
		occTarget.set(OccTarget.ORIENT,builder.get(OccTarget.ORIENT));
		occTarget.set(OccTarget.PRIORITY,builder.get(OccTarget.PRIORITY));
		occTarget.setVisible(true);
		return occTarget;
	}
}
