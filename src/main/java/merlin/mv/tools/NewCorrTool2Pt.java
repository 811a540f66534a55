/*
 * Builds a corridor in steps tracked by the builder's getCurrentStep. In step 0, hovering and a
 * left press place point 0 from the first snap. In step 1, a left drag sets point 1 from the first
 * snap that makes the start points valid, and the release commits it only if the drag passed
 * tolerance. In step 2, hovering places point 2, and a left release finishes the corridor with the
 * first snap that makes the builder valid. Cancel, width and point events regenerate the preview,
 * and COMPLETED finishes the tool.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.vecmath.Point3d;

import merlin.builders.CorridorBuilder;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.ModelView;
import merlin.mv.displays.MerlinDispProps;

import thunderheadeng.scene3d.nativebuffered.GenericActor;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.IRenderable;
import thunderheadeng.scene3d.nativebuffered.ISceneObject;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IsectInfo;

/**A base class of a tool that creates a corridor using two points at a time.
 * 
 * @param <T> the {@link CorridorBuilder} client properties
 */
public class NewCorrTool2Pt<T extends CorridorBuilder> extends MerlinTool<T>
{
	/**Last displayed object, which may be a {@link GenericActor} or a {@link GeomDisplay}.*/
	private IDisplayable d_lastDisplay;

	/**Create a new tool to add a corridor to the incoming model view.
	 * @param mv the model view to which the corridor should be added
	 */
	public NewCorrTool2Pt(ModelView mv)
	{
		// Func drives the builder through its steps from mouse events.
		super(mv, new Func());
		setSnapInfo(SnapMode.FILTERED_TWO_PASS, new SnapFilter());
	}

	@Override
	protected void propsChanged(T props, Object arg)
	{
		// Only these events change what the preview should show, so other changes skip the
		// rebuild.
		if(props().aPropChanged(CorridorBuilder.CANCELLED, CorridorBuilder.WIDTH_CHANGED, CorridorBuilder.POINT_SET))
		{
			regenDisplay();
			repaintSurface();
		}
		
		if(props().aPropChanged(CorridorBuilder.COMPLETED))
			finish();
	}
	
	@Override
	public void deactivate()
	{
		// The preview is taken out of the tool scene before the tool deactivates, then the surface
		// is redrawn without it.
		removeLastDisplay();
		super.deactivate();
		repaintSurface();
	}
	
	@Override
	public boolean cancel()
	{
		(props()).cancel();
		return super.cancel();
	}

	/**Class used to restrict the type of snapping that is available.*/
	private class SnapFilter extends DefaultFilter
	{
		@Override
		public boolean acceptGeomType(Object source, GeomType type)
		{
			// Any geometry type but faces is accepted, so points land on edges, vertices and the
			// like.
			return type != GeomType.FACE;
		}
		
		@Override
		public boolean acceptPickObjType(Class type)
		{
			// Only occupiable objects that are not corridors can be picked.
			return IEgressOccupiable.class.isAssignableFrom(type) && !EgressCorridor.class.isAssignableFrom(type);
		}
	}
	
	@Override
	protected void toggleModifier()
	{
		// Each toggle flips the width's sign, for example 1.5 to -1.5 and back.
		props().setWidth(props().getWidth().negate());
	}

	/**Remove the last generated display object.*/
	private void removeLastDisplay()
	{
		if(d_lastDisplay != null)
		{
			getModelView().getToolScenes()[0].removeObjects(d_lastDisplay);
			d_lastDisplay = null;
		}
	}
	
	/**Regenerate the display object depending on the current client properties.*/
	private void regenDisplay()
	{
		removeLastDisplay();
		// With no first point there is nothing to preview.
		if(props().getPoint(0) == null)
			return;
		// A null build means the corridor is not complete yet, so a line through the start points
		// is drawn instead.
		EgressCorridor corr = props().build();
		if(corr == null)
		{
			Point3d[] points;
			// With point 1 set the three-point start line is used, otherwise the two-point one.
			// Only points[0] to points[1] is drawn.
			if(props().getPoint(1) != null)
				points = props().getStartPoints3();
			else
				points = props().getStartPoints2();
			if(points != null)
			{
				GenericActor actor = new GenericActor();
				actor.resetData();
				actor.setLineWidth(6.0);
				actor.setEdgeColor(MerlinDispProps.CORRIDOR_COLOR);
				actor.addLine(points[0], points[1]);
				actor.finalizeData();
				d_lastDisplay = actor;
				// The actor is added as a renderable, unlike the GeomDisplay below, which is added
				// as a scene object.
				getModelView().getToolScenes()[0].addRenderableObjects((IRenderable)d_lastDisplay);
			}
		}
		else
		{
			// A buildable corridor is previewed with its full geometry.
			d_lastDisplay = new GeomDisplay(getModelView().getDisplayProps(), corr);
			getModelView().getToolScenes()[0].addSceneObjects((ISceneObject)d_lastDisplay);
		}
	}

	/**Function that provides the base functionality for building the corridor.*/
	protected static class Func<PropT extends CorridorBuilder> extends AToolFunction<NewCorrTool2Pt<PropT>>
	{

		@Override
		public Cursor getCursor(NewCorrTool2Pt<PropT> tool)
		{
			return null;
		}
		
		@Override
		public void mouseMoved(NewCorrTool2Pt<PropT> tool, MouseEvent e)
		{
			if(tool.props().getCurrentStep() == 0)
			{
				Collection<IsectInfo> isects = tool.getP1().snaps;
				// The first snap, if any, becomes point 0. This passes false where the press
				// passes true.
				if(!isects.isEmpty())
					tool.props().setPoint(0, isects.iterator().next().isectPoint, false);
				else
					tool.props().setPoint(0, null, false);
			}
			else if(tool.props().getCurrentStep() == 2)
			{
				tool.props().pause();
					Collection<IsectInfo> isects = tool.getP1().snaps;
					boolean pointsValid = false;
					// Snaps are tried until the builder is valid. If none works, point 2 is
					// cleared so no invalid point remains.
					for(IsectInfo ii:isects)
					{
						tool.props().setPoint(2, ii.isectPoint, false);
						if(tool.props().isValid())
						{
							pointsValid = true;
							break;
						}
					}
					if(!pointsValid)
						tool.props().setPoint(2, null, false);
				tool.props().resume();
			}
		}
		
		@Override
		public void mousePressed(NewCorrTool2Pt<PropT> tool, MouseEvent e)
		{
			if(e.getButton() != MouseEvent.BUTTON1)
				return;
			if(tool.props().getCurrentStep() == 0)
			{
				// An empty snap set leaves point 0 unchanged.
				Collection<IsectInfo> isects = tool.getP0().snaps;
				if(!isects.isEmpty())
					tool.props().setPoint(0, isects.iterator().next().isectPoint, true);
			}
		}

		@Override
		public void mouseDragged(NewCorrTool2Pt<PropT> tool, MouseEvent e)
		{
			if(!tool.isDragging(MouseEvent.BUTTON1))
				return;
			if(tool.props().getCurrentStep() == 1)
			{
				Collection<IsectInfo> isects = tool.getP1().snaps;
				tool.props().pause();
					boolean pointsValid = false;
					for(IsectInfo ii:isects)
					{
						tool.props().setPoint(1, ii.isectPoint, false);
						// During the drag only the start points must be valid, since point 2 is
						// not yet set.
						if(tool.props().areStartPointsValid3())
						{
							pointsValid = true;
							break;
						}
					}
					if(!pointsValid)
						tool.props().setPoint(1, null, false);
				tool.props().resume();
			}
		}

		@Override
		public void mouseReleased(NewCorrTool2Pt<PropT> tool, MouseEvent e)
		{
			if(e.getButton() != MouseEvent.BUTTON1)
				return;
			if(tool.props().getCurrentStep() == 1)
			{
				// A drag that never passed tolerance 0 discards point 1. Otherwise the point is
				// committed and the builder moves on.
				if(!tool.dragAboveTolerance(0))
					tool.props().setPoint(1, null, true);
				else
					tool.props().commitLastPoint();
			}
			else if(tool.props().getCurrentStep() == 2)
			{
				tool.props().pause();
					Collection<IsectInfo> isects = tool.getP1().snaps;
					// Point 2 is cleared first, and each failed candidate is reset. If no snap
					// works, point 2 ends null and the corridor is not finished.
					tool.props().setPoint(2, null, false);
					for(IsectInfo ii:isects)
					{
						tool.props().setPoint(2, ii.isectPoint, false);
						if(tool.props().isValid())
						{
							//actually create the corridor
							tool.props().finish(e.getComponent());
							break;
						}
						else
							tool.props().setPoint(2, null, false);
					}
				tool.props().resume();
			}
			// The surface is repainted after every left release, whichever step handled it.
			tool.repaintSurface();
		}
	}

}
