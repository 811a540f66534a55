package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import thunderheadeng.geometry.LineSeg3D;

/**
 * Idling in place: the agent seeks nowhere and only moves to keep its distance from others.
 */
public class Wander extends ASeek {
	private static final long serialVersionUID = 1L;

	public Wander() {
		super(0, null);
	}

	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
		// A zero-length curve at the agent's position, so there is nowhere to go and only
		// separation moves the agent.
		LineSeg3D curve = new LineSeg3D(agent.getPos(), agent.getPos());
		// Dangerous edges are rejected, and one-way doors are obeyed as the occupant's setting
		// says.
		return Util.generateSeekCurve(kb, agent, curve, false, EdgeFilters.rejectAllDangerous(agent.getOcc().obeyOnewayDoors));
	}

	@Override
	public PathFollow getPathFollow(OccAgent agent) {
		return null;
	}

	@Override
	public double getTimeLimit(KB kb, OccAgent agent) {
		// Infinite, so wandering never runs out on its own.
		return Double.POSITIVE_INFINITY;
	}
}
