package inferno.geom;

import inferno.sim.path.PathChange;

import java.io.Serializable;
import java.util.function.Predicate;

import thunderheadeng.geometry.IParametric3D;

/**
 * What an agent's steering seeks this step: the curve to follow, the walls to slide along, the
 * crossings allowed while travelling, and whether the agent is trying to move at all.
 */
public class SeekCurve implements Serializable {
	private static final long serialVersionUID = 1L;

	public final IParametric3D curve;
	public final WallSlider wallSlider;
	/**
	 * When built by Util.generateSeekCurve, this is the same filter the wall slider was collected
	 * with.
	 */
	public final Predicate<PathChange> transientPathFilter;
	public final boolean seeking;

	/**
	 * Arguments are stored as given, with no null checks.
	 */
	public SeekCurve(IParametric3D curve, WallSlider wallSlider, Predicate<PathChange> transientPathFilter, boolean seeking) {
		this.curve = curve;
		this.wallSlider = wallSlider;
		this.transientPathFilter = transientPathFilter;
		this.seeking = seeking;
	}
}
