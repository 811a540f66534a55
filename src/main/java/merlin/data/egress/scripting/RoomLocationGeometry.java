/*
 * Defines a circular location placed in a room, given by a face normal, a center point and an
 * arrive radius. Moving or resizing it builds a new instance rather than changing this one:
 * constructTransformedGeom and getConstructedTransform both return a fresh RoomLocationGeometry
 * from the new values. For editing it offers one radius handle and one location handle.
 */
package merlin.data.egress.scripting;

import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.IGeom;

/**
 * A circular location geometry placed in an {@link IEgressOccupiable} room.
 * 
 */
public class RoomLocationGeometry extends GeomUtil.ACircleGeometry
{
	private static final long serialVersionUID = -5574029433922814496L;

	public RoomLocationGeometry(IEgressOccupiable room, Vector3d normal, Point3d location, 
			double arriveRadius)
	{
		super(room, normal, location, arriveRadius, true, new IGeom[0]);
	}

	@Override
	protected IGeom constructTransformedGeom(GeomUtil.FindResult find, Point3d newLoc, double newRadius)
	{
		// A null find result gives a copy with no room and the +Z unit normal; otherwise the copy
		// takes the found room and that face's normal.
		if(find == null)
			return new RoomLocationGeometry(null, GeomConstants.VEC3D_ZPOS, newLoc, newRadius);
		else
			return new RoomLocationGeometry(find.room, find.faceNormal, newLoc, newRadius);
	}

	@Override
	public void generateManipHandles(Consumer<? super IHandle> handles)
	{
		handles.accept(new GeomUtil.RadiusHandle(this));
		handles.accept(new GeomUtil.LocationHandle(this));
	}

	@Override
	public GeomUtil.ACircleGeometry getConstructedTransform(IEgressOccupiable room, Vector3d normal, 
			Point3d location, double radius)
	{
		return new RoomLocationGeometry(room, normal, location, radius);
	}

}
