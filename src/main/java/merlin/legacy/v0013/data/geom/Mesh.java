package merlin.legacy.v0013.data.geom;

import java.io.Serializable;

/** Older form of a triangle mesh (before version 0.13). */
public class Mesh extends AGeom {
	/**
	 * The id must stay 1 so stored meshes still match this class.
	 */
	private static final long serialVersionUID = 1L;

	/** Older form of a set of mesh faces sharing properties. */
	public static class FaceSet implements Serializable {
		/**
		 * The nested class has its own id, which stored face sets are matched on.
		 */
		private static final long serialVersionUID = 1L;
	}
}
