package merlin.legacy.v0013.data.geom;

import java.io.Serializable;

/** Older form of a geometry object (before version 0.13). */
public abstract class AGeom implements IGeom, Serializable {
	/**
	 * The id must stay 1 so stored geometry still matches this class.
	 */
	private static final long serialVersionUID = 1L;
}
