package inferno.data2;

import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.mtproc.MTProcessor;

/**
 * Collects occupant reservations of targets, keeps new requests and cancellations pending, and
 * settles them in one pass in resolveReservations.
 */
public class OccTargets implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static enum ReservationType
	{
		SINGLE(true),
		ALL(false);

		public final boolean keepOne;

		ReservationType(boolean keepOne)
		{
			this.keepOne = keepOne;
		}
	}
	
	private final List<OccTarget> d_targets = new ArrayList<>();

	private final Set<OccTarget> d_toResolve = new LinkedIdentityHashSet();
	private final Set<OccTarget> d_canceled = new LinkedIdentityHashSet();
	
	/**
	 * Accepted reservations keyed by occupant id. Each list is sorted by target id once it holds
	 * more than one entry.
	 */
	private final Map<Integer, List<OccTarget>> d_reservedTargets = new HashMap<>();
	/**
	 * Requests still pending, per reservation type and occupant id. Cleared at the end of every
	 * resolve pass.
	 */
	private final Map<ReservationType, Map<Integer, Set<OccTarget>>> d_requestedTargets = new EnumMap<>(ReservationType.class);
	
	/**
	 * Transient, so it is created lazily on the first resolve pass after construction or
	 * deserialization.
	 */
	private transient MTProcessor d_processor;
	
	public void add(OccTarget target) 
	{
		d_targets.add(target); 
	}
	
	public void initTargets() 
	{
		// Ascending priority, so lower priority values come first in getAll.
		Collections.sort(d_targets, (t1, t2) -> Double.compare(t1.priority, t2.priority));
	}
	
	public List<OccTarget> getAll() { return Collections.unmodifiableList(d_targets); }
	
	/**
	 * Returns whether the target accepted the request. A true result does not mean the request was
	 * queued: it is skipped if this agent already has the same target pending under another type.
	 */
	public boolean requestReservation(KB kb, OccAgent agent, OccTarget target, double dist, ReservationType type)
	{
		if (target.requestReservation(kb, agent, dist))
		{
			// d_toResolve acts as the lock for both pending sets and the request maps, because
			// agents may request concurrently.
			synchronized(d_toResolve)
			{
				// skip if this agent already requested the target with another reservation type
				boolean reservedWithDiffType = d_requestedTargets.entrySet().stream().filter(entry ->
					{
						return entry.getKey() != type &&
							entry.getValue()
							.getOrDefault(agent.getId(), Collections.emptySet())
							.contains(target);
					})
					.findAny().isPresent();
				
				if (!reservedWithDiffType)
				{
					d_toResolve.add(target);
					d_requestedTargets.computeIfAbsent(type, t -> new HashMap<>())
						.computeIfAbsent(agent.getId(), id -> new LinkedIdentityHashSet())
						.add(target);
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	public boolean cancelReservation(KB kb, OccAgent agent, OccTarget target)
	{
		// Removes the request from every type's map and marks the target canceled, so the next
		// resolve pass can drop it from the accepted lists.
		if (target.cancelReservation(kb, agent))
		{
			synchronized(d_toResolve)
			{	
				// also remove it from the request maps
				for (Map<Integer, Set<OccTarget>> m : d_requestedTargets.values())
				{
					Set<OccTarget> reqLocs = m.get(agent.getId());
					if (reqLocs != null)							
					{
						reqLocs.remove(target);
						// Dropping the emptied entry keeps occupant ids with no requests out of
						// the round-robin below.
						if (reqLocs.isEmpty()) m.remove(agent.getId());
					}
				}
				
				d_toResolve.add(target);
				d_canceled.add(target);
			}
			
			return true;
		}
		
		return false;
	}
	
	public void resolveReservations(KB kb) throws ExecutionException
	{
		if (d_toResolve.isEmpty()) return;
		
		if (d_processor == null)
			d_processor = new MTProcessor(Engine.getNumProcThreads(), MTProcessor.Schedule.GUIDED, kb.getThreadPool());
		
		// Uses the reserved occupant that was still on record before the targets are re-resolved,
		// so stale entries leave d_reservedTargets first.
		for (OccTarget target : d_canceled)
		{
			final int rocc = target.getReservedOcc();
			if (rocc != -1)
			{
				final List<OccTarget> locs = d_reservedTargets.getOrDefault(rocc, Collections.emptyList());
				if (!locs.isEmpty()) locs.remove(target);
			}
		}
		
		// For reservation types that keep only one target per occ:
		// - the winner of a target is the occ with the 'smallest' score according to the target
		for (Map.Entry<ReservationType, Map<Integer, Set<OccTarget>>> entry: d_requestedTargets.entrySet())
		{
			// ALL requests skip the rounds. Only the per-target resolveReservations below settles
			// them.
			if (!entry.getKey().keepOne) continue;

			final Map<Integer, Set<OccTarget>> occReqMap = entry.getValue();
			// collect the targets requested by occs that requested more than one
			final Set<OccTarget> remainingTargets = new IdentityHashSet();
			occReqMap.values().stream()
			.filter(s -> s.size() > 1)
			.forEach(remainingTargets::addAll);
			// If every occupant asked for at most one target there is no contention to settle
			// here.
			if (remainingTargets.isEmpty()) continue;

			// collect all occs that contain each target location, round by round
			final Map<OccTarget, List<Integer>> targetOccs = new LinkedIdentityHashMap();
			// Each round, every occupant offers its next undecided target. Each offered target
			// goes to one occupant, and winners leave the map. Example: A wants {t1,t2} and B
			// wants {t1}. Round 1 offers t1 from both, and the lower score takes it. If A loses,
			// round 2 offers t2 from A alone.
			while (!occReqMap.isEmpty() && !remainingTargets.isEmpty())
			{
				targetOccs.clear();

				// get the next requested target loc for each occ id in round-robin fashion
				Iterator<Map.Entry<Integer, Set<OccTarget>>> it = occReqMap.entrySet().iterator();
				while (it.hasNext())
				{
					final Map.Entry<Integer, Set<OccTarget>> occ = it.next();

					final Integer occId = occ.getKey();
					// Same set as occ.getValue(). Requests are consumed destructively while
					// iterating.
					final Set<OccTarget> targets = occReqMap.get(occId);

					OccTarget target = null;
					final Iterator<OccTarget> targIt = targets.iterator();
					while (targIt.hasNext())
					{
						final OccTarget t = targIt.next();
						targIt.remove(); // remove each target (either to take it, or because it's already won)							
						if (remainingTargets.contains(t))
						{
							target = t;
							break;
						}
					}

					if (target == null)
					{
						// There's no more targets for this occ in this list						
						it.remove();
					} else
						targetOccs.computeIfAbsent(target, t1 -> new ArrayList<>())
						.add(occId);
				}

				for (Map.Entry<OccTarget, List<Integer>> targEntry : targetOccs.entrySet())
				{
					final OccTarget target = targEntry.getKey();
					final List<Integer> occs = targEntry.getValue();

					// this target is decided in this round and isn't considered again
					remainingTargets.remove(target);

					// The target's compare decides the winner. Ties go to the first occupant in
					// map iteration order. get() cannot fail because each list holds at least one
					// id.
					final Integer winner = occs.stream()
							.min((occ1, occ2) -> target.compare(occ1, occ2))
							.get();

					target.setWinner(kb, winner);

					// the winning occ has its target and drops out of further rounds; its requests
					// for targets it has not offered yet are withdrawn, so the per-target pass
					// below cannot give it a second one
					for (OccTarget other : occReqMap.remove(winner))
						other.cancelReservation(kb, kb.getAgent(winner));
				}
			}
		}

		// Targets are resolved in parallel, so OccTarget.resolveReservations must not touch shared
		// state unsynchronized.
		d_processor.process(new ArrayList<OccTarget>(d_toResolve), (obj, tix, ix) ->
		{
			final OccTarget target = (OccTarget)obj;
			target.resolveReservations(kb);			
		});
		
		d_requestedTargets.clear();
		
		List<List<OccTarget>> locsToSort = new ArrayList<>();
		for (OccTarget target : d_toResolve)
		{
			final int rocc = target.getReservedOcc();
			if (rocc != -1)
			{
				List<OccTarget> locs = d_reservedTargets.computeIfAbsent(rocc, id -> new ArrayList<>(2));
				// Contains check prevents a target from appearing twice when it was both canceled
				// and re-requested in one pass.
				if (!locs.contains(target))
				{
					locs.add(target);
					if (locs.size() > 1) locsToSort.add(locs);
				}
			}
		}
		
		for (List<OccTarget> locs : locsToSort)
		{
			// Sorting by target id makes the order of each occupant's reservations independent of
			// resolve order.
			Collections.sort(locs, (l1, l2) -> Integer.compare(l1.id, l2.id));
		}
		
		d_toResolve.clear();
		d_canceled.clear();				
	}
	
	public List<OccTarget> getReservations(OccAgent agent) 
	{ 
		return Collections.unmodifiableList(d_reservedTargets.getOrDefault(agent.getId(), Collections.emptyList()));
	}
	
	public boolean cancelReservations(KB kb, OccAgent agent, boolean includeAccepted, boolean includeRequests)
	{
		boolean result = false;
		
		if (includeAccepted)
		{
			// Unmodifiable view of the live list, which cancelReservation does not modify, so
			// iterating it here is allowed.
			List<OccTarget> targets = getReservations(agent);
			if (!targets.isEmpty())
			{
				result = true;
				for (OccTarget target : targets)
				{
					cancelReservation(kb, agent, target);
				}
			}
		}
		
		if (includeRequests)
		{
			synchronized(d_toResolve)
			{
				for (Map<Integer, Set<OccTarget>> m : d_requestedTargets.values())
				{
					Set<OccTarget> requests = m.get(agent.getId());
	    			if (requests != null)
	    			{		    	
	    				result = true;
	    				// Copying first is required because cancelReservation removes from this
	    				// same set.
	    				for (OccTarget request : new ArrayList<>(requests))
	    					cancelReservation(kb, agent, request);
	    			}
				}
			}
		}
		
		return result;
	}
}
