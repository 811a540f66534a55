package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;

public interface IIdleGoalInstance extends IGoalInstance, Serializable
{
    long serialVersionUID = 1L;
    
    @Override IIdleGoal getGoal();
    @Override ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ);
    
    /**
     * Returns the time at which this idle goal ends, or a non-finite value
     * if it is not known.
     */
    double getEndTime(KB kb);
    
    @Override default ISeekArea end(KB kb, OccAgent occ)
    {
        // Once idle there is no area to hand back, so null is returned.
        if (!isSeeking(kb, occ)) return null;

        // Still seeking: hand back the current room area.
        return IGoalInstance.getCurrentAreaAsRoom(kb, occ);
    }
    
    @Override
    default IdleInfo getIdleInfo(KB kb, OccAgent occ)
    {
        double endTime = getEndTime(kb);
        // NaN and infinite end times both map to the shared unknown status; such goals are still
        // idle, not seeking.
        return Double.isFinite(endTime) ? IGoalInstance.idleStatus(endTime) :
            IGoalInstance.unknownIdleStatus();
    }
    
    /**
     * Idle goals seek no area and report progressing by default.
     */
    @Override default ISeekArea getSeekArea(KB kb, OccAgent occ) { return null; }
    @Override default IProgressNote getProgress(KB kb, OccAgent occ)
    {
        return IProgressNote.PROGRESSING;
    }
}
