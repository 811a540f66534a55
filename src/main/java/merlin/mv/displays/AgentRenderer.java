/*
 * Java handle for a renderer implemented natively. Each public operation is sent through
 * Native.manager as a Methods index plus arguments, and results are read back through a callback.
 * Display collections are flattened into Object arrays after their counts, and the parallel
 * selection and animation arrays must match the display count. Picking keeps only AgentDisplay
 * hits and reports them as faces to the picking collectors. It uses the camera from the supplier
 * given to the constructor.
 */
package merlin.mv.displays;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.io.nativexfer.NativeArrayInfo;
import thunderheadeng.io.nativexfer.NativeManager;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.IRenderable;
import thunderheadeng.scene3d.nativebuffered.Object3D;
import thunderheadeng.scene3d.nativebuffered.PrimTransformAnim;
import thunderheadeng.scene3d.nativebuffered.nb3dUtil;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.util.Pair;

public class AgentRenderer extends Object3D implements IRenderable, IPickable {
	private static final long serialVersionUID = -408220214156251269L;

	/**
	 * exec sends method.ordinal(), so the order of these constants fixes the numbers the native
	 * side receives.
	 */
	private enum Methods {
		addAgents,
		removeAgents,
		agentsUpdated,
		updateAgentSelection,
		updateAgentXformAnims,

		setAgentType,
		setAgentColorBy, forceImmediateMode, enableHardwareSkinning, setVBSize, pickAgent,
		getAgentBoundingBox, updateAnims, notifyAnimDatabaseModified;
	}

	/**
	 * Flags passed to agentsUpdated to say whether the change was general or visibility only.
	 */
	public static final int CHANGE_GENERAL = 1;
	public static final int CHANGE_VISIBILITY = 2;

	public static final int ET_MD5_GENERIC = 0;
	public static final int ET_MD5_CASUAL = 1;
	public static final int ET_SIMPLE_DISKS = 2;
	public static final int ET_SIMPLE_SPHERES = 3;
	public static final int ET_SIMPLE_CYL = 4;

	public static final int AGENTS_COLOR_BY_DEFAULT = 0;
	public static final int AGENTS_COLOR_BY_GROUP = 1;
	public static final int AGENTS_COLOR_BY_GROUP_TEMPLATE = 2;
	public static final int AGENTS_COLOR_BY_BEHAVIOR = 3;
	public static final int AGENTS_COLOR_BY_PROFILE = 4;
	public static final int AGENTS_COLOR_BY_OCC_COLOR = 9;

	static {
		// Registers the native-buffered types once, when the class loads.
		nb3dUtil.registerTypes();
	}

	/**
	 * Read at each pick, so picking uses whatever camera the supplier returns at that moment.
	 */
	private Supplier<Camera> d_getCamera;

	/** Create an instance.
	 * 
	 * @param getCamera Supplies the camera used for picking. */
	public AgentRenderer(Supplier<Camera> getCamera) {
		this.d_getCamera = getCamera;
	}

	public Class<?> resolveNativeClass() {
		return AgentRenderer.class;
	}

	private void exec(Methods method, Object... args) {
		Native.manager.execMethod(AgentRenderer.class, this, method.ordinal(), args);
	}

	@SuppressWarnings("unchecked")
	private <T> T exec(Methods method, Function<NativeManager, T> get, Object... args) {
		// The callback reads the result from the NativeManager; the cast to T is unchecked.
		return (T)Native.manager.exec(AgentRenderer.class, this, method.ordinal(), get, args);
	}

	public AABox getBoundingBox(Collection<AgentDisplay> agents) {
		if (agents.isEmpty())
			return new AABox();

		AgentDisplay[] arr = agents.toArray(new AgentDisplay[agents.size()]);

		// Six floats are read in order: the first three and the last three go to the AABox
		// constructor as its two triples. The display count is sent before the array.
		return exec(Methods.getAgentBoundingBox,
				m -> new AABox(
						m.readFloat(), m.readFloat(), m.readFloat(),
						m.readFloat(), m.readFloat(), m.readFloat()),
				arr.length, arr);
	}

	public void addDisplays(Collection<? extends AAgentDisplay> disps) {
		Object[] adisps = disps.toArray(new Object[disps.size()]);
		// The count is sent before the display array, the same layout used by removeDisplays.
		exec(Methods.addAgents, disps.size(), adisps);
	}

	public void removeDisplays(Collection<? extends AAgentDisplay> disps) {
		Object[] adisps = disps.toArray(new Object[disps.size()]);
		exec(Methods.removeAgents, disps.size(), adisps);
	}

	public void agentsUpdated(Collection<? extends AAgentDisplay> disps, int changes) {
		Object[] adisps = disps.toArray(new Object[disps.size()]);
		// The change flags come first, then the count and the displays.
		exec(Methods.agentsUpdated, changes, adisps.length, adisps);
	}

	public void updateAgentSelection(Collection<? extends AAgentDisplay> disps, boolean[] selection) {
		// Display count and selection length must match, since both are sent as parallel arrays.
		assert (disps.size() == selection.length);
		Object[] adisps = disps.toArray(new Object[disps.size()]);
		exec(Methods.updateAgentSelection, adisps.length, adisps,
				selection.length, selection);
	}

	public void updateAgentXformAnims(Collection<? extends AAgentDisplay> disps, PrimTransformAnim[] anims) {
		assert (disps.size() == anims.length);
		Object[] adisps = disps.toArray(new Object[disps.size()]);
		exec(Methods.updateAgentXformAnims, adisps.length, adisps,
				anims.length, anims);
	}

	public void updateAnims() {
		exec(Methods.updateAnims);
	}

	public void notifyAnimDatabaseModified() {
		exec(Methods.notifyAnimDatabaseModified);
	}

	/** Set the agent type to be displayed.
	 * 
	 * @param type - ET_* */
	public void setAgentType(int type) {
		exec(Methods.setAgentType, type);
	}

	/** Set how agents are colored.
	 * 
	 * @param type - AGENTS_COLOR_BY_* */
	public void setAgentColorBy(int type) {
		exec(Methods.setAgentColorBy, type);
	}

	public void forceImmediate(boolean force) {
		exec(Methods.forceImmediateMode, force);
	}

	public void enableHardwareSkinning(boolean enableVP10, boolean enableGLSL140) {
		exec(Methods.enableHardwareSkinning, enableVP10, enableGLSL140);
	}
	
	public void setMaxVBSize(long maxSize) {
		exec(Methods.setVBSize, maxSize);
	}

	/**
	 * Adds nothing, so agents never appear in getAll results.
	 */
	public void getAll(Consumer<Object> result, IIsectFilter filter) {
		// no-op
	}

	@Override
	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box) {
		// Returns at once when the filter rejects egress agents as a pick type.
		if (!filter.acceptPickObjType(EgressAgent.class))
			return;

		List<AgentDisplay> picks = pickAgents(box);
		for (AgentDisplay disp : picks) {
			if (filter.acceptGeomType(disp.getAgent(), GeomType.FACE) && filter.acceptPickObject(disp.getAgent())) {
				// Each accepted agent is added as a face with index -1, a lazily built origin and
				// +Z pair, and no elements. A CancelObjectPicking for one agent is ignored and the
				// loop goes on to the next.
				try {
					result.addFace(
							disp.getAgent(),
							-1,
							() -> new Pair<>(GeomConstants.PNT3D_ORIGIN, GeomConstants.VEC3D_ZPOS),
							IPrimElements.NONE,
							IPrimProps.DEF);
				} catch (CancelObjectPicking e) {
				}
			}
		}
	}

	@Override
	public void pickPoints(
			IIsectCollector isects,
			IIsectFilter filter,
			Point3d rayBegin,
			Vector3d rayDirN,
			double maxDist,
			ITest<AABox> tester) {
		if (!filter.acceptPickObjType(EgressAgent.class))
			return;

		Point3d origin = rayBegin;
		Vector3d dir = rayDirN;
		double length = maxDist;
		Pair<AgentDisplay, Double> pick = pickAgent(origin, dir, length);

		if (pick != null && filter.acceptGeomType(pick.v1.getAgent(), GeomType.FACE) && filter.acceptPickObject(pick.v1.getAgent())) {
			// Hit point = rayBegin + rayDirN × distance; for example begin (0,0,0), direction
			// (1,0,0) and distance 2.5 give (2.5,0,0).
			Point3d pickPoint = Util3D.add(rayBegin, Util3D.scale(rayDirN, pick.v2));
			isects.addFace(
					pick.v1.getAgent(),
					pickPoint,
					-1,
					null,
					() -> GeomConstants.VEC3D_ZPOS,
					IPrimElements.NONE,
					IPrimProps.DEF);
		}
	}

	private Pair<AgentDisplay, Double> pickAgent(Point3d origin, Vector3d dir, double length) {
		Pair<AAgentDisplay, Double> result = exec(Methods.pickAgent,
				m -> new Pair<>((AAgentDisplay)m.read(), m.readDouble()),
				origin, dir, length, d_getCamera.get());
		// A hit on another display type, or none at all (no answer without a native renderer),
		// is treated as no pick.
		if (result == null || !(result.v1 instanceof AgentDisplay))
			return null;
		return new Pair<>((AgentDisplay)result.v1, result.v2);
	}

	private List<AgentDisplay> pickAgents(ConvexHull box) {
		// Locks the shared write buffer around the direct native call; the finally block unlocks
		// it on every exit.
		Native.manager.lockWriteBuffer();
		try {
			// Four doubles per plane (x, y, z, w); for example six planes give 24 values.
			double[] coords = new double[4 * box.getPlanes().length];
			int ix = 0;
			for (Plane3d plane : box.getPlanes()) {
				coords[ix++] = plane.x;
				coords[ix++] = plane.y;
				coords[ix++] = plane.z;
				coords[ix++] = plane.w;
			}

			// The native call finds the renderer and camera by their keys and returns an array
			// that is read back through Native.manager.
			NativeArrayInfo result = pickAgentsBox(getKey(), d_getCamera.get().getKey(), coords);
			List<Object> objs = result.toList(Native.manager);

			// Hits on other display types are dropped.
			return objs.stream()
					.filter(o -> o instanceof AgentDisplay)
					.map(o -> (AgentDisplay)o)
					.collect(Collectors.toList());
		} finally {
			Native.manager.unlockWriteBuffer();
		}
	}

	private native NativeArrayInfo pickAgentsBox(int rendererKey, int cameraKey, double[] coords);
}
