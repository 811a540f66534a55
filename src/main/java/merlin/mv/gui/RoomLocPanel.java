/*
 * Edits a point location and stores it together with the room found beneath it. updateFromProps
 * shows the point that the getter function returns. updateToProps casts a vertical segment from
 * the point down past the model's bounds and hands the room, face normal and hit point to the
 * setter function.
 */
package merlin.mv.gui;

import java.util.function.Function;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.QuadConsumer;

public class RoomLocPanel<T extends MerlinProps> extends LocationPanel<T>
{
	private static final long serialVersionUID = 1L;

	private final QuadConsumer<T, IEgressOccupiable, Vector3d, UnitPoint3D> d_setLocation;
	private final Function<T, UnitPoint3D> d_getLocation;

	public RoomLocPanel(QuadConsumer<T, IEgressOccupiable, Vector3d, UnitPoint3D> setLocation,
		Function<T, UnitPoint3D> getLocation, Object... interestingChanges)
	{
		super(1, interestingChanges);

		d_setLocation = setLocation;
		d_getLocation = getLocation;
	}

	@Override
	protected void updateToProps(T props)
	{
		// cast a vertical segment from just above the point down below the model bounds
		UnitPoint3D specPoint = getValue_2();
		Point3d p = specPoint.getPoint3dValue(Geometry.LENGTH_UNIT);
		// Lifting the start by 1e-6 keeps a point that lies exactly on a floor above that floor,
		// so the segment still crosses it.
		p.z += 1e-6;
		AABox modelBounds = MerlinApp.getApp().getData().geomLocation.getBounds();
		// Ending 1e-6 below the model's minimum z makes the segment reach past the lowest
		// geometry.
		Point3d p2 = new Point3d(p.x, p.y, modelBounds.getMinZ() - 1e-6);

		// find room that location corresponds to
		GeomUtil.FindResult f1 = GeomUtil.findRoom(MerlinApp.getApp().getData(), p, p2, 1);
		// If no room is hit, the setter gets a null room, the +Z vector as normal and the point
		// exactly as typed. Otherwise it gets the hit point in place of the typed one.
		IEgressOccupiable room = f1 != null ? f1.room : null;
		Vector3d norm = f1 != null ? f1.faceNormal : GeomConstants.VEC3D_ZPOS;
		UnitPoint3D p1 = f1 != null ? new UnitPoint3D(f1.p, Geometry.LENGTH_UNIT) : specPoint;

		d_setLocation.accept(props, room, norm, p1);
	}

	@Override
	protected void updateFromProps(T props)
	{
		setValue(d_getLocation.apply(props));
	}
}
