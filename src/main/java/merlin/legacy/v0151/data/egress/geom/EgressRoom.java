/*
 * Reads a room stored in this package's serialized form, fills in defaults for fields the stream
 * may lack, and in readResolve replaces itself with a merlin.data.egress.geom.EgressRoom.
 * readObject runs first and keeps the reading stream if it is a MerlinOIS. readResolve then copies
 * settings through initData, removes blocked face groups from a copy of the geometry, and
 * registers the old and new rooms with that stream. The elevator room subclass also calls initData
 * to copy the same settings. The other overrides return null, false or an empty set, or do
 * nothing.
 */
package merlin.legacy.v0151.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.SpeedModifier;
import merlin.geom.IMerlinDispProps;
import merlin.io.MerlinOIS;
import merlin.io.inferno.InfernoGeom;

import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;

public class EgressRoom extends AEgressComp implements Serializable {

	static final long serialVersionUID = 1;

	public Model d_geometry;
	/**
	 * readResolve matches these keys against face group ids and removes the groups that match.
	 */
	public Map<Integer, EgressBlockage> d_blockages;

	public IOccCount d_capacity = new ConstOccCount(50);
	public boolean d_capacityEnabled = false;

	public SpeedModifier d_speedModifier;

	public IMaterial d_material;

	public Set<String> d_tags;

	/**
	 * Transient, so it is only set during readObject. It lets readResolve reach the MerlinOIS that
	 * is reading this object.
	 */
	private transient MerlinOIS d_readStream;

	protected EgressRoom() {
		super("");
	}

	/**
	 * Field initializers do not run when a Serializable class is deserialized, so the capacity
	 * defaults (50, disabled) are set by hand before defaultReadObject. Values present in the
	 * stream then overwrite them.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		d_capacity = new ConstOccCount(50);
		d_capacityEnabled = false;
		in.defaultReadObject();
		// Fields missing from the stream are left null. They become an empty map,
		// SpeedModifier.DEFAULT and an empty tag set, so initData and readResolve can use them
		// without null checks.
		if(d_blockages == null) {
			d_blockages = new LinkedHashMap<>();
		}
		if(d_speedModifier == null) {
			d_speedModifier = SpeedModifier.DEFAULT;
		}
		if(d_tags == null) {
			d_tags = Collections.emptySet();
		}
		if(in instanceof MerlinOIS) {
			d_readStream = (MerlinOIS) in;
		}
	}

	/**
	 * Copies capacity, display state, material, results id, speed modifier and tags onto the new
	 * room. The callers set the name and geometry themselves.
	 */
	protected void initData(merlin.data.egress.geom.EgressRoom room) {
		room.setCapacity(d_capacity);
		room.setCapacityEnabled(d_capacityEnabled);

		room.setColor(getColor());
		room.setOpacity(getOpacity());
		room.setEnabled(isEnabled());

		room.setMaterial(d_material);
		room.setResultsId(getResultsId());
		room.setSpeedModifier(d_speedModifier);
		room.setOccTags(d_tags);
		room.setVisible(isVisible());
	}

	private Object readResolve() throws ObjectStreamException {
		merlin.data.egress.geom.EgressRoom room = new merlin.data.egress.geom.EgressRoom(getName());
		initData(room);
		// Starts with the geometry as read. It is swapped for the edited clone only if stripping
		// blockages changed at least one face.
		Model roomGeom = d_geometry;
		boolean needsCleanup = false;
		if(!d_blockages.isEmpty()) {
			// Strip the blocked face groups from a copy of the geometry
			Model newGeom = d_geometry.clone();
			boolean modified = false;
			for(Face face : newGeom.getFaces()) {
				modified |= face.removeGroupsIf(id -> d_blockages.containsKey(id));
			}

			// An unchanged clone is dropped and the original model is used. needsCleanup tells the
			// stream that the model passed on had groups removed.
			if(modified) {
				roomGeom = newGeom;
				needsCleanup = true;
			}
		}
		room.setModel(roomGeom);
		// Only rooms read through a MerlinOIS are registered. With a plain ObjectInputStream the
		// new room is returned with no registration.
		if(d_readStream != null) {
			d_readStream.addPre152Room(this,room,needsCleanup);
		}
		return room;
	}

	@Override
	public void getConnectors(Collection<? super IEgressConnector> connectors) {
	}

	@Override
	public Class<? extends IEgressObj>[] getTopoTypes() {
		return null;
	}

	@Override
	public Collection<? extends IEgressObj> getConnections() {
		return null;
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		return false;
	}

	@Override
	public void disconnectFrom(IEgressObj conn) {
	}

	@Override
	public void connectTo(IEgressObj conn) {
	}

	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException {
	}

	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
	}

	@Override
	public boolean updateTopo() {
		return false;
	}

	@Override
	public Point3d astarGetTestPoint() {
		return null;
	}

	@Override
	public Point3d astarProject(IEgressObj obj,Point3d p) {
		return null;
	}

	@Override
	public Point3d astarGetSharedPt(IEgressObj adj) {
		return null;
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return null;
	}

	@Override
	public void setGeom(IGeomNode geom) {
	}

	@Override
	public IGeomNode getGeom() {
		return null;
	}

	@Override
	public void getInfernoGeom(List<InfernoGeom> geoms,IMerlinDispProps dprops) {
	}

	@Override
	public Set<String> getOccTags() {
		return Collections.emptySet();
	}

	@Override
	public void setOccTags(Set<String> tags) {
	}
}
