package inferno.sim.steering;

import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Supplier;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Predicates;

/**
 * Provides common utility functions for looking at things.
 *
 */
public class LookAtUtil {


   /**
    * Orients agent to target if visible.
    *
    * @param kb KB running simulation.
    * @param tp TriPoint of interest.
    * @param agent Agent doing looking.
    * @param fallbackOrient Current orientation.
    *
    * @return Target orientation, or current if target not visible.  Vector will be normalized.
    */
   public static Vector3d orientToTargetIfVisible(KB kb, ITpSource tp, OccAgent agent, Supplier<Vector3d> fallbackOrient) {

      // With no target or while in a vehicle the agent keeps its current facing.
      if(tp == null) return fallbackOrient.get();
      if(agent.hasVehicle()) return fallbackOrient.get();

      TriPoint target = tp.getTriPoint();
      // Zero clearance and an accept-all filter test plain line of sight; any obstruction keeps
      // the fallback.
      if(kb.getMesh().isPathObstructed(agent.getLoc(), target, 0, Predicates.alwaysTrue())) return fallbackOrient.get();

      Vector3d dir = Util3D.vector(agent.getPos(), target.p);
      // A target closer than 1E-6 gives no usable direction, so the fallback is used instead of a
      // zero vector.
      if(Util3D.safeNormalize(dir, 1E-6) > 0) return dir;
      return fallbackOrient.get();
   }
}
