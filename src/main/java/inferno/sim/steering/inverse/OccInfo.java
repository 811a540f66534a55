package inferno.sim.steering.inverse;

import inferno.data2.IAgentBodyShape;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Predicate;

/**
 * What the inverse steering knows about the agent being steered during one steering update: its
 * shapes (against other agents and against the geometry), priority, collision filters and speeds.
 */
public class OccInfo {

	public final OccAgent oa;
	/** the shape used against other agents */
	public final IAgentBodyShape shapeAgents;
	/**
	 * Passed to getComfortDist by both seek separations.
	 */
	public final double squeezeFactor;
	/** the shape used against the geometry */
	public final IAgentBodyShape shapeGeom;
	/** the shape used against the geometry when not squeezed or free-passing */
	public final IAgentBodyShape shapeGeomDefault;
	/**
	 * Compared against other agents' priorities by InvSteerUtil.compare.
	 */
	public final double priority;
	/**
	 * Agents it rejects are never separated from (see canSeparate).
	 */
	public final Predicate<OccAgent> collisionFilter;
	public final Predicate<OccAgent> raisedPriorityFilter;
	/**
	 * Taken once, so every sampled direction in one update sees the same speeds.
	 */
	public final CachedData cache;
	/** true when steering around the geometry with the tight shape */
	public final boolean tightGeometry;

	public OccInfo(OccAgent oa, IAgentBodyShape shapeAgents, double squeezeFactor, IAgentBodyShape shapeGeom,
			IAgentBodyShape shapeGeomDefault, double priority, Predicate<OccAgent> collisionFilter,
			Predicate<OccAgent> raisedPriorityFilter, CachedData cache, boolean tightGeometry) {
		this.oa = oa;
		this.shapeAgents = shapeAgents;
		this.squeezeFactor = squeezeFactor;
		this.shapeGeom = shapeGeom;
		this.shapeGeomDefault = shapeGeomDefault;
		this.priority = priority;
		this.collisionFilter = collisionFilter;
		this.raisedPriorityFilter = raisedPriorityFilter;
		this.cache = cache;
		this.tightGeometry = tightGeometry;
	}

	/**
	 * The speeds of the agent for one update.
	 */
	public static class CachedData {
		/** the highest speed the agent may move at here */
		public final double maxVel;
		/** the agent's current speed */
		public final double currVel;

		public CachedData(KB kb, OccAgent agent) {
			// A standing agent passes null as its direction, because a zero vector has none.
			this(OccAgent.getMaxVel(kb, agent.getOcc(), 0, agent.getVel().lengthSquared() > 0 ? agent.getVel() : null),
					agent.getVel().length());
		}

		public CachedData(double maxVel, double currVel) {
			this.maxVel = maxVel;
			this.currVel = currVel;
		}
	}
}
