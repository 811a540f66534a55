/*
 * Creates an attractor through a RoomLocFunc given four callbacks. These set the room, normal and
 * location; supply the plane built from the room normal and that location; set the influence
 * radius from a picked point; and create the attractor once the builder is valid. A COMPLETED
 * change from the builder ends the tool.
 */
package merlin.mv.tools;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.builders.AttractorBuilder;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.geom.Geometry;
import merlin.mv.ModelView;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.units.UnitDouble;

public class NewAttractorTool extends MerlinTool<AttractorBuilder>
{

	public NewAttractorTool(ModelView mv)
	{
		super(mv, new RoomLocFunc<NewAttractorTool>(
				(NewAttractorTool tool, IEgressOccupiable room, Vector3d normal, Point3d loc) -> tool.props().setLocation(room, normal, loc),
				tool ->
				{
					Point3d location = tool.props().get(Attractor.LOCATION);
					Vector3d roomNorm = tool.props().get(Attractor.ROOM_NORMAL);
					return new Plane3d(roomNorm, location);
				},
				(tool, point) ->
				{
					Point3d location = tool.props().get(Attractor.LOCATION);
					// The radius is the straight distance from the location. For example, (0,0,0)
					// to (3,4,0) gives 5 in Geometry.LENGTH_UNIT.
					double dist = location.distance(point);
					tool.props().set(Attractor.INFLUENCE_RADIUS, new UnitDouble(dist, Geometry.LENGTH_UNIT));
				},
				(tool, comp) ->
				{
					if(tool.props().isValid())
						tool.props().create(comp);
				}));
		clearSnapInfo();
	}
	
	@Override
	protected void propsChanged(AttractorBuilder props, Object arg)
	{
		// Other property changes need no handling here.
		if(props().aPropChanged(AttractorBuilder.COMPLETED))
		{
			finish();
			return;
		}
	}

}
