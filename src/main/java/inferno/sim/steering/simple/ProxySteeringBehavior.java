/*
 * Forwards each steering call to a base behavior that can be replaced while running, and
 * subclasses override single methods to change results. setBase calls done on the outgoing base
 * before installing the new one, so each replaced behavior hears whether it was interrupted.
 */
package inferno.sim.steering.simple;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;

public class ProxySteeringBehavior implements ISteeringBehavior, Serializable {
	private static final long serialVersionUID = 1L;
	private ISteeringBehavior d_base;

	public ProxySteeringBehavior(ISteeringBehavior base) {
		d_base = base;
	}

	public void done(KB kb, OccAgent occ, boolean interrupted) {
		d_base.done(kb, occ, interrupted);
	}
	
	protected void setBase(KB kb, OccAgent occ, ISteeringBehavior base, boolean prevInterrupted) {
		
		// The null check lets setBase install a first base when the constructor got null. The
		// other methods have no such check and need a base in place.
		if (d_base != null)
			d_base.done(kb, occ, prevInterrupted);
		
		this.d_base = base;
	}
	
	public ISteeringBehavior getBase() { return d_base; }
	
	@Override
	public double getTimeLimit(KB kb, OccAgent agent) {
		return d_base.getTimeLimit(kb, agent);
	}
	
	public void doorCrossed(double t, OccAgent agent, DoorQueue door) {
		d_base.doorCrossed(t, agent, door);
	}

	public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
		return d_base.generateSeekCurve(kb, agent);
	}
	
	public PathFollow getPathFollow(OccAgent agent) {
		return d_base.getPathFollow(agent);
	}

	public Steer steer(KB world, OccAgent agent, SeekCurve seek) {
		return d_base.steer(world, agent, seek);
	}

}
