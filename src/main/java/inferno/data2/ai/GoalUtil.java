package inferno.data2.ai;

import common.data.WaitMode;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.TriPoint;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.IdleParams;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPathSeek;
import inferno.sim.steering.PathFollow;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import thunderheadeng.util.Pair;

public class GoalUtil {

	public static boolean overlap(KB kb, OccAgent occ1, ISeekArea occ1Area, OccAgent occ2, ISeekArea occ2Area) {
		//For both agents, see if the final point is contained in the other area.
		{
			TriPoint loc1 = occ1Area.getDestinationLoc(kb, occ1);
			// A null destination point means the area has none, so only the room comparison can
			// decide.
			if(loc1 != null && occ2Area.contains(kb, loc1))
				return true;
		}
		{
			TriPoint loc2 = occ2Area.getDestinationLoc(kb, occ2);
			if(loc2 != null && occ1Area.contains(kb, loc2))
				return true;
		}
		//Check room-by-room
		{
			Collection<ANode> rooms1 = occ1Area.getDestinationRooms();
			Collection<ANode> rooms2 = occ2Area.getDestinationRooms();
			return Util.containsAny(rooms1, rooms2);
		}
	}
	
	public static IdleParams toIdleParams(WaitMode mode) {
		return IdleParams.from(mode);
	}
	
	/** Calculates hash code as if this collection is a set, regardless of its true type.
	 * Creates new temp set if coll is not a Set. Returns 0 if null. */
	public static int setHashCode(Collection<?> coll) {
		if(coll == null)
			return 0;
		else
			return coll instanceof Set ? coll.hashCode() : new CollSet<>(coll).hashCode();
	}
	
	/** Calculates equals as if these collections are sets, regardless of their true types.
	 * Creates new temp set if collections are not a Set. */
	public static boolean setsEqual(Collection<?> coll1, Collection<?> coll2) {
		if(coll1 == null)
			return coll2 == null;
		else if(coll2 == null)
			return coll1 == null;
		else if(coll1 instanceof Set && coll2 instanceof Set)
			return coll1.equals(coll2);
		else
			return new CollSet<>(coll1).equals(new CollSet<>(coll2));
	}
	
	/**
	 * This is a set view over any collection for AbstractSet's equals and hashCode. Duplicates in
	 * the wrapped collection are counted in size(), so collections with repeated elements may not
	 * compare equal as real sets would.
	 */
	private static class CollSet<T> extends AbstractSet<T> {
		private final Collection<T> d_coll;
		public CollSet(Collection<T> coll) { d_coll = coll; }
		@Override public Iterator<T> iterator() { return d_coll.iterator(); }
		@Override public int size() { return d_coll.size(); }
		
	}
	
	public static IProgressNote getSeekProgress(KB kb, OccAgent occ, IProgressNote prevProgress) {
		ANode firstDoor = null;
		PathFollow pf = occ.getPathFollow();
		if(pf == null || pf.getPath() == null) {
			return IProgressNote.PROGRESSING;
		}
		
		{
			int numPts = pf.getPath().getNumPoints(false);
			// Only the first path point that targets a door is used. If there is none, firstDoor
			// stays null.
			for(int m=0; m<numPts; ++m) {
				IPathSeek seek = pf.getPath().pointAt(m);
				Pair<ANode, DoorDir> door = seek.getTargetDoor();
				if(door != null) {
					firstDoor = door.v1;
					break;
				}
			}
		}
		
		double remainingDist = occ.getRemainingDistance();
		// A NaN remaining distance is treated as unknown, that is, infinitely far.
		if(Double.isNaN(remainingDist))
			remainingDist = Double.POSITIVE_INFINITY;
		return new SeekProgressNote(kb, occ, firstDoor, remainingDist, prevProgress);
	}
	
}
