package inferno.sim.steering.inverse;

import inferno.geom.WallSlider;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.Consumer;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

public abstract class ASeparationCalc implements Serializable {
	static final long serialVersionUID = 1L;
	private Vector3d d_idealMoveVec;
	private double d_idealMoveDist;

	public boolean isSeparating() {
		return d_idealMoveVec != null;
	}

	public Vector3d getMoveVec() {
		return d_idealMoveVec;
	}

	public void init(KB kb, WallSlider wallSlider, OccInfo oi, SeekInfo seekInfo, Senses senses) {
		Pair<Vector3d, Double> move = calcMove(kb, wallSlider, oi, seekInfo, senses);

		//if v1 is null, then we are separated from ghost object
		this.d_idealMoveVec = move.v1;
		// A zero-length move vector is stored as null, so isSeparating and getCost treat it the
		// same as no overlap.
		if (d_idealMoveVec != null) {
			//or, if it is zero, then there is an object there, but it is poking through the wall
			d_idealMoveVec = move.v1.lengthSquared() > 0 ? move.v1 : null;
		}
		this.d_idealMoveDist = move.v2;
	}

	protected abstract void getHighCostOccs(Consumer<OccAgent> highCostOccs);

	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, Vector3d dir,
	        Consumer<OccAgent> highCostOccs) {
		// Each result is {cost, maxVel}, with cost 0 best and 2 worst.
		if (d_idealMoveVec == null) {
			return new double[] { 0.0, oi.cache.maxVel };
		} else {
			if (dir == null) {
				// With no direction, a zero move distance costs nothing, while any other distance
				// blocks movement at full cost.
				if (d_idealMoveDist == 0) {
					//can almost always go to maxVel if need be (unless wedged!)
					//always allow movement here (otherwise movement that goes along walls
					//	will be considered bad)
					return new double[] { 0.0, oi.cache.maxVel };
				} else {
					if (highCostOccs != null) {
						getHighCostOccs(highCostOccs);
					}
					return new double[] { 1.0, 0.0 };
				}
			} else {
				//dot value is between -1 (horrible) and 1 (perfect)
				if (highCostOccs != null) {
					getHighCostOccs(highCostOccs);
				}
				double dot = dir.dot(d_idealMoveVec);
				dot = InvSteerUtil.clampCost(dot);
				double cost = 1.0 - dot;

				// The ideal distance is scaled by alignment. For example, a distance of 2 with a
				// dot of 0.5 gives a stopping distance of 1.
				double moveDist = dot == 0 ? 0 : d_idealMoveDist * dot;

				return new double[] { cost, InvSteerUtil.getMaxVelToStop(kb, oi, moveDist) };
			}
		}
	}

	protected abstract Pair<Vector3d, Double> calcMove(KB kb, WallSlider wallSlider, OccInfo oi,
	        SeekInfo seekInfo, Senses senses);
}
