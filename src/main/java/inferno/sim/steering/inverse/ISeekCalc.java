package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/**
 * The seeking part of inverse steering: where the agent wants to go (its seek curve), which
 * directions it samples, and the seek cost of each direction.
 */
public interface ISeekCalc {

	/**
	 * Told of each door the agent crosses, with the time t and that door's queue.
	 */
	void doorCrossed(double t, OccAgent agent, DoorQueue queue);

	/**
	 * May throw LostException instead of returning a curve.
	 */
	SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException;

	/** the path follower, or null when no path is followed */
	PathFollow getPathFollow(OccAgent agent);

	/** how long (s) the seeking may take before it is re-evaluated */
	double getTimeLimit(KB kb, OccAgent agent);

	/** the direction to face when standing still, or null for none */
	Vector3d getIdleOrient(KB kb, OccAgent agent);

	/** called once per steering update, before the directions are sampled */
	void init(KB kb, OccInfo oi, IParametric3D seekCurve);

	/**
	 * The separation used while idle; it is what getSeekDirs takes as sep.
	 */
	IdleSeparation getSeparation(KB kb, OccInfo oi);

	/**
	 * The seek direction and related data for this update, taken from the seek curve; its result
	 * is what getSeekDirs and getCost take.
	 */
	SeekInfo getSeekInfo(KB kb, OccInfo oi, SeekCurve seek);

	/** the field of view (radians) in which other agents are sensed */
	double getSensingFOV(KB kb, OccInfo oi);

	/**
	 * @param seekOpts the number of extra samples wanted near the seek direction
	 * @return the directions to sample; the first is the preferred one, null stands for not moving
	 */
	Vector3d[] getSeekDirs(KB kb, OccInfo oi, SeekInfo seekInfo, IdleSeparation sep, int seekOpts);

	/**
	 * The weights for combining the behaviors' costs; they may differ when social distancing is
	 * on.
	 */
	BehaviorWeights getWeights(KB kb, OccInfo oi, boolean isSocialDistancing);

	/**
	 * @return {cost, max speed} of moving in the direction (null: standing still)
	 */
	double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, Vector3d preferredDir, Vector3d dir);

	/** whether a direction that walls turned the sampled one into may still be used */
	boolean isDirectionAllowed(KB kb, OccAgent agent, Vector3d preferredDir, Vector3d dir);
}
