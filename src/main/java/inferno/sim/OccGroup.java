package inferno.sim;

import inferno.data2.Occupant;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * A group of occupants travelling together. Occupants given at initialization become members when
 * the group is first updated; agents may also join during the simulation.
 */
public class OccGroup implements IOccGroup, java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private final int d_id;
	public final String groupName;
	public final double maxDistance;
	public final double slowdownTime;
	public final boolean requiresLeader;
	public final boolean respectSocialDist;
	public final Color color;
	public final Color templateColor;
	/** the template this group was made from, or null */
	public final OccGroupType type;
	/** the door and room restrictions shared by the members, or null */
	public OccProfileSim.CompRestrictions componentRestrictions;

	private final List<Occupant> d_initOccs = new ArrayList<>();
	private Occupant d_initLeader;
	private final Set<OccAgent> d_members = new LinkedIdentityHashSet<>();
	private OccAgent d_leader;
	private boolean d_initialized;
	private boolean d_ready;
	/** the number of members wanted (for groups made from a template) */
	private int d_targetSize;
	/** the profiles still to be given to members released by an occupant source */
	private final List<OccProfileSim> d_pendingProfiles = new ArrayList<>();

	public OccGroup(int id, String name, double maxDistance, double slowdownTime, boolean requiresLeader,
			boolean respectSocialDist, Color color, Color templateColor) {
		this(id, name, maxDistance, slowdownTime, requiresLeader, respectSocialDist, color, templateColor, null);
		// Groups made this way are complete from the start; groups made from a template become
		// ready only when full.
		d_ready = true;
	}

	OccGroup(int id, String name, double maxDistance, double slowdownTime, boolean requiresLeader,
			boolean respectSocialDist, Color color, Color templateColor, OccGroupType type) {
		d_id = id;
		groupName = name;
		this.maxDistance = maxDistance;
		this.slowdownTime = slowdownTime;
		this.requiresLeader = requiresLeader;
		this.respectSocialDist = respectSocialDist;
		this.color = color;
		this.templateColor = templateColor;
		this.type = type;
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

	/** the largest distance members may keep now */
	public double getCurrentMaxDist() {
		return maxDistance;
	}

	/** adds an occupant that is a member from the start */
	public void addOccOnInit(Occupant occ) {
		// Adding the same occupant twice keeps one entry but sets its group again.
		if (!d_initOccs.contains(occ))
			d_initOccs.add(occ);
		occ.occupantGroup = this;
		// With a leader profile, only the first initial occupant of that profile becomes leader.
		if (type != null && type.leaderProfile != null && occ.parentProfile == type.leaderProfile && d_initLeader == null) {
			d_initLeader = occ;
			occ.isGroupLeader = true;
		}
		// A target size of 0 (the default) never makes the group ready here.
		if (d_targetSize > 0 && d_initOccs.size() >= d_targetSize)
			d_ready = true;
	}

	/** makes an initial member the leader */
	public void addLeaderOnInit(Occupant occ) {
		if (occ == null)
			return;
		addOccOnInit(occ);
		// Replaces any initial leader chosen by profile.
		d_initLeader = occ;
		occ.isGroupLeader = true;
	}

	public List<Occupant> getInitOccs() {
		return d_initOccs;
	}

	public Occupant getInitLeader() {
		return d_initLeader;
	}

	public boolean isInitialized() {
		return d_initialized;
	}

	/** whether the group has all its members (and may be written out) */
	public boolean isReady() {
		return d_ready;
	}

	public void setIsReady(boolean ready) {
		d_ready = ready;
	}

	void setTargetSize(int size) {
		d_targetSize = size;
	}

	int getTargetSize() {
		return d_targetSize;
	}

	void addPendingProfile(OccProfileSim prof) {
		d_pendingProfiles.add(prof);
	}

	/**
	 * The profile for the next member an occupant source releases, or null to use the source's
	 * own profiles.
	 */
	public OccProfileSim getNextProfile(Random r) {
		if (d_pendingProfiles.isEmpty())
			return null;
		// Profiles are handed out at random without replacement, in an order set by r.
		return d_pendingProfiles.remove(r.nextInt(d_pendingProfiles.size()));
	}

	public Set<OccAgent> getMembers() {
		return Collections.unmodifiableSet(d_members);
	}

	public int getCurrentSize() {
		return d_members.size();
	}

	public boolean isMember(OccAgent agent) {
		return d_members.contains(agent);
	}

	public OccAgent getLeader() {
		return d_leader;
	}

	/** adds an agent to the group now */
	public void joinInstantly(KB kb, OccAgent agent) {
		d_members.add(agent);
		agent.getOcc().occupantGroup = this;
		boolean leaderProfile = type != null && type.leaderProfile != null;
		// With a leader profile, only an agent of that profile can lead. Without one, the first
		// agent to join leads, but only when a leader is required.
		if (d_leader == null && (leaderProfile ? agent.getOcc().parentProfile == type.leaderProfile : requiresLeader)) {
			d_leader = agent;
			agent.getOcc().isGroupLeader = true;
		}
		if (d_targetSize > 0 && d_members.size() >= d_targetSize)
			d_ready = true;
	}

	@Override
	public void joinDynamically(OccAgent agent) {
		// Unlike joinInstantly, this picks no leader and leaves readiness unchanged; update picks
		// a leader later if one is required.
		d_members.add(agent);
		agent.getOcc().occupantGroup = this;
	}

	/**
	 * Resolves the initial occupants into agents on the first update, and drops members that left
	 * the simulation; a leader that left is replaced by the longest-standing member.
	 */
	public void update(KB kb) {
		// Occupants are resolved to agents only on the first update. An initial occupant with no
		// agent at that time never becomes a member.
		if (!d_initialized) {
			d_initialized = true;
			for (Occupant occ : d_initOccs) {
				OccAgent agent = kb.getAgent(occ.id);
				if (agent != null) {
					d_members.add(agent);
					if (occ == d_initLeader)
						d_leader = agent;
				}
			}
		}
		d_members.removeIf(a -> a.isDone());
		if (d_leader != null && !d_members.contains(d_leader)) {
			// The flag is cleared so that the departed agent no longer counts as leader.
			d_leader.getOcc().isGroupLeader = false;
			d_leader = null;
		}
		if (d_leader == null && requiresLeader && !d_members.isEmpty()) {
			// The set keeps join order, so the first member is the longest-standing one.
			d_leader = d_members.iterator().next();
			d_leader.getOcc().isGroupLeader = true;
		}
	}

	@Override
	public String toString() {
		return "OccGroup[" + d_id + " " + groupName + "]";
	}
}
