package inferno.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * A density field with no occupants.
 */
public class EmptyDensityField implements IDensityField, Serializable
{
	private static final long serialVersionUID = 1L;

	public static final EmptyDensityField INSTANCE = new EmptyDensityField();

	private EmptyDensityField() {}

	/**
	 * Returns the shared instance, so deserialization never yields a second copy.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		return INSTANCE;
	}

	@Override
	public double getDensity(Point3d p)
	{
		return 0;
	}
}
