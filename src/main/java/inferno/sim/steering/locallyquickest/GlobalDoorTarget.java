/*
 * Represents a global navigation target as a fixed, non-empty set of doors, so invalidate and
 * update do nothing and isStatic always reports true. The room-local targets are the doors in the
 * set that also belong to the current room, each wrapped as a LocalDoorTarget. Estimates from such
 * a local door to the goal go through the knowledge base's path estimates, toward a door goal
 * built lazily from the whole set.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;
import inferno.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import thunderheadeng.util.LinkedIdentityHashSet;

public class GlobalDoorTarget implements IGlobalTarget, Serializable
{
	private static final long serialVersionUID = 1L;
	
	public final Set<ANode> doors;

	/**
	 * Transient, so it is null after deserialization and getGoal rebuilds it on first use.
	 */
	private transient PathGen.IPathGoal d_goal;
	

	public GlobalDoorTarget(Collection<ANode> doors)
	{
		assert(Util.isOrdered(doors));
		assert(! doors.isEmpty());
		// A Set argument is kept as the same object; any other collection is copied into a linked
		// identity set that keeps its order.
		this.doors = (doors instanceof Set?
			(Set)doors : new LinkedIdentityHashSet(doors));
	}
	
	
	@Override
	public void invalidate()
	{
		//does nothing
	}
	
	
	@Override
	public boolean isStatic(KB kb)
	{
		return true;
	}
	
	
	@Override
	public int update(KB kb, OccAgent agent)
	{
		//do nothing
		return 0;
	}
	
	
	@Override
	public boolean equals(Object obj)
	{
		// Equality depends only on the door sets, which matches hashCode.
		return (obj == this || (obj instanceof GlobalDoorTarget &&
			((GlobalDoorTarget)obj).doors.equals(doors)));
	}
	
	
	@Override
	public int hashCode()
	{
		return 0x0F323FA3 ^ doors.hashCode();
	}
	

	/**
	 * Estimate the distance to reach the current global goal from
	 * a possible local subgoal that leads to this door.
	 */
	@Override
	public Future<Estimate.DoorToGoalValue> getDistFromLocalTarget(
		KB kb, OccAgent agent, LocalDoorTarget localDoor, ANode currentRoom)
	{
		// Only closed triangles are excluded; all edges are accepted.
		Predicate<Tri> triFilter = TriFilters.rejectClosed();
		
		return kb.getPathEstimates().doorToGoalDistance(localDoor.door,
			getGoal(), currentRoom, agent.generatePathFilter(
			 kb, triFilter, EdgeFilters.acceptAll(),
			 OccAgent.PathFilterType.DOOR_TO_GOAL));
	}
	
	
	protected PathGen.IPathGoal getGoal()
	{
		if (d_goal == null)
			d_goal = PathGen.newDoorGoal(doors);
		
		return d_goal;
	}
	
	
	@Override
	public Collection<? extends ILocalTarget> getLocalTargets(KB kb,
		OccAgent agent, ANode currentRoom)
	{
		//get local goals if they exist
		Collection<ILocalTarget> ltargets = Collections.EMPTY_LIST;
		
		for (ANode door : doors)
		{
			if (currentRoom.getDoors().contains(door))
			{
				// The shared empty list is replaced by an ArrayList only on the first matching
				// door, so a room with no target door gets the immutable empty list.
				if (ltargets.isEmpty())
					ltargets = new ArrayList();
				
				ltargets.add(new LocalDoorTarget(door));
			}
		}
		
		return ltargets;
	}
	
	
	@Override
	public boolean isLocalTarget(ILocalTarget target)
	{
		return (target instanceof LocalDoorTarget &&
			doors.contains(((LocalDoorTarget)target).door));
	}
	
	
	@Override
	public String toString()
	{
		StringBuilder name = new StringBuilder();
		name.append('[');
		for (ANode door : doors)
		{
			// Length above one means a door name follows the bracket, so doors A and B give "[A,
			// B]".
			if (name.length() > 1)
				name.append(", ");
			
			name.append(door.name);
		}
		name.append(']');
		
		return name.toString();
	}
}
