/*
 * Places a new agent with the mouse. Hovering snaps the pending agent to a point in a room through
 * Constraint, and a left press fixes that location. Dragging with the left button turns the agent
 * toward the cursor, and releasing the left button creates the agent and ends the tool. A
 * right-button release cancels instead. The pending agent lives in the AgentDropper returned by
 * props(), which is reset on activate and on cancel. Each update is wrapped in pause/resume so the
 * change is applied as one batch.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.builders.AgentDropper;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.mv.ModelView;
import merlin.util.MerlinUtil;

import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.CachedFunction;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class NewAgentTool extends MerlinTool<AgentDropper>
{
	/**
	 * Model data. Constraint takes a read lock on it while it looks up rooms for snap points.
	 */
	private final MerlinData d_md;
	
	public NewAgentTool(ModelView mv)
	{
		// Func routes mouse events back into updateLocation, updateOrentation and the builder.
		super(mv, new Func());
		d_md = mv.getData();
		setSnapInfo(SnapMode.FILTERED_TWO_PASS, new DefaultFilter());
	}
	
	/**Update the agent's orientation based on the location of the agent and the mouse location.*/
	private void updateOrentation()
	{
		props().pause();
			UnitPoint3D agentLocation = props().getLocation();
			Point3d mouseLocation = getP1().getFinalSnapLocation();
			// With no final snap, the raw reference snap still gives a direction to face, so
			// orientation keeps following the cursor.
			if(mouseLocation == null)
				//no snap location, use the reference point
				mouseLocation = getP1().referenceSnap;
			// The angle runs from the agent location, converted to Geometry.LENGTH_UNIT, toward
			// the mouse point.
			UnitDouble newOrient = GeomUtil.getOccOrient(agentLocation.getPoint3dValue(Geometry.LENGTH_UNIT), mouseLocation);
			props().setOrientation(newOrient);
		props().resume();
	}

	/**A {@link ISnapConstraint} that maps points in space to a room.
	*/
	public class Constraint implements ISnapConstraint
	{

		@Override
		public Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable validateProgress, Point3d rayBegin, Vector3d rayDir)
		{
			// Ray snapping yields no result, so rooms are matched only through the point-snapping
			// methods below.
			return null;
		}

		@Override
		public Collection<IsectInfo> snapPoint(Runnable validateProgress, Point3d p)
		{
			// The read lock is held for the whole room search so the model cannot change between
			// lookups.
			try(MerlinData.ReadLock lock = d_md.lockRead())
			{
				final AgentDropper props = props();
				// An infinite search distance lets a room at any range match. A null result means
				// no room exists, and the point gives no snap.
				Pair<IEgressOccupiable, UnitPoint3D> roomLoc = props.findRoom(MerlinUtil.getUPoint3D(p), Double.POSITIVE_INFINITY);
				if(roomLoc == null)
					return null;
				else
					return Collections.singleton(new IsectInfo(GeomType.FACE, roomLoc.v1, roomLoc.v2.getPoint3dValue(Geometry.LENGTH_UNIT)));
			}
		}

		@Override
		public Collection<IsectInfo> snapPoint(Runnable validateProgress, Collection<IsectInfo> snaps, Vector3d projectionDir)
		{
			try(MerlinData.ReadLock lock = d_md.lockRead())
			{
				final AgentDropper props = props();
				// Each incoming snap is replaced by the room point found for it. validateProgress
				// runs once per snap before its search.
				Collection<IsectInfo> mapped = theUtil.map(snaps, new CachedFunction<IsectInfo, IsectInfo>(
						ii -> {
							validateProgress.run();
							Pair<IEgressOccupiable, UnitPoint3D> roomLoc = props.findRoom(MerlinUtil.getUPoint3D(ii.isectPoint), Double.POSITIVE_INFINITY);
							if(roomLoc == null)
								return null;
							else
								return new IsectInfo(GeomType.FACE, roomLoc.v1, roomLoc.v2.getPoint3dValue(Geometry.LENGTH_UNIT));
						}));
				// Snaps that found no room were mapped to null and are dropped here, so the result
				// can be empty.
				return theUtil.filter(mapped, Objects::nonNull);
			}
		}

		public ISnapConstraint transform(Matrix4d xform)
		{
			// The matrix is ignored and the same constraint is returned.
			return this;
		}

	}
	
	/**Update the agent's location by using snapping data to find a room.*/
	private void updateLocation()
	{
		props().pause();
			//snap to a room point, falling back to the reference point with no room
			Runnable selectRoomPoint = () ->
			{
				IsectInfo result = getP1().getFinalSnap();
				// A final snap carrying a room places the agent in that room. Otherwise the agent
				// is placed at the reference snap with no room.
				if(result != null && result.obj instanceof IEgressOccupiable)
					props().setLocation((IEgressOccupiable)result.obj, new UnitPoint3D(result.isectPoint, Geometry.LENGTH_UNIT));
				else
				{
					// Snaps come through Constraint, which only yields room objects, so the only
					// other expected case is no snap at all.
					assert result == null: "result should be null or have an IEgressOccupiable as the object";
					props().setLocation(null, new UnitPoint3D(getP1().referenceSnap, Geometry.LENGTH_UNIT));
				}
			};
			selectRoomPoint.run();
		props().resume();
	}
	
	@Override
	public boolean cancel()
	{
		// The base cancel runs first, then the dropper is reset so the next placement starts from
		// empty state.
		boolean canceled = super.cancel();
		props().reset();
		return canceled;
	}
	
	@Override
	public void activate()
	{
		super.activate();
		// Resetting after activation clears any agent left pending from an earlier use of the
		// tool.
		props().reset();
	}

	///Mouse handling for the tool.
	protected static class Func extends AToolFunction<NewAgentTool>
	{

		@Override
		public Cursor getCursor(NewAgentTool tool)
		{
			return null;
		}

		@Override
		public void mousePressed(NewAgentTool tool, MouseEvent e)
		{
			// Only a left press fixes the location. Other buttons leave the pending agent as it
			// is.
			if(e.getButton() != MouseEvent.BUTTON1)
				return;
			tool.updateLocation();
		}

		@Override
		public void mouseDragged(NewAgentTool tool, MouseEvent e)
		{
			// Orientation changes only during a left drag that has moved past tolerance 0, so a
			// plain click keeps the current orientation.
			if(!tool.isDragging(MouseEvent.BUTTON1) || !tool.dragAboveTolerance(0))
				return;
			tool.updateOrentation();
		}

		@Override
		public void mouseReleased(NewAgentTool tool, MouseEvent e)
		{
			// A right release abandons the pending agent without creating it.
			if(e.getButton() == MouseEvent.BUTTON3)
			{
				tool.cancel();
				return;
			}
			if(e.getButton() != MouseEvent.BUTTON1)
				return;
			// The agent is created from the current location and orientation, then the tool
			// finishes.
			tool.props().createAndAddAgent(e.getComponent());
			tool.finish();
		}

		@Override
		public void mouseMoved(NewAgentTool tool, MouseEvent e)
		{
			// While hovering, the pending agent follows the room point under the cursor.
			tool.updateLocation();
		}
		
		@Override
		public ISnapConstraint getSnapConstraint(NewAgentTool tool)
		{
			// During a left drag no constraint is returned, so orientation uses unconstrained snap
			// points rather than room points.
			return tool.isDragging(MouseEvent.BUTTON1) ? null : tool.new Constraint();
		}
		
	}

}
