/*
 * Creates a corridor from one point under the cursor, optionally with a second point set by
 * dragging. Hovering and a left press set point 0 from the first snap that makes the builder
 * valid, clearing point 1. A left drag sets point 1 the same way. A release drops point 1 if the
 * cursor stayed within tolerance, then asks the builder to finish. Every other builder change
 * rebuilds a preview in the first tool scene, and COMPLETED ends the tool.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import merlin.builders.CorridorBuilder;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.ModelView;
import merlin.mv.displays.GeomDispMgr;

import thunderheadeng.scene3d.nativebuffered.ISceneObject;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IsectInfo;

/**A base class of a tool that creates a corridor using one point specified at a time.
 * 
 * @param <T> the {@link CorridorBuilder} client properties
 */
public class NewCorrTool1Pt<T extends CorridorBuilder> extends MerlinTool<T>
{
	/**
	 * Preview currently in tool scene 0, or null when none. It is kept so each update can remove
	 * the old preview before adding a new one.
	 */
	private GeomDispMgr.Display d_lastDisplay = null;
	
	public NewCorrTool1Pt(ModelView mv)
	{
		super(mv, new Func());
		setSnapInfo(SnapMode.FILTERED_TWO_PASS, new SnapFilter());
	}

	private class SnapFilter extends DefaultFilter
	{
		public SnapFilter()
		{
			// Only occupiable objects are picked, on their face edges, face vertices or faces.
			super(new Class[]{IEgressOccupiable.class},
				new GeomType[]{
					GeomType.FACE_EDGE, GeomType.FACE_VERTEX, GeomType.FACE
			});
		}
		
		@Override
		public boolean acceptPickObjType(Class type)
		{
			// Corridors are excluded, so a new corridor never snaps onto an existing one.
			return super.acceptPickObjType(type) && !EgressCorridor.class.isAssignableFrom(type);
		}
	}
	
	@Override
	public void activate()
	{
		super.activate();
	}
	
	@Override
	public void deactivate()
	{
		// Repaint is paused so removing the preview and deactivating produce a single redraw.
		pauseRepaint();
		removeLastDisplay();
		super.deactivate();
		resumeRepaint();
	}

	@Override
	protected void propsChanged(T props, Object arg)
	{
		// On completion the tool finishes at once, and no preview is rebuilt.
		if(props().aPropChanged(CorridorBuilder.COMPLETED))
		{
			finish();
			return;
		}
		updateDisplay();
	}
	
	@Override
	public boolean cancel()
	{
		(props()).cancel();
		return super.cancel();
	}
	
	/** Updates the first point, using the given ISectInfo collection to find the appropriate point. */
	private void updateP1(Iterable<IsectInfo> isects)
	{
		props().pause();
		// Both points are cleared first so a stale second point cannot affect the validity test
		// below.
		props().setPoint(0, null, true);
		props().setPoint(1, null, true);
		// Snaps are tried in order and the first one that makes the builder valid is kept. If none
		// is valid, point 0 holds the last snap tried. If there are no snaps, it stays null.
		for(IsectInfo ii:isects)
		{
			props().setPoint(0, ii.isectPoint, true);
			if(props().isValid())
				break;
		}
		props().resume();
		repaintSurface();
	}
	
	/**Returns true if the tool has been put into one-point mode.*/
	private boolean isOnePoint()
	{
		return !isDragging();
	}
	
	/**Returns true if the tool has been put into two-point mode.*/
	private boolean isTwoPoint()
	{
		return isDragging();
	}
	
	/**Remove the last displayed corridor from the scene.*/
	private void removeLastDisplay()
	{
		if(d_lastDisplay != null)
		{
			// Tool scene 0 is the one updateDisplay adds previews to.
			getModelView().getToolScenes()[0].removeSceneObjects(d_lastDisplay);
			d_lastDisplay = null;
			repaintSurface();
		}
	}
	
	/**Update the current display corridor.*/
	private void updateDisplay()
	{
		pauseRepaint();
		removeLastDisplay();
		// A null build means no corridor can be made from the current points, so no preview is
		// shown.
		if(props().build() != null)
		{
			GeomDispMgr.Display disp = new GeomDispMgr.Display(getModelView().getDisplayProps(), props().build());
			getModelView().getToolScenes()[0].addSceneObjects(disp);
			d_lastDisplay = disp;
			repaintSurface();
		}
		resumeRepaint();
	}
	
	///Mouse handling for the tool.
	protected static class Func<PropT extends CorridorBuilder> extends AToolFunction<NewCorrTool1Pt<PropT>>
	{

		@Override
		public Cursor getCursor(NewCorrTool1Pt<PropT> tool)
		{
			return null;
		}
		
		@Override
		public void mouseMoved(NewCorrTool1Pt<PropT> tool, MouseEvent e)
		{
			// Hovering uses the current snaps, while a press uses the snaps at the press position.
			tool.updateP1(tool.getP1().snaps);
		}
		
		@Override
		public void mousePressed(NewCorrTool1Pt<PropT> tool, MouseEvent e)
		{
			if(e.getButton() != MouseEvent.BUTTON1)
				return;
			tool.updateP1(tool.getP0().snaps);
		}

		@Override
		public void mouseDragged(NewCorrTool1Pt<PropT> tool, MouseEvent e)
		{
			if(!tool.isDragging(MouseEvent.BUTTON1))
				return;
			tool.props().pause();
			// Same first-valid rule as updateP1, applied to point 1.
			for(IsectInfo ii:tool.getP1().snaps)
			{
				tool.props().setPoint(1, ii.isectPoint, true);
				if(tool.props().isValid())
					break;
			}
			tool.props().resume();
		}

		@Override
		public void mouseReleased(NewCorrTool1Pt<PropT> tool, MouseEvent e)
		{
			if(e.getButton() != MouseEvent.BUTTON1)
				return;
			tool.props().pause();
			// Press and release at the same screen point (tolerance 0) clear point 1, leaving a
			// one-point corridor.
			if(!CursorTool.aboveTolerance(0, tool.getP1().referenceSnapSc, tool.getP0().referenceSnapSc))
				tool.props().setPoint(1, null, true);
			tool.props().finish(e.getComponent());
			tool.props().resume();
		}
	}

}
