/*
 * Makes an occupant stand still with zero velocity, facing a look-at target when one is found. The
 * seek curve is a zero-length segment at the agent that rejects all doors. The constructor is
 * private and readResolve returns INSTANCE, so every user shares one object.
 */
package inferno.sim.steering.simple;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LookAtUtil;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.util.Filters;

/**
 * Use to specify that an Occupant should wait in place. Use the shared static instance INSTANCE.
 */
public class WaitInPlace implements ISteeringBehavior, Serializable {

  private static final long serialVersionUID = -4125243297675137496L;

  public static final WaitInPlace INSTANCE=new WaitInPlace();
  
  private WaitInPlace() { }

  /**
   * Java serialization calls this after reading, so a deserialized copy is replaced by INSTANCE
   * and identity checks against it still hold.
   */
  private Object readResolve() throws ObjectStreamException {
    return INSTANCE;
  }
  
  public void done(KB kb, OccAgent occ, boolean interrupted) {
  }
  
  @Override
  public double getTimeLimit(KB kb, OccAgent agent) {
    // The limit is 0, unlike the infinite limit of the other simple behaviors.
    return 0;   
  }

  public Steer steer(KB world, OccAgent agent, SeekCurve seek) {
    Vector3d orient=LookAtUtil.orientToTargetIfVisible(
      world,agent.getOcc().lookAtSource,agent,()-> null);
    if(orient!=null) {
      return new Steer(null,seek,new Vector3d(),orient,
        agent.getOcc().priority,agent.getOcc().squeezeFactor,Filters.acceptAll(),
        false,true,new OccAgent[0]);
    } else {
      // Both branches pass the occupant's squeezeFactor where the other behaviors pass 1.0.
      return new Steer(null,seek,new Vector3d(),0.0,agent.getOcc().priority,agent.getOcc().squeezeFactor,
        Filters.acceptAll(),false,true,new OccAgent[0]);
    }
  }
  
  public PathFollow getPathFollow(OccAgent agent) {
    return null;
  }
  
  public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
    LineSeg3D curve = new LineSeg3D(agent.getPos(), agent.getPos());
    return Util.generateSeekCurve(kb, agent, curve, false, EdgeFilters.rejectAllDoors());
  }

  public void doorCrossed(double t, OccAgent agent, DoorQueue door) {
  }

}
