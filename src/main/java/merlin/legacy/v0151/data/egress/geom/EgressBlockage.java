package merlin.legacy.v0151.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import merlin.data.NamedMerlinObj;
import merlin.data.value.ConstVariant;
import merlin.data.value.IVariant;

import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;

/**
 * Older form of an obstacle (before version 0.152): a group of faces of the room that held it,
 * slowing occupants by a factor while its state is on. The room keeps these by face group id.
 */
public class EgressBlockage extends NamedMerlinObj {
	static final long serialVersionUID = 1L;

	/** Factor on occupant speed while blocking. */
	public double d_speedFactor;
	/** When the obstacle blocks (true) over time. */
	public IVariant<Boolean> d_state;
	/** The topology the obstacle had with the rooms it touched; not used any more. */
	private transient Object d_topology;

	/** Reads (and drops) the topology written for the obstacle. */
	public void readTopology(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// This must be called exactly where the topology was written. Otherwise every later read
		// from the stream is misaligned.
		d_topology = in.readObject();
	}

	/** The current obstacle made of this one's faces of the room's geometry. */
	public merlin.data.egress.blockages.EgressBlockage fromLegacy(EgressRoom room) {
		merlin.data.egress.blockages.EgressBlockage blkg = new merlin.data.egress.blockages.EgressBlockage(getName());
		Integer groupId = null;
		// The group id is found by identity. If this obstacle is stored under several keys, the
		// last key visited wins.
		for (Map.Entry<Integer, EgressBlockage> e : room.d_blockages.entrySet())
			if (e.getValue() == this)
				groupId = e.getKey();
		// With no matching group or no room geometry, the new obstacle gets no geometry at all.
		if (groupId != null && room.d_geometry != null) {
			List<IGeom> faces = new ArrayList<>();
			for (Face f : room.d_geometry.getFaces(groupId))
				faces.add(f.toGeomFace());
			blkg.setGeom(GeomNodeUtil.newNode(GeomUtil.group(faces)));
		}
		// A missing state is treated as always blocking.
		IVariant<Boolean> state = d_state != null ? d_state : new ConstVariant<>(true);
		blkg.setSpeedModifier(merlin.data.egress.blockages.EgressBlockage.convertLegacyFactor(d_speedFactor, state));
		return blkg;
	}
}
