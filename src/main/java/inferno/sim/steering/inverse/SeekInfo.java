/*
 * Holds one seek step's result: curve, direction, a filter for path changes, and whether the agent
 * is seeking; fields are set once.
 */
package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.sim.path.PathChange;

import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.util.theUtil;

public class SeekInfo {

	public final IParametric3D seekCurve;
	public final Vector3d seekDir;
	public final Predicate<PathChange> transientPathFilter;	// filter for transient obstacles (path changes) which can be eventually ignored (like blocking doors).
	public final boolean seeking;
	
	/**
	 * Keeps only the curve and filter from the SeekCurve.
	 */
	public SeekInfo(SeekCurve seek, Vector3d seekDir, boolean seeking) {
		this(seek.curve, seekDir, seek.transientPathFilter, seeking);
	}

	public SeekInfo(IParametric3D seekCurve, Vector3d seekDir, Predicate<PathChange> transientPathFilter, boolean seeking) {
		this.seekCurve = seekCurve;
		this.seekDir = seekDir;
		this.transientPathFilter = transientPathFilter;
		this.seeking = seeking;
	}

	/**
	 * Null counts as no progress; a direction with negative dot against seekDir (beyond tolerance)
	 * also does, while a perpendicular one, or any direction when seekDir is null, does not.
	 */
	public boolean isNoProgressDir(Vector3d dir) {
		return dir == null || (seekDir != null && theUtil.lt0(seekDir.dot(dir), 1e-6));
	}

}
