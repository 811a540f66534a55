package merlin.legacy.v0013.data.geom;

import java.io.Serializable;

/** Older form of the geometry description of geometry (before version 0.13); part of older geometry only. */
public class GeomMeta implements Serializable {
	/**
	 * The id must stay 1 so stored descriptions still match this class.
	 */
	private static final long serialVersionUID = 1L;
}
