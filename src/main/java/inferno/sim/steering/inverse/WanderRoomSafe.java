package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.util.Collection;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/**
 * Wanders while the agent is in one of its rooms; when it has been pushed out of them, follows a
 * path back in first.
 */
public class WanderRoomSafe implements ISeekCalc, java.io.Serializable {
	private static final long serialVersionUID = 1L;

	protected final ISeekCalc d_wander;
	protected final Collection<ANode> d_rooms;
	protected final IPathPlanner d_backupPlanner;
	/**
	 * Built on first need and then reused, so one instance must serve only one agent.
	 */
	private Seek d_backup;
	/** the calculation in use since the last seek curve */
	private ISeekCalc d_active;

	public WanderRoomSafe(ISeekCalc wander, Collection<ANode> rooms, IPathPlanner backupPlanner) {
		d_wander = wander;
		d_rooms = rooms;
		d_backupPlanner = backupPlanner;
		// Wandering is assumed until the first seek curve decides.
		d_active = wander;
	}

	/** whether the agent should head back into the rooms */
	protected boolean needsBackup(KB kb, OccAgent agent) {
		// Decided by the agent's current node alone.
		return !d_rooms.contains(agent.getOcc().curNode);
	}

	/** the calculation that brings the agent back */
	protected ISeekCalc getBackup(KB kb, OccAgent agent) {
		if (d_backup == null)
			d_backup = new Seek(kb, agent, d_backupPlanner, Double.NaN, null);
		return d_backup;
	}

	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
		// The choice is made only here; every other method uses whatever was chosen, so they rely
		// on this running first in each update.
		d_active = needsBackup(kb, agent) ? getBackup(kb, agent) : d_wander;
		return d_active.generateSeekCurve(kb, agent);
	}

	@Override
	public void doorCrossed(double t, OccAgent agent, DoorQueue queue) {
		// Both calculations hear of every crossing, even while inactive, so neither misses one.
		d_wander.doorCrossed(t, agent, queue);
		if (d_backup != null)
			d_backup.doorCrossed(t, agent, queue);
	}

	@Override
	public PathFollow getPathFollow(OccAgent agent) {
		return d_active.getPathFollow(agent);
	}

	@Override
	public double getTimeLimit(KB kb, OccAgent agent) {
		return d_active.getTimeLimit(kb, agent);
	}

	@Override
	public Vector3d getIdleOrient(KB kb, OccAgent agent) {
		return d_active.getIdleOrient(kb, agent);
	}

	@Override
	public void init(KB kb, OccInfo oi, IParametric3D seekCurve) {
		d_active.init(kb, oi, seekCurve);
	}

	@Override
	public IdleSeparation getSeparation(KB kb, OccInfo oi) {
		return d_active.getSeparation(kb, oi);
	}

	@Override
	public SeekInfo getSeekInfo(KB kb, OccInfo oi, SeekCurve seek) {
		return d_active.getSeekInfo(kb, oi, seek);
	}

	@Override
	public double getSensingFOV(KB kb, OccInfo oi) {
		return d_active.getSensingFOV(kb, oi);
	}

	@Override
	public Vector3d[] getSeekDirs(KB kb, OccInfo oi, SeekInfo seekInfo, IdleSeparation sep, int seekOpts) {
		return d_active.getSeekDirs(kb, oi, seekInfo, sep, seekOpts);
	}

	@Override
	public BehaviorWeights getWeights(KB kb, OccInfo oi, boolean isSocialDistancing) {
		return d_active.getWeights(kb, oi, isSocialDistancing);
	}

	@Override
	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, Vector3d preferredDir, Vector3d dir) {
		return d_active.getCost(kb, oi, senses, seekInfo, preferredDir, dir);
	}

	@Override
	public boolean isDirectionAllowed(KB kb, OccAgent agent, Vector3d preferredDir, Vector3d dir) {
		return d_active.isDirectionAllowed(kb, agent, preferredDir, dir);
	}
}
