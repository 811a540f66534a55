package inferno.geom;

import javax.vecmath.Point3d;

/**
 * The density of occupants over a room, in persons per square meter.
 */
public interface IDensityField
{
	/** The density at p (XY), 0 where nothing is known. */
	double getDensity(Point3d p);
}
