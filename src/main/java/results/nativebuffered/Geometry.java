package results.nativebuffered;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

/**
 * The units the results geometry is kept in.
 */
public final class Geometry
{
	/** length unit of results geometry and of the session's lengths */
	public static final Unit LU = SI.METER;

	/**
	 * Holds only constants and is never instantiated.
	 */
	private Geometry()
	{
	}
}
