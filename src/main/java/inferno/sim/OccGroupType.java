package inferno.sim;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.stat.ICurve;

/**
 * A template of occupant groups: groups are made from it by occupant sources (filled as the source
 * releases occupants) and by agents joining it during the simulation.
 */
public class OccGroupType implements IOccGroup, java.io.Serializable {
	private static final long serialVersionUID = 1L;

	/** how many members of a profile a group of this type gets */
	public static class GroupCreationData implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		public final ICurve prefNumberOfMembers;
		public final boolean allowSmallerGroups;
		public final ICurve minNumberOfMembers;

		public GroupCreationData(ICurve prefNumberOfMembers, boolean allowSmallerGroups, ICurve minNumberOfMembers) {
			this.prefNumberOfMembers = prefNumberOfMembers;
			this.allowSmallerGroups = allowSmallerGroups;
			this.minNumberOfMembers = minNumberOfMembers;
		}
	}

	private final int d_id;
	public final String groupTypeName;
	public final double maxDistance;
	public final double slowdownTime;
	public final boolean requiresLeader;
	public final ICurve minNumberOfMembers;
	public final ICurve prefNumberOfMembers;
	public final boolean allowSmallerGroups;
	public final boolean useExactDistCalc;
	public final double heightMultiplier;
	public final boolean specifyProfiles;
	/** the members per profile, or null when any profile may join */
	public final Map<OccProfileSim, GroupCreationData> profileMap;
	public final OccProfileSim leaderProfile;
	public final boolean restrictRoom;
	public final Color color;
	/** the type standing for "no group" */
	public final boolean isNoGroupType;
	public final boolean respectSocialDist;

	private final Random d_rand;
	/** agents that joined the type and wait to be put in a group */
	private final List<OccAgent> d_joining = new ArrayList<>();
	/** the group being filled by joining agents */
	private OccGroup d_openGroup;

	public OccGroupType(int id, String name, double maxDistance, double slowdownTime, boolean requiresLeader,
			ICurve minNumberOfMembers, ICurve prefNumberOfMembers, boolean allowSmallerGroups, boolean useExactDistCalc,
			double heightMultiplier, boolean specifyProfiles, Map<OccProfileSim, GroupCreationData> profileMap,
			OccProfileSim leaderProfile, boolean restrictRoom, Color color, boolean isNoGroupType, boolean respectSocialDist) {
		d_id = id;
		groupTypeName = name;
		this.maxDistance = maxDistance;
		this.slowdownTime = slowdownTime;
		this.requiresLeader = requiresLeader;
		this.minNumberOfMembers = minNumberOfMembers;
		this.prefNumberOfMembers = prefNumberOfMembers;
		this.allowSmallerGroups = allowSmallerGroups;
		this.useExactDistCalc = useExactDistCalc;
		this.heightMultiplier = heightMultiplier;
		this.specifyProfiles = specifyProfiles;
		this.profileMap = profileMap;
		this.leaderProfile = leaderProfile;
		this.restrictRoom = restrictRoom;
		this.color = color;
		this.isNoGroupType = isNoGroupType;
		this.respectSocialDist = respectSocialDist;
		// Seeded from the id, so each type draws the same sequence of group sizes on every run.
		d_rand = new Random(0x5eed1L ^ id);
	}

	@Override
	public int getID() {
		return d_id;
	}

	@Override
	public double getMaxDistance() {
		return maxDistance;
	}

	@Override
	public double getSlowdownTime() {
		return slowdownTime;
	}

	@Override
	public boolean requiresLeader() {
		return requiresLeader;
	}

	@Override
	public Color getColor() {
		return color;
	}

	@Override
	public boolean respectSocialDist() {
		return respectSocialDist;
	}

	private static int draw(ICurve curve, Random r) {
		if (curve == null)
			return 0;
		// A null curve gives 0. Draws are rounded to whole members and never go below 0; for
		// example, 2.6 gives 3.
		return Math.max(0, (int) Math.round(curve.getValue(r).get(Unit.ONE)));
	}

	/**
	 * Makes a new, empty group of this type and adds it to the simulation. Its size (and, with
	 * profiles, the profiles of its members) is drawn from the type's distributions.
	 */
	public OccGroup createEmptyGroup(KB kb) {
		// The new id is one above the highest group id, or 0 when there are no groups. For
		// example, groups 0, 1 and 4 give 5.
		int id = 0;
		if (kb.getOccupantGroups() != null)
			for (OccGroup g : kb.getOccupantGroups())
				id = Math.max(id, g.getID() + 1);
		OccGroup group = new OccGroup(id, groupTypeName + " " + id, maxDistance, slowdownTime, requiresLeader,
				respectSocialDist, color, color, this);
		int size;
		// With a profile map, the size is the sum of the counts drawn for each profile, and each
		// member's profile is queued on the group.
		if (profileMap != null) {
			size = 0;
			for (Map.Entry<OccProfileSim, GroupCreationData> e : profileMap.entrySet()) {
				int n = draw(e.getValue().prefNumberOfMembers, d_rand);
				for (int m = 0; m < n; m++)
					group.addPendingProfile(e.getKey());
				size += n;
			}
		} else {
			size = draw(prefNumberOfMembers, d_rand);
		}
		// The leader counts as one more member on top of the drawn size.
		if (leaderProfile != null) {
			group.addPendingProfile(leaderProfile);
			size++;
		}
		// At least one, so a group whose draws were all 0 still fills and becomes ready. For
		// example, draws of 2 and 1 plus a leader give 4.
		group.setTargetSize(Math.max(1, size));
		kb.addOccupantGroups(Collections.singletonList(group));
		return group;
	}

	/** the agent is put in a group of this type at the next update */
	@Override
	public synchronized void joinDynamically(OccAgent agent) {
		// Synchronized, like update, so joining and draining the list never interleave. An agent
		// already waiting is not added twice.
		if (!d_joining.contains(agent))
			d_joining.add(agent);
	}

	/**
	 * Puts the agents that joined into groups: each group of this type is filled up to its size
	 * before the next one is started.
	 */
	public synchronized void update(KB kb) {
		// Agents that finished before this update get no group.
		for (OccAgent agent : d_joining) {
			if (agent.isDone())
				continue;
			// A new group is started when there is none or the open one is ready.
			if (d_openGroup == null || d_openGroup.isReady())
				d_openGroup = createEmptyGroup(kb);
			d_openGroup.joinInstantly(kb, agent);
			if (d_openGroup.getCurrentSize() >= d_openGroup.getTargetSize())
				d_openGroup.setIsReady(true);
		}
		// Every waiting agent is handled once, done ones included.
		d_joining.clear();
	}

	@Override
	public String toString() {
		return "OccGroupType[" + d_id + " " + groupTypeName + "]";
	}
}
