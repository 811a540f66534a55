/*
 * Supplies the 3D view's picking scene. Each beginPicking call creates a Session that captures the
 * camera and wireframe tester. The session's begin and end calls hold a nested, counted read lock
 * on the data, and every other call asserts that the lock is held. getPickConfigs returns an
 * unclipped EgressConfig followed by one or more ImportConfigs. Both route their find calls
 * through Session.find: EgressConfig takes the agent renderer, extra snaps and geometry not
 * clipped by floors, while each ImportConfig takes only floor-clipped geometry. The remaining
 * methods decide visibility, occlusion and pick priority.
 */
package merlin.mv.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.geom.GeomLocator;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.Snappers.GridSnapper;
import merlin.mv.displays.AgentRenderer;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickConfig;
import thunderheadeng.scene3d.picking.IPickRoot;
import thunderheadeng.scene3d.picking.IPickSession;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.tools.IAdvancedTool;
import thunderheadeng.util.theUtil;

public class MerlinPickRoot implements IPickRoot
{
	/**
	 * Each entry's index is its priority, and lower wins. An object that matches several entries
	 * takes the earliest index, and one that matches none gets 9, the array length, so it ranks
	 * below everything listed.
	 */
	private static final Class[] PICK_PREFS = { IHandle.class,
			IBehaviorAction.class, Attractor.class, IQueueElement.class,
			OccTarget.class, EgressBlockage.class, IEgressConnector.class,
			EgressCorridor.class, IEgressComp.class, };

	private final MerlinData d_data;
	private final ModelView d_mv;
	private final AgentRenderer d_renderer;

	public MerlinPickRoot(MerlinData md, ModelView mv, AgentRenderer renderer)
	{
		d_data = md;
		d_mv = mv;
		d_renderer = renderer;
	}

	@Override
	public IPickSession beginPicking()
	{
		return new Session();
	}

	private class Session implements IPickSession
	{
		/**
		 * Captured once per session, so the grid rule in isOcclusionTarget uses the camera that
		 * was current when the session was created.
		 */
		private final Camera d_camera;
		private final Predicate<Object> d_isWireframe;
		/**
		 * Nesting depth of begin calls; the read lock is held exactly while this is above zero.
		 */
		private int d_active = 0;
		private MerlinData.ReadLock d_lock = null;

		public Session()
		{
			d_camera = d_mv.getMainView().getCamera();
			d_isWireframe = d_mv.getDisplayManager().getWireframeTester();
		}

		@Override
		public boolean isActive()
		{
			return d_active > 0;
		}

		@Override
		public void begin()
		{
			// Only the outermost begin takes the lock; nested begins just raise the count, so the
			// lock is never taken twice.
			if (d_active++ == 0)
			{
				assert d_lock == null;
				d_lock = d_data.lockRead();
			}
		}

		@Override
		public void end()
		{
			// The lock is closed only when the last matching end brings the count back to zero, so
			// each begin must be paired with one end.
			if (--d_active == 0)
			{
				assert d_lock != null;
				d_lock.close();
				d_lock = null;
			}
		}

		@Override
		public IPickConfig[] getPickConfigs()
		{
			assert isActive();

			List<IPickConfig> configs = new ArrayList();
			// The egress config is always first in the returned array, ahead of any floor configs.
			configs.add(new EgressConfig());

			// Each visible floor gets a config clipped to its region. If none
			// of those regions clip anything, a single unclipped config is
			// used instead.
			boolean allVisible = true;

			List<IPickConfig> floorConfigs = new ArrayList();
			for (Floor floor : d_data.floors.getMembers(Floor.class))
			{
				if (floor.isVisible())
				{
					ConvexHull clip = d_data.floors.getClippingRegion(floor);
					floorConfigs.add(new ImportConfig(clip));
					// With no visible floors the loop adds nothing and allVisible stays true,
					// giving one unclipped ImportConfig. With two visible floors where one clip
					// limits anything, both floor configs are used, for three configs in total.
					allVisible = allVisible & clip.acceptsAll();
				}
			}

			if (allVisible)
			{
				// A hull with no bounding planes, so floor-clipped geometry is searched once with
				// no clipping instead of once per floor.
				configs.add(new ImportConfig(new ConvexHull(new Plane3d[0])));
			}
			else
			{
				configs.addAll(floorConfigs);
			}

			return theUtil.toArray(configs, IPickConfig.class);
		}

		@Override
		public boolean isVisible(IPickConfig config, Object o)
		{
			assert isActive();

			// See if this is a visible item
			if (d_mv.getManipMgr().isManipulating()
					&& (o instanceof IHandle || d_mv.getManipMgr().isManipulating(o)))
				return false;
			return d_data.isVisible(o);
		}

		@Override
		public boolean isWireframe(IPickConfig config, Object o)
		{
			assert isActive();
			return d_isWireframe.test(o);
		}

		@Override
		public boolean isOcclusionTarget(Object o, boolean occludeGuides)
		{
			assert isActive();

			// Handles are not occlusion targets while an agent is being
			// manipulated.
			if (o instanceof IHandle
					&& d_mv.getManipMgr().getCurrentManipObj() instanceof EgressAgent)
				return false;

			if (occludeGuides)
				return true;

			// In non-perspective views the grid never occludes, so items behind it stay pickable.
			if (o instanceof GridSnapper)
			{
				// The grid is only an occlusion target in perspective views.
				return d_camera instanceof PerspectiveCamera;
			}

			// Ignore other possible occluding items:
			return !(o instanceof ISnapConstraint);
		}

		@Override
		public boolean isOcclusionSource(Object o)
		{
			assert isActive();

			// Do not occlude other items with handles.
			if (o instanceof IHandle)
				return false;

			// Everything else ok.
			return true;
		}

		@Override
		public int compare(Object o1, Object o2)
		{
			assert isActive();
			// Returns the difference of two PICK_PREFS indices, each from 0 to 9, so it cannot
			// overflow. A negative result means o1 is preferred; for example, an IHandle against
			// an EgressBlockage gives 0 - 5 = -5.
			int diff = getClassPreference(o1) - getClassPreference(o2);
			return diff;
		}

		/** Lower # == better priority. */
		private int getClassPreference(Object obj)
		{
			for (int m = 0; m < PICK_PREFS.length; ++m)
				if (PICK_PREFS[m].isInstance(obj))
					return m;
			return PICK_PREFS.length;
		}

		private double getVolume(Object o)
		{
			if (o instanceof IMerlinGeomSrc)
			{
				AABox bounds = ((IMerlinGeomSrc) o).getBounds();
				return bounds != null ? bounds.volume(2.220446049250313e-16)
						: Double.MAX_VALUE;
			}
			else
			{
				return Double.MAX_VALUE;
			}
		}

		/**
		 * The md argument is not used; the answer comes from the display manager alone.
		 */
		public boolean isFloorFilteredGeom(MerlinData md, Object object)
		{
			// Whether the object is clipped by floors in the display.
			return d_mv.getDisplayManager().isClippedByFloor(object);
		}

		@Override
		public void pickPoints(IPickable obj, IIsectCollector isects,
				IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN,
				double maxDist, ITest<AABox> tester)
		{
			assert isActive();
			// Picks against the view's current display properties, so what can be hit follows how
			// items are drawn.
			obj.pickPoints(isects, filter, rayBegin, rayDirN, maxDist, tester,
					d_mv.getDisplayProps());
		}

		@Override
		public void pickBox(IPickable obj, IBoxCollector result,
				IIsectFilter filter, ConvexHull region)
		{
			assert isActive();
			obj.pickBox(result, filter, region, d_mv.getDisplayProps());
		}

		@SuppressWarnings("unchecked")
		private void findAdditionalSnaps(ITest<AABox> test,
				IResult<IPickable> result)
		{
			// The angled snap basis is supplied lazily from the current tool, and is null when
			// that tool is not an IAdvancedTool.
			IPickSession.findAdditionalSnaps(test, result, d_camera,
					d_mv.getManipMgr().isManipulating(), () ->
					{
						Tool tool = d_mv.getTools().getCurrentTool();
						if (tool instanceof IAdvancedTool)
							return ((IAdvancedTool) tool).getAngledSnapBasis();
						else
							return null;
					});
		}

		@SuppressWarnings("unchecked")
		public void find(ITest<AABox> test, IResult<IPickable> result,
				boolean quick, boolean filterByFloor)
		{
			assert isActive();

			GeomLocator locator = d_data.geomLocation.getLocator();
			IResult<IPickable> baseResult = result;
			// Passes on only IPickable objects whose floor-clipped status equals filterByFloor.
			// Each located object therefore reaches either the egress config or the import
			// configs, never both.
			IResult<IDisplayableGeomSrc> fresult = (obj, ctmt) ->
			{
				if (obj instanceof IPickable
						&& filterByFloor == isFloorFilteredGeom(d_data, obj))
					baseResult.mark((IPickable) obj, ctmt);
			};

			int options = 0;

			// Quick searches pass locator option 4.
			if (quick)
				options |= 4;

			locator.find(test, fresult, options);
		}

		/**
		 * Config for imported geometry, limited to a clipping region.
		 */
		private class ImportConfig implements IPickConfig
		{
			/**
			 * A clipping region for one floor, or an empty hull when nothing needs clipping.
			 */
			private final ConvexHull d_clip;

			public ImportConfig(ConvexHull ch)
			{
				d_clip = ch;
			}

			@Override
			public ConvexHull getClippingRegion()
			{
				return d_clip;
			}

			@Override
			public void find(ITest<AABox> test, IResult<IPickable> result,
					boolean quick)
			{
				// Always searches floor-clipped geometry only.
				Session.this.find(test, result, quick, true);
			}
		}

		private class EgressConfig implements IPickConfig
		{
			@Override
			public ConvexHull getClippingRegion()
			{
				// A new hull with no planes on each call, so egress picking is never clipped.
				return new ConvexHull(new Plane3d[0]);
			}

			@Override
			@SuppressWarnings("unchecked")
			public void find(ITest<AABox> test, IResult<IPickable> result,
					boolean quick)
			{
				// The agent renderer is marked as intersecting whatever the test is, so agents are
				// always offered for point and box picking. Additional snaps and geometry not
				// clipped by floors follow.
				result.mark(d_renderer, Containment.INTERSECTS);

				findAdditionalSnaps(test, result);
				Session.this.find(test, result, quick, false);
			}
		}
	}
}
