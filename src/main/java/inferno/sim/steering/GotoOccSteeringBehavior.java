/*
 * Wraps a given steering behavior by passing it to the superclass constructor, adding no logic of
 * its own.
 */
package inferno.sim.steering;

import inferno.sim.steering.simple.ProxySteeringBehavior;

public class GotoOccSteeringBehavior extends ProxySteeringBehavior {

   private static final long serialVersionUID = 1L;

   public GotoOccSteeringBehavior(ISteeringBehavior base) {
      super(base);
   }

}
