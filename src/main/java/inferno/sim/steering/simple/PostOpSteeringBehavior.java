/*
 * Wraps another steering behavior and applies a post-operation to each Steer it returns. All other
 * calls pass through to the base.
 */
package inferno.sim.steering.simple;

import inferno.geom.SeekCurve;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.Steer;

import java.io.Serializable;

public class PostOpSteeringBehavior extends ProxySteeringBehavior {
	private static final long serialVersionUID = 1L;
	public final Steer.IPostOp postOp;

	public PostOpSteeringBehavior(ISteeringBehavior base, Steer.IPostOp postOp) {
		super(base);
		// force it to be serializable
		assert(postOp instanceof Serializable);
		this.postOp=postOp;
	}
	
	public Steer steer(KB world, OccAgent agent, SeekCurve seek) {
		Steer steer = super.steer(world, agent, seek);
		return steer.applyPostOp( postOp );
	}
	
}
