package merlin.legacy.v0109.data.material;

import java.io.Serializable;

/** Older form of a material's planar texture mapping (before version 0.110); part of older materials only. */
public class PlanarCoordMapper implements Serializable {
	/**
	 * The id must stay 1 so stored mappings still match this class.
	 */
	private static final long serialVersionUID = 1L;
}
