/*
 * Collects the set of attractors for an action that destroys them. It builds a DestroyAttractor
 * from that set, and the builder is valid only while the set is non-empty. The setter skips equal
 * sets, does nothing if lock() fails, and otherwise fires VALIDITY between pause() and resume().
 */
package merlin.builders;

import java.util.Collections;
import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.DestroyAttractor;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.attractors.Attractor;

import thunderheadeng.util.Filters;

public class DestroyAttractorActionBuilder extends ABehaviorActionBuilder {
   private Set<Attractor> d_attractors = Collections.emptySet();


   public DestroyAttractorActionBuilder(MerlinData md) {
      // Passes the base class a filter that accepts DestroyAttractor.PROP_ATTRACTORS.
      super(md, Filters.accept(DestroyAttractor.PROP_ATTRACTORS));
   }


   public Set<Attractor> getAttractors() {
      return d_attractors;
   }

   public void setAttractors(Set<Attractor> attractors) {
      if (attractors.equals(d_attractors))
         return;
      if (!lock())
         return;
      d_attractors = attractors;
      pause();
      firePropChanged(VALIDITY);
      resume();
      release();
   }


   @Override
   public boolean isValid() {
      // An empty set, including the initial and post-reset state, makes the builder invalid.
      return !d_attractors.isEmpty();
   }


   @Override
   protected IBehaviorAction create(MerlinData md) {
      return new DestroyAttractor(d_attractors);
   }

   @Override
   protected void reset() {
      d_attractors = Collections.emptySet();
   }


   @Override
   protected String getName(MerlinData md) {
      // Name and mustBeLast are read from a throwaway DestroyAttractor built from the current set.
      return create(md).getName();
   }

   @Override
   protected boolean mustBeLast(MerlinData md) {
      return create(md).mustBeLast();
   }

}
