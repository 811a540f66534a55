/*
 * A candidate occupant placement: a point, the room it is in, flags for overlapping walls and for
 * failing a filter, and the agents that overlap it. Point, room and flags are final; only the
 * overlap set changes, through add and remove, which switch between a shared empty set and a
 * LinkedIdentityHashSet. The set is transient, so default serialization leaves it out and
 * writeTopology and readTopology carry it instead. readTopology must therefore run after the
 * object itself is read, and streams older than VER_0121 leave the set empty.
 */
package merlin.data.egress.agents;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.egress.geom.IEgressOccupiable;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public class OccLocation implements Serializable, Cloneable, ISurrogate {
	static final long serialVersionUID = 1L;

	@SkipDep
	public final IEgressOccupiable room;
	public final boolean overlapsWalls;
	public final boolean failsFilter;
	public final Point3d point;

	@SkipDep
	private transient Set<EgressAgent> d_overlappingOccs;	// not serialized by default, written with the topology
	
	public OccLocation(Point3d point) {
		// A bare point has no room, no overlaps and both flags false.
		this(null, Collections.EMPTY_LIST, false, false, point);
	}
	
	public OccLocation(IEgressOccupiable room, Collection<EgressAgent> overlappingOccs, boolean overlapsWalls, boolean failsFilter, Point3d point) {
		this.room = room;
		this.point = point;
		this.overlapsWalls = overlapsWalls;
		this.failsFilter = failsFilter;
		// Empty input shares the immutable EMPTY_SET; otherwise the agents are placed in a new
		// LinkedIdentityHashSet.
		d_overlappingOccs = overlappingOccs.isEmpty() ? Collections.EMPTY_SET :
			new LinkedIdentityHashSet<>(overlappingOccs);
	}

	@Override
	public Object clone() {
		try {
			OccLocation clone = (OccLocation) super.clone();
			// The clone gets its own set, so add and remove on the clone never touch the
			// original's set, even when the original holds EMPTY_SET.
			clone.d_overlappingOccs = new LinkedIdentityHashSet<>(d_overlappingOccs);
			return clone;
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so super.clone does not throw here.
			assert false;
			return null;
		}
	}
	
	@Override
	public int hashCode() {
		// Hashes every field that equals compares, keeping the two consistent.
		return point.hashCode() + d_overlappingOccs.hashCode()
		+ theUtil.hashCode(overlapsWalls)
		+ theUtil.hashCode(failsFilter)
		+ Objects.hashCode(room);		
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof OccLocation)) return false;
		OccLocation loc = (OccLocation) obj;
		return Objects.equals(loc.room, room)
				&& loc.point.equals(point)
				&& loc.overlapsWalls == overlapsWalls
				&& loc.failsFilter == failsFilter
				&& loc.d_overlappingOccs.equals(d_overlappingOccs);
	}
	
	/**
	 * Compares only the point, and requires exactly the same class, whereas equals accepts
	 * subclasses.
	 */
	public boolean surrogateEquals(Object obj) {
		if (obj == this) return true;
		if (obj == null || !obj.getClass().equals(getClass())) return false;
		OccLocation loc = (OccLocation) obj;
		return loc.point.equals(point);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		
		// The transient field is null after default deserialization; resetting it lets the
		// accessors work before readTopology runs.
		if (d_overlappingOccs == null) {
			d_overlappingOccs = Collections.EMPTY_SET;
		}
	}
	
	public void writeTopology(ObjectOutputStream oos) throws IOException {
		oos.writeObject(d_overlappingOccs);
	}

	@SuppressWarnings("unchecked")
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		// Older streams hold no topology entry here, so nothing is read and the stream position
		// stays aligned.
		if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0121)) {
			return;
		}
		d_overlappingOccs = (Set<EgressAgent>) ois.readObject();
	}

	public boolean isOverlappingAgents() {
		return !d_overlappingOccs.isEmpty();
	}
	
	public Set<EgressAgent> getOverlappingAgents() {
		// Returns the live set, which may be the immutable EMPTY_SET; changes should go through
		// add and remove.
		return d_overlappingOccs;
	}

	public boolean add(EgressAgent agent) {
		if (d_overlappingOccs.isEmpty()) {
			// replace the shared immutable empty set
			d_overlappingOccs = new LinkedIdentityHashSet<EgressAgent>();
		}
		
		// Returns false when the agent is already in the set.
		return d_overlappingOccs.add(agent);
	}

	public boolean remove(EgressAgent agent) {
		// Calling remove on EMPTY_SET just returns false, so the shared set is never changed.
		if (d_overlappingOccs.remove(agent)) {
			if (d_overlappingOccs.isEmpty()) {
				// mostly common state
				d_overlappingOccs = Collections.EMPTY_SET;
			}
			return true;
		}

		return false;
	}

	@Override
	public String toString() {
		return point.toString();
	}
}
