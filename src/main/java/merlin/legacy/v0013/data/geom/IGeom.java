package merlin.legacy.v0013.data.geom;

import java.io.IOException;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.HashPool;

/** Older form of model geometry (before version 0.13). */
public interface IGeom {

	/**
	 * The current geometry this older one becomes, sharing display properties through the pool.
	 * Geometry of this age is not carried into current models: it reports that the model can no
	 * longer be read.
	 */
	default Object fromLegacy(HashPool<IPrimProps> propsPool) throws IOException {
		// This default serves all older geometry; no shown class overrides it. Any such geometry
		// ends the load with this error, naming its class.
		throw new java.io.InvalidObjectException("Models saved before version 0.13 can no longer be read ("
				+ getClass().getSimpleName() + ").");
	}
}
