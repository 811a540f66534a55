/*
 * Writes the animated and dynamic simulation objects to the vis stream. The header lists the ids
 * of objects that are animated but not dynamic. Each writeFrame call then records a creation block
 * for the dynamic objects added or removed since the last frame, followed by a state record for
 * every animated object. getGeom's filter bits decide which knowledge-base collections count as
 * animated or dynamic. Every record starts with writeGeomId's type code and id, after which
 * writeGeomFrame or writeGeomDesc adds a payload for that type, while d_geomTracker carries the
 * dynamic set from one frame to the next between beginUpdate and endUpdate.
 */
package inferno.sim.output;

import inferno.data2.ANode;
import inferno.data2.AnimatedGeom;
import inferno.data2.AppearanceMod;
import inferno.data2.AttractorSim;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.IAnimSrc;
import inferno.data2.Obscuration;
import inferno.data2.SpeedModifier;
import inferno.sim.CompositeCollections;
import inferno.sim.KB;
import inferno.sim.ObjectTracker;

import java.awt.Color;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Quat4d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.Sphere;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.theUtil;

/**
 * Writes animated and dynamic geometry to the vis file
 */
@SuppressWarnings("serial")
public class GeomVisWriter extends AVisWriter implements Serializable {
	static final long serialVersionUID = 1L;
	/** file format versions; the last one is current */
	private enum Version {
		V0,
		V1,
		V2,
		V3,
		V4,
		V5,
		V6,
		V7;
		
		/**
		 * The current version is the last constant, so with V7 last the protocol version passed to
		 * the header is 7; a new version is added by appending a constant.
		 */
		public static Version curr() { return values()[values().length - 1]; }
	};
	
	/**
	 * Ordinals are the type codes written by writeGeomId, from XFORM 0 through ATTRACTOR 7, so
	 * reordering or inserting constants changes the file format.
	 */
	private enum AnimType { XFORM, DOOR, BLOCKAGE, OBSCURATION, CAMERA, APPEARANCE_OP, ANIMATED_GEOM, ATTRACTOR; };
	private static final int FLAGS =		0;							//no flags need be set
	
	private static final int DEFAULT_DATA_BLOCK_SIZE = 2000;
	
	/**
	 * Holds the dynamic objects from earlier frames; writeFrame compares the current dynamic set
	 * against it.
	 */
	private final ObjectTracker<IAnimSrc, Void> d_geomTracker = new ObjectTracker<IAnimSrc, Void>();
	/**
	 * Buffers the creation records from writeCreationData, with a block size of 2000.
	 */
	private final InterleavedBlockWriter d_dataBlockWriter = new InterleavedBlockWriter(this, DEFAULT_DATA_BLOCK_SIZE);
	
	public GeomVisWriter(String filename) throws FileNotFoundException {
		super(filename, /*protoVersion*/ Version.curr().ordinal(), /*flags*/ FLAGS);
	}
	
	/**
	 * Fields are restored by default deserialization, and then the block writer's deserialize is
	 * called before the writer is used again.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		d_dataBlockWriter.deserialize();
	}
	
	@Override
	protected void writeCustomHeaderData(KB kb, DataOutputStream stream) throws IOException {
		// An identity set, so an object counts as dynamic only by reference, not by equals.
		Set<? extends IAnimSrc> dynamicObjs = new IdentityHashSet<>(getDynamicGeom(kb));
		// Obscurations and placed attractors are in both the animated and dynamic results, so
		// rejecting the dynamic set leaves nodes, blockages, security cameras and animated geoms;
		// appearance mods are dynamic only and never appear here.
		Collection<? extends IAnimSrc> animatedNodes = theUtil.filter(getAnimatedObjs(kb), Filters.reject(dynamicObjs, IAnimSrc.class)); 
		stream.writeInt(animatedNodes.size());
		for(IAnimSrc node : animatedNodes) {
			writeGeomId(stream, node);
		}
		
		// The block writer is initialised only after the header's id list has been written.
		d_dataBlockWriter.init();
	}
	/**
	 * True only when every bit of option is set: test(3, 1) is true, but test(2, 1) is false
	 * because 2 & 1 is 0.
	 */
	private static boolean test(int options, int option) { return (options & option) == option; }
	public static Collection<? extends IAnimSrc> getGeom(KB kb, int filters) {
		boolean animated = test(filters, FILTER_ACCEPT_ANIMATED);
		boolean dynamic = test(filters, FILTER_ACCEPT_DYNAMIC);
		List<Collection<? extends IAnimSrc>> group = new ArrayList<>();
		if (animated) {
			// Nodes with a negative animation id are left out of the animated set.
			group.add(theUtil.filter(kb.getNodes(), new Predicate<ANode>() {
				@Override
				public boolean test(ANode o) { return o.getAnimationId() >= 0; }
			}));
			group.add(kb.getBlockages());
			group.add(theUtil.filter(kb.getCameras(), new Predicate<Camera>() {
				@Override
				public boolean test(Camera o) { return o.get(Camera.PROP_SECURITY); }
			}));
			group.add(kb.getAnimatedGeoms().values());
		}
		// Obscurations and placed attractors that have a location are returned for either flag, so
		// they appear in both getAnimatedObjs and getDynamicGeom.
		if (animated || dynamic) {
			group.add(kb.getObscurations());
			group.add(theUtil.filter(kb.getAllAttractors(), attr -> attr.type.isPlaced && attr.getLocation() != null));
		}
		if (dynamic) {
			group.add(kb.getAppearanceMods());
		}
		return CompositeCollections.group(
				theUtil.toArray(group, Collection.class));
	}
	public static Collection<? extends IAnimSrc> getAllObjs(KB kb) { return getGeom(kb, FILTER_ACCEPT_ALL); }
	public static Collection<? extends IAnimSrc> getAnimatedObjs(KB kb) { return getGeom(kb, FILTER_ACCEPT_ANIMATED); }
	public static Collection<? extends IAnimSrc> getDynamicGeom(KB kb) { return getGeom(kb, FILTER_ACCEPT_DYNAMIC); }
	
	public void writeFrame(KB kb, double t) {
		DataOutputStream oos = getStream();
		
		try {
			// Both lists start empty on each frame; after beginUpdate they are written as this
			// frame's added and removed objects and then passed to endUpdate.
			List<IAnimSrc> added = new ArrayList<>();
			List<IAnimSrc> removed = new ArrayList<>();
			d_geomTracker.beginUpdate(getDynamicGeom(kb), added, removed);
			
			writeCreationData(t, added, removed);
			
			// Position in the main stream where this frame's state record begins; it is passed to
			// writeFrameIx together with the time.
			long frameix = getPos();
			
			//dispatch animation data into geom tracker writeback fn
			Collection<? extends IAnimSrc> animNodes = getAnimatedObjs(kb);
			// The state record goes to the main stream, while the creation data above went through
			// the block writer.
			writeGeomUpdate(oos, animNodes);
			
			writeFrameIx(t, frameix);
			
			d_geomTracker.endUpdate(removed);
			
		} catch(IOException e) {
			e.printStackTrace();
		}
	}//end writeFrame()
	
	protected void writeCreationData(double time, Collection<? extends IAnimSrc> added, Collection<? extends IAnimSrc> removed) throws IOException {
		// A frame with no dynamic change writes no creation record at all.
		if (added.isEmpty() && removed.isEmpty()) return;
		
		d_dataBlockWriter.beginWrite();
			DataOutputStream oos = new DataOutputStream(d_dataBlockWriter);
			// The status byte is written as 0 first and set to 1 only after both lists are
			// written, so if either list write throws, the byte stays 0.
			long statusPos = d_dataBlockWriter.getPos();
			oos.writeByte(0);//geom change occurred (placeholder)
			oos.writeFloat((float)time);
			writeGeomsAdded(oos, added);
			writeGeomsRemoved(oos, removed);
			// The end position is saved so that writing resumes there after the status byte is
			// patched, and endWrite sees the whole record.
			long curPos = d_dataBlockWriter.getPos();
		d_dataBlockWriter.setPos(statusPos);
			oos.writeByte(1);//geom change occurred (correct)
		d_dataBlockWriter.setPos(curPos);
		d_dataBlockWriter.endWrite();
	}//end writeCreationData()
	
	/**
	 * Writes the animation type and id of the given animation source.
	 * @param stream
	 * @param animObj
	 * @throws IOException
	 */
	public static void writeGeomId(DataOutputStream stream, IAnimSrc animObj) throws IOException {
		if (animObj instanceof ANode) {
			ANode node = (ANode) animObj;
			// Doors and other nodes both use the node's animation id, but their type code decides
			// whether writeGeomFrame writes an open byte or a transform.
			AnimType type = node.isDoor()
					? AnimType.DOOR
					: AnimType.XFORM;
			stream.writeInt(type.ordinal());
			stream.writeInt(node.getAnimationId());
		
		} else if (animObj instanceof Blockage) {
			Blockage blkg = (Blockage) animObj;
			stream.writeInt(AnimType.BLOCKAGE.ordinal());
			stream.writeInt(blkg.id);
		} else if (animObj instanceof Obscuration) {
			Obscuration obsc = (Obscuration) animObj;
			stream.writeInt(AnimType.OBSCURATION.ordinal());
			stream.writeInt(obsc.id);
		
		} else if (animObj instanceof Camera) {
			Camera cam = (Camera) animObj;
			stream.writeInt(AnimType.CAMERA.ordinal());
			stream.writeInt(cam.getId());
		
		} else if (animObj instanceof AppearanceMod) {
			AppearanceMod appMod = (AppearanceMod) animObj;
			stream.writeInt(AnimType.APPEARANCE_OP.ordinal());
			stream.writeInt(appMod.getId());
			
		} else if (animObj instanceof AnimatedGeom) {
			AnimatedGeom ag = (AnimatedGeom) animObj;
			stream.writeInt(AnimType.ANIMATED_GEOM.ordinal());
			// Animated geoms write their results id as an 8-byte long, while every other type
			// writes a 4-byte int.
			stream.writeLong(ag.resultsId);
			
		} else if (animObj instanceof AttractorSim) {
			AttractorSim attr = (AttractorSim) animObj;
			stream.writeInt(AnimType.ATTRACTOR.ordinal());
			stream.writeInt(attr.getId());
		} else {
			// With assertions disabled, an unknown source writes no bytes.
			assert false: "Unknown animation source: " + animObj.getClass().getSimpleName();
		}
	}
	
	/** Writes geom properties whose values have potentially changed.
	 * @param oos
	 * @param animNodes
	 * @throws IOException
	 */
	public static void writeGeomUpdate(DataOutputStream oos, Collection<? extends IAnimSrc> animNodes) throws IOException {
		// The count comes first, followed by that many records, each an id plus a payload.
		oos.writeInt(animNodes.size());
		for(IAnimSrc node : animNodes) {
			writeGeomFrame(oos, node);
		}
	}
	
	protected static void writeGeomFrame(DataOutputStream oos, IAnimSrc obj) throws IOException {
		writeGeomId(oos, obj);
		if (obj instanceof ANode) {
			ANode anode = (ANode) obj;
			if (anode.isDoor()) {
				// Writes 1 when the door is not physically closed and 0 when it is.
				byte open = anode.isPhysicallyClosed()
						? (byte) 0
						: (byte) 1;
				oos.writeByte(open);
			} else {
				Vector3d offset = anode.getAnimOffset();
				Quat4d rot = anode.getAnimRot();
				
				// The transform payload is 7 floats, 28 bytes in all: offset x, y and z, then
				// rotation x, y, z and w.
				write(oos, offset);
				write(oos, rot);
			}
		} else if (obj instanceof Blockage) {
			Blockage blkg = (Blockage) obj;
			SpeedModifier smod = blkg.getSpeedModifier();
			// An inactive blockage is written with the identity modifier, whatever modifier it
			// holds.
			if (!blkg.isActive()) smod = SpeedModifier.IDENTITY;
			oos.writeByte((byte)smod.type.ordinal());
			oos.writeFloat((float) smod.value);
		} else if (obj instanceof Obscuration) {
			Obscuration obsc = (Obscuration) obj;
			byte active = obsc.active
					? (byte) 1
					: (byte) 0;
			oos.writeByte(active);
			Color c = obsc.color;
			// Each channel of 0 to 255 is cast to a byte, so a value of 200 is stored as the bit
			// pattern of -56.
			oos.writeByte((byte) c.getRed());
			oos.writeByte((byte) c.getGreen());
			oos.writeByte((byte) c.getBlue());
			oos.writeFloat((float) obsc.density);
		} else if (obj instanceof Camera) {
			Camera cam = (Camera) obj;
			// Which write overload handles each camera property depends on the static type that
			// Camera.get returns for it.
			write(oos, cam.get(Camera.PROP_LOC));
			write(oos, cam.get(Camera.PROP_REF));
			write(oos, cam.get(Camera.PROP_UP));
			oos.writeFloat(cam.get(Camera.PROP_ZOOM).floatValue());
			write(oos, cam.get(Camera.PROP_ZOOM_LOC));
		} else if (obj instanceof AnimatedGeom) {
			AnimatedGeom ag = (AnimatedGeom) obj;
			oos.writeBoolean(ag.isVisible());
		} else if (obj instanceof AttractorSim) {
			AttractorSim attr = (AttractorSim) obj;
			write(oos, attr.getLocation().p);
			oos.writeFloat((float) attr.getInfluence());
		}
	}
	
	/**
	 * Each coordinate is narrowed from double to float.
	 */
	private static void write(DataOutputStream oos, Tuple3d p) throws IOException {
		oos.writeFloat((float)p.x);
		oos.writeFloat((float)p.y);
		oos.writeFloat((float)p.z);
	}
	private static void write(DataOutputStream oos, Tuple2d p) throws IOException {
		oos.writeFloat((float)p.x);
		oos.writeFloat((float)p.y);
	}
	private static void write(DataOutputStream oos, Quat4d rot) throws IOException {
		oos.writeFloat((float)rot.x);
		oos.writeFloat((float)rot.y);
		oos.writeFloat((float)rot.z);
		oos.writeFloat((float)rot.w);
	}
	
	public static void writeGeomsAdded(DataOutputStream oos, Collection<? extends IAnimSrc> objs) throws IOException {
		oos.writeInt(objs.size());
		for(IAnimSrc obj : objs) {
			writeGeomDesc(oos, obj);
		}
	}
	
	public static void writeGeomDesc(DataOutputStream oos, IAnimSrc obj) throws IOException {
		writeGeomId(oos, obj);
		if (obj instanceof Obscuration) {
			writeGeomDesc(oos, (Obscuration) obj);
		} else if (obj instanceof AppearanceMod) {
			writeGeomDesc(oos, (AppearanceMod) obj);
		} else if (obj instanceof AttractorSim) {
			writeGeomDesc(oos, (AttractorSim) obj);
		}
	}
	private static void writeGeomDesc(DataOutputStream oos, Obscuration obsc) throws IOException {
		// The floor name is written as UTF-16 chars followed by a zero char as a terminator.
		oos.writeChars(obsc.floorName); oos.writeChar(0);
		float[] comps = new float[3];
		// Unlike the frame record, which writes 0 to 255 bytes, the description writes the colour
		// components as floats.
		obsc.color.getColorComponents(comps);
		oos.writeFloat(comps[0]);
		oos.writeFloat(comps[1]);
		oos.writeFloat(comps[2]);
		oos.writeFloat((float)obsc.density);
	}
	private static void writeGeomDesc(DataOutputStream oos, AppearanceMod appMod) throws IOException {
		oos.writeInt(appMod.type.ordinal());
		// Region code 0 is followed by the centre as three floats and then the radius; any other
		// region writes -1 and no geometry.
		if (appMod.region instanceof Sphere) {
			Sphere sphere = (Sphere) appMod.region;
			final int TYPE_SPHERE = 0;
			oos.writeInt(TYPE_SPHERE);
			write(oos, sphere.center);
			oos.writeFloat((float)sphere.radius);
		} else {
			//only spheres are supported
			oos.writeInt(-1);
		}
	}
	private static void writeGeomDesc(DataOutputStream oos, AttractorSim attr) throws IOException {
		oos.writeInt(attr.getRootId());
		oos.writeLong(attr.getResultsId());
	}
	
	public static void writeGeomsRemoved(DataOutputStream oos, Collection<? extends IAnimSrc> objs) throws IOException {
		// Removed objects are identified only by their type and id, with no payload.
		oos.writeInt(objs.size());
		for(IAnimSrc obj : objs) {
			writeGeomId(oos, obj);
		}
	}
	
	/**
	 * Bit flags for getGeom that can be combined with OR, as FILTER_ACCEPT_ALL does to give 3.
	 */
	public static final int FILTER_ACCEPT_ANIMATED = 0x01;
	public static final int FILTER_ACCEPT_DYNAMIC = 0x02;
	public static final int FILTER_ACCEPT_ALL = FILTER_ACCEPT_ANIMATED | FILTER_ACCEPT_DYNAMIC;
}//end class
