package merlin.mv.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import merlin.Intl;
import merlin.builders.AgentRegionDropper;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.mv.ModelView;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.search.ITest;

/**
 * A tool for drawing rectangles or polygons that create occupants in the
 * parts of the rooms they overlap.
 */
public class NewAgentRegionTool extends
		NewNavMeshRegionTool<AgentRegionDropper>
{
	public NewAgentRegionTool(final ModelView mv, final MerlinData data)
	{
		super(mv, data, Intl.intl("Occupant Region"),
				Intl.intl("Click+drag to create an axis-aligned block region or single-click multiple points to create a polygonal region."),
				Intl.intl("Release to create an axis-aligned block region."),
				Intl.intl("Continue left-clicking to add more points, or right-click to close the polygon and create the occupants."),
				(props, shape) ->
				{
					// convert it into a Model object so we can isect it
					Model shapeModel = GeomUtil.toNmtModel(data, shape, 0);

					// intersect the shape with each room it overlaps
					try (MerlinData.ReadLock lock = data.lockRead())
					{
						// find the rooms intersected by this shape
						Collection<IEgressOccupiable> rooms  = data.
								geomLocation.getLocator().
								find((ITest<AABox>)shape.getBoundingBox(new AABox()), 
									 IEgressOccupiable.class, 0);

						// for each room, collect the faces of its
						// intersection with the shape
						List<Model> isectModels = new ArrayList<>();
						// Rooms whose intersection with the shape is empty add nothing.
						for (IEgressOccupiable room : rooms)
						{
							// clone so we don't modify the actual room
							Model roomModel = room.getModel().clone();

							// isect this model and collect the faces
							GeomUtil.RoomObjectIsectInfo<IGeomNode> result =
									GeomUtil.isectRoomWithObjects(roomModel,
											Collections.singleton(shape),
											s -> shapeModel);

							if (!result.isEmpty())
							{
								Model tModel = new Model();
								for(Face face : result.getFaces(shape))
									tModel.addFace(face);
								
								isectModels.add(tModel);
							}
						}

						// If the shape overlaps no room, nothing is created and the dropper is
						// never called.
						if (!isectModels.isEmpty())
						{
							props.create(mv.getMainPanel(), isectModels);
						}
					}
				});
	}
}
