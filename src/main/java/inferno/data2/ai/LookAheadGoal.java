/*
 * Idle goal that makes an occupant stop looking at anything: its single step clears the occupant's
 * look-at source and supplier, and it requests no seek area.
 */
package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

public class LookAheadGoal implements IIdleGoal, Serializable
{
    private static final long serialVersionUID = 1L;

    public LookAheadGoal()
    {}

    @Override
    public int hashCode()
    {
        // All instances are equal because the goal has no state, so a constant hash agrees with
        // equals.
        return -1240818339;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        if (obj instanceof LookAheadGoal == false) return false;

        return true;
    }

    @Override
    public boolean isImmediate()
    {
        return true;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent)
    {
        return new LookAheadGoalInstance(this);
    }

   private static class LookAheadGoalInstance implements IImmediateGoalInstance
   {
       private static final long serialVersionUID = 1L;

       public final LookAheadGoal goal;

       public LookAheadGoalInstance(LookAheadGoal goal)
       {
           this.goal = goal;
       }

       @Override
       public IIdleGoal getGoal()
       {
           return goal;
       }

       @Override
       public ISeekArea update(KB kb, OccAgent occ)
       {
           var occupant = occ.getOcc();
           occupant.lookAtSource = null;
           occupant.lookAtSupplier = null;
           return null;
       }
   }
}
