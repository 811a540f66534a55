/*
 * Seek area defined by a list of occupant targets picked under a distance preference and a
 * priority preference. getIdleSteer creates an OccTargetSteeringBehavior and stores it in
 * d_behavior. getDestinationLoc and contains then ask that behavior for its current target, so
 * before the first getIdleSteer call they return null and false.
 */
package inferno.data2.seekarea;

import inferno.data2.ANode;
import inferno.data2.OccTarget;
import inferno.data2.TriPoint;
import inferno.data2.ai.GoalUtil;
import inferno.data2.ai.OccTargetGoal;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.OccTargetSteeringBehavior;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class OccTargetsSeekArea extends ASeekArea {
	
	private static final long serialVersionUID = 1L;

	public final OccTargetGoal.DistancePref distPref;
	public final OccTargetGoal.PriorityPref priorityPref;
	public final List<OccTarget> targets;
	
	/**
	 * Replaced on every getIdleSteer call, so later queries follow the most recently created
	 * behavior only.
	 */
	private OccTargetSteeringBehavior d_behavior;
	
	public OccTargetsSeekArea(OccTargetGoal.DistancePref distPref, OccTargetGoal.PriorityPref priorityPref, List<OccTarget> targets, int options) {
		super(options);
		this.distPref = distPref;
		this.priorityPref = priorityPref;
		this.targets = targets;
	}
	
	@Override
	public boolean isEqual(ISeekArea obj) {
		if (obj == this) {
			return true;
		}
		if (!super.isEqual(obj)) {
			return false;
		}
		OccTargetsSeekArea tsa = (OccTargetsSeekArea)obj;
		// Preferences compare by identity, and the target lists compare through
		// GoalUtil.setsEqual.
		return tsa.distPref == distPref && tsa.priorityPref == priorityPref &&
				GoalUtil.setsEqual(tsa.targets, targets);
	}

	@Override
	public OccTargetSteeringBehavior getIdleSteer(KB kb, OccAgent occ, IdleParams idleParams) {
		d_behavior = new OccTargetSteeringBehavior(kb, occ, distPref, priorityPref, targets, idleParams, IdleParams.DEFAULT);
		return d_behavior;
	}

	@Override
	public Collection<ANode> getDestinationRooms() {
		return Collections.emptyList();
	}

	@Override
	public TriPoint getDestinationLoc(KB kb, OccAgent occ) {
		if (d_behavior == null) {
			return null;
		}
		final OccTarget target = d_behavior.getCurrentTarget();
		if (target != null) {
			return target.location;
		}
		return null;
    }

	/**
	 * Containment is handed to the current target's own seek area; with no behavior or no current
	 * target, no point is contained.
	 */
	@Override
	public boolean contains(KB kb, TriPoint p) {
		if (d_behavior == null) {
			return false;
		}
		final OccTarget target = d_behavior.getCurrentTarget();
		if (target != null) {
			return target.asSeekArea().contains(kb, p);
		}
		return false;
	}

}
