package merlin.legacy.v0015.data;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.LineSeg;

/** The strut computation older forms of doors and stairs (before version 0.15) are rebuilt with. */
public final class StrutUtil {

	/**
	 * Not instantiated; only the static method is used.
	 */
	private StrutUtil() {
	}

	/** The strut of the given width joining the two edges around the parameter on the first edge. */
	public static Point3d[] calcStrutBoundary(LineSeg edge1, LineSeg edge2, double edgeT, double width) {
		// Delegates to the current computation, so older doors and stairs are rebuilt the same way
		// as current ones.
		return merlin.geom.StrutUtil.calcStrutBoundary(edge1, edge2, edgeT, width);
	}
}
