package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.PointSeekArea;
import inferno.data2.seekarea.RoomSeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

import thunderheadeng.util.Pair;

/**
 * <p>This is not inherently serializable.
 */
public interface IGoalInstance
{
    /**
     * Holds the sim time at which an idle period ends; positive infinity means the end is not
     * known.
     */
    class IdleInfo
    {
        public final double idleEndTime;
        
        public IdleInfo(double idleEndTime)
        {
            this.idleEndTime = idleEndTime;
        }
    }
    
    /**
     * A single shared instance, used whenever the idle end time is not finite.
     */
    IdleInfo UNKNOWN_IDLE_STATUS = new IdleInfo(Double.POSITIVE_INFINITY);
    
    static IdleInfo idleStatus(double endTime)
    {
        return new IdleInfo(endTime);
    }
    
    static IdleInfo unknownIdleStatus()
    {
        return UNKNOWN_IDLE_STATUS;
    }
    
    static PointSeekArea getCurrentAreaAsPoint(KB kb, OccAgent agent)
    {
        // A point area around the agent's location, built with a 0.5 value and a 0 value.
        return new PointSeekArea(agent.getLoc(), 0.5, 0);
    }
    
    static RoomSeekArea getCurrentAreaAsRoom(KB kb, OccAgent agent)
    {
        // Keeps the whole current seek area only when the agent's room belongs to it; otherwise
        // the area is narrowed to the agent's room alone.
        ISeekArea currArea = AiUtil.getCurrentSeekArea(kb, agent);
        ANode currRoom = agent.getOcc().curNode;
        Collection<ANode> rooms = currArea.getDestinationRooms().contains(currRoom) ?
            currArea.getDestinationRooms() : Collections.singleton(currRoom);
        return new RoomSeekArea(rooms);
    }
    
    IGoal getGoal();
    default boolean needsNewSteeringBehavior(KB kb, OccAgent occ) { return false; }
    ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ);
    boolean isReached(KB kb, OccAgent occ);
    ISeekArea end(KB kb, OccAgent occ);
    
    /**
     * Indicates whether this goal is seeking. By default a goal is seeking
     * while {@link #getIdleInfo} returns null.
     */
    default boolean isSeeking(KB kb, OccAgent agent)
    {
        // The default treats any non-null IdleInfo as idle, including the unknown status.
        return getIdleInfo(kb, agent) == null;
    }
    
    /**
     * Returns null while this goal is seeking, otherwise the idle information
     * holding the time at which the idle period ends.
     */
    IdleInfo getIdleInfo(KB kb, OccAgent agent);
    
    ISeekArea getSeekArea(KB kb, OccAgent occ);
    
    IProgressNote getProgress(KB kb, OccAgent occ);
    
    /**
     * Called when the agent crosses the given door.
     */
    void doorCrossed(OccAgent agent, DoorQueue door);
    
    /**
     * Called before the agent moves by the given time step.
     */
    default void preMove(KB kb, OccAgent agent, double dt) {}
    
    /**
     * Lets the goal update itself; returns a new seek area, or null.
     */
    default ISeekArea update(KB kb, OccAgent agent) { return null; }
    
    /**
     * Called when rooms relevant to the goal are lost.
     */
    default void processLost(KB kb, OccAgent agent) { }
    
    /**
     * This goal does not have to be immediate to be immediately terminal.
     */
    default boolean isAlwaysTerminal() { return false; }
    
    /** By default, whether the goal is immediate. */
    default boolean wasImmediate() { return getGoal().isImmediate(); }
    
    /**
     * Returns true if this goal may be interrupted now.
     */
    boolean canInterrupt(KB kb, OccAgent occ);
    
    /**
     * Interrupts this goal. Returns the seek area to use (the current room
     * area if the goal is seeking, otherwise null) and a resume packet,
     * which is null by default.
     */
    default Pair<ISeekArea, Serializable> interrupt(KB kb, OccAgent occ)
    {
        ISeekArea area = null;
        // An idle goal returns no area, so the caller keeps no seek target for it.
        if (isSeeking(kb, occ)) area = getCurrentAreaAsRoom(kb, occ);
        return new Pair<>(area, null);
    }
    
    /**
     * Tries to resume an interrupted goal with the given resume packet.
     * Returns true if the goal resumed.
     */
    default boolean resume(KB kb, OccAgent occ, Object resumePacket)
    {
        // The default never resumes, so interrupted goals are restarted unless resume is
        // overridden.
        return false;
    }
    
    /**
     * Returns true if this goal should allow the agent to treat this goal as
     * if it had already been completed.
     */
    default boolean isSkippable(KB kb, OccAgent occ) { return false; }
}
