/*
 * Idle goal that points an occupant's gaze at whatever a target supplier gives. On each move,
 * preMove asks the supplier for the current target, and update copies it and the supplier onto the
 * occupant, clearing both when there is none. Goals are saved and loaded as JSON holding the
 * supplier's own JSON under "target".
 */
package inferno.data2.ai;

import inferno.data2.Tag;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ITpSource;

import java.io.IOException;
import java.io.Serializable;
import java.util.Objects;
import java.util.function.Function;

import org.json.simple.JSONObject;

public class LookAtGoal implements IIdleGoal, Serializable
{
    private static final long serialVersionUID = 1L;

    public final ITargetPtSupplier targetSupplier;

    public LookAtGoal(ITargetPtSupplier targetSupplier)
    {
        this.targetSupplier = targetSupplier;
    }

    public JSONObject toJson()
    {
        JSONObject jobj = new JSONObject();
        jobj.put("target", targetSupplier.toJson());
        return jobj;
    }

    public static LookAtGoal fromJson(JSONObject jobj, Function<String, Tag> getTag) throws IOException
    {
        final JSONObject jtarget = (JSONObject)jobj.get("target");
        ITargetPtSupplier.InputFileInfo ifInfo = ITargetPtSupplier.InputFileInfo.findType(jtarget);
        // The supplier kind comes from the nested "type" key; an unknown kind throws IOException.
        ITargetPtSupplier target = ifInfo.fromJson.get(jtarget, getTag);

        return new LookAtGoal(target);
    }

    @Override
    public int hashCode()
    {
        // Equal goals have equal suppliers, so a hash derived from the supplier's hash agrees with
        // equals.
        return -1471091226 + targetSupplier.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        if ((obj instanceof LookAtGoal) == false) return false;

        var la = (LookAtGoal)obj;
        return Objects.equals(targetSupplier, la.targetSupplier);
    }

    @Override
    public boolean isImmediate()
    {
        return true;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent)
    {
        return new LookAtGoalInstance(this);
    }

   private static class LookAtGoalInstance implements IImmediateGoalInstance
   {
       private static final long serialVersionUID = 1L;

       public final LookAtGoal goal;
       private ITpSource d_target;

       public LookAtGoalInstance(LookAtGoal goal)
       {
           this.goal = goal;
       }

       @Override
       public IIdleGoal getGoal()
       {
           return goal;
       }

       @Override
       public void preMove(KB kb, OccAgent occ, double dt)
       {
           // Fetched here and applied in update. Until preMove first runs, d_target is null and
           // update clears the look-at fields.
           d_target = goal.targetSupplier.get(kb, occ);
       }

       @Override
       public ISeekArea update(KB kb, OccAgent occ)
       {
           var occupant = occ.getOcc();
           if (d_target != null) {
               occupant.lookAtSupplier = goal.targetSupplier;
               occupant.lookAtSource = d_target;
           } else {
               occupant.lookAtSupplier = null;
               occupant.lookAtSource = null;
           }
           return null;
       }
   }
}
