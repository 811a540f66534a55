package merlin.data;

import javax.vecmath.Point3d;

import thunderheadeng.units.UnitDouble;

/** An object with a facing direction in the horizontal plane. */
public interface IOrientable {

	/** Turns the object to face the given point. */
	void setOrientTarget(Point3d target);

	/** Sets the facing angle, measured counter-clockwise from the positive x axis. */
	void setOrient(UnitDouble angle);
}
