package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Function;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.util.Pair;

/**
 * Snapshot of seek progress, computed once at construction against the previous note;
 * isMakingProgress only returns the stored result.
 */
public class SeekProgressNote implements IProgressNote {

	private final ANode d_nextDoorInPath;
	
	private final boolean d_makingProgress;
	
	/**
	 * Smallest goal distance seen while the next door stayed the same; it only ever stays equal or
	 * shrinks.
	 */
	private final double d_minDistToGoal;

	public SeekProgressNote(KB kb, OccAgent src, ANode nextDoorInPath, double distToGoal, 
			IProgressNote prevProgress) {
		d_nextDoorInPath = nextDoorInPath;

		var progress = isMakingProgress(kb, src, prevProgress, nextDoorInPath, distToGoal);
		d_makingProgress = progress.v1;
		d_minDistToGoal = progress.v2;
	}
	
	private static Pair<Boolean, Double> isMakingProgress(KB kb, OccAgent agent, IProgressNote prevProgress, ANode currDoor, double currGoalDist) {

		// With no earlier seek note there is nothing to compare, so the first note always counts
		// as progress.
		if(!(prevProgress instanceof SeekProgressNote prevSeek)) {
			return new Pair<>(true, currGoalDist);
		}
				
		//My next door has changed, so I must be making progress:
		if(currDoor != prevSeek.d_nextDoorInPath) {
			return new Pair<>(true, currGoalDist);
		}
		
		//My next door is the same, but now I'm closer to the goal:
		if(currGoalDist < prevSeek.d_minDistToGoal) {
			return new Pair<>(true, currGoalDist);
		}
		
		//Same door, I haven't gotten any closer.  But maybe I'm just
		// stuck in a door queue... but is the door still closed or am 
		// I actually close enough to the door that I won't be pushed 
		// out of the queue?
		currGoalDist = prevSeek.d_minDistToGoal;
		
		// Progress only if within two geometry radii of the nearest door edge, for example radius
		// 0.25 gives a 0.5 threshold. getAsDouble throws if the door has no edges.
		Function<Double, Pair<Boolean, Double>> getProgressCloseToDoor = goalDist -> {
			double distToDoorSq = currDoor.getDoorEdges().stream().mapToDouble(
					e -> Inter3D.distSqToNearestPtOnLineSeg(e.base.n1.p, e.base.n2.p, agent.getPos())
					).min().getAsDouble();
			double distToDoor = Math.sqrt(distToDoorSq);
			return new Pair<>(distToDoor < agent.getGeometryRadius() * 2, goalDist);
		};
		
		if(currDoor != null && currDoor.getDoorStatus(kb, agent, false) == ANode.DoorStatus.CLOSED_KNOWN) {
			if(currDoor.isTransportDoor() && agent.getOcc().curNode.isTransportNode()) {
				//We will never be pushed out of a transport door queue once we've
				// entered and crossed the gateway.  So we're guaranteed to make
				// progress once that happens.
				return new Pair<>(true, currGoalDist);
			}
			else {
				return getProgressCloseToDoor.apply(currGoalDist);
			}
		}
		else if(currDoor != null && currDoor.doorQueue.isQueueable(kb, null) 
		&& currDoor.doorQueue.contains(agent)) {
			return getProgressCloseToDoor.apply(currGoalDist);
		}
		else {
			// No door, or not waiting in its queue: standing still with no gain in distance counts
			// as no progress.
			return new Pair<>(false, currGoalDist);
		}
	}

	
	@Override
	public boolean isMakingProgress(KB kb, Object src, IProgressNote prevProgress) {
		return d_makingProgress;
	}
	
	
}
