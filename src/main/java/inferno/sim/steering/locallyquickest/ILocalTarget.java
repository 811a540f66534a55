package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Estimate;
import inferno.sim.path.PathChange;

import java.util.function.DoubleSupplier;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

/**
 * Occupant locomotion goal.
 */
public interface ILocalTarget
{
	/**
	 * Creates a path to reach this target and then continue to the specified
	 * global target.
	 * @return A local path or null if the path could not be made.
	 */
	public LocallyQuickest.LQuickPath getLocalPath(KB kb, OccAgent agent,
		Predicate<PathChange> pathPlanningFilter, IGlobalTarget globalTarget,
		Estimate.DoorToGoalValue tailInfo);

	/**
	 * Reports whether a path to this target exists under the given planning filter.
	 */
	public boolean isReachable(KB kb, OccAgent agent,
		Predicate<PathChange> pathPlanningFilter);

	/**
	 * Returns a vector taken from a distance field toward the given node, sampled at the agent's
	 * location.
	 */
	public Vector3d getNaiveDistanceVec(KB kb, OccAgent agent, ANode target);
	
	
	/**
	 * Gets the time to wait before traveling to the local node if specific
	 * local goal information is known.
	 */
	public double getLocalDelayEstimate(KB kb, OccAgent agent,
		LocalTimeEstimate estimator,
		double tTargetChosen, double localDist, Estimate.DoorToGoalValue globalDist,
		DoubleSupplier getTransportFinishedDelay);
	
	
	/**
	 * Gets the time estimate to travel to the local node, if specific local
	 * goal information is known.
	 */
	public double getLocalTravelTimeEstimate(KB kb, OccAgent agent,
		LocalTimeEstimate estimator, double localDist);
}
