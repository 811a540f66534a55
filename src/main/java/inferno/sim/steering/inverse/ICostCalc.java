package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import javax.vecmath.Vector3d;

/**
 * An extra cost that a steering behavior adds to each direction it samples.
 */
public interface ICostCalc {

	/** how far (m) other agents must be sensed for this cost */
	double getOccSensingRadius(KB kb, OccAgent agent);

	/** called once per update, before the directions are sampled */
	void init(KB kb, OccInfo oi, SeekInfo seekInfo, Senses senses);

	/**
	 * @return {cost, max speed} for moving in the direction (dir may be null: standing still)
	 */
	double[] getCost(KB kb, OccAgent agent, Senses senses, SeekInfo seekInfo, Vector3d dir);
}
