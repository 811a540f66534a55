/*
 * Places a door by mouse, with snapping limited to egress-occupiable objects. Hovering previews a
 * door from one snapped point; pressing and dragging previews a door between two points. Releasing
 * adds the door if the builder accepts it, then finishes the tool. Each preview pauses the builder
 * properties, tries snap hits in order until isValidDoor accepts one, and resumes them. d_p1 keeps
 * the drag's start snap until finish or cancel clears it.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;

import merlin.builders.DoorBuilder;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.ModelView;
import merlin.util.MerlinUtil;

import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.SnapInfo;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IsectInfo;

public class NewDoorTool extends MerlinTool<DoorBuilder>
{
	public NewDoorTool(ModelView mv)
	{
		super(mv, new Func());
		setSnapInfo(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(IEgressOccupiable.class));
	}

	@Override
	public boolean cancel()
	{
		resetData();
		return super.cancel();
	}

	@Override
	public void finish()
	{
		resetData();
		super.finish();
	}

	private void resetData()
	{
		// Clearing d_p1 makes the next press take a fresh start snap from getP0 instead of reusing
		// the previous door's start.
		d_p1 = null;
		props().setP2(null);
	}

	@Override
	protected void toggleModifier()
	{
		// The modifier only flips the sign of the max width; what the sign means is left to the
		// builder.
		props().setMaxWidth(props().getMaxWidth().negate());
	}

	private SnapInfo d_p1;

	private void createDoorOnePoint()
	{
		// Resuming in finally keeps the builder from staying paused after the early return or
		// after an exception.
		props().pause();
		try
		{
			props().setP2(null);
			Collection<IsectInfo> isects = getP1().snaps;
			// The first snap hit that gives a valid door wins. If none does, the door falls back
			// to the reference snap, which can leave an invalid preview.
			for (IsectInfo isect: isects)
			{
				props().setP1(MerlinUtil.getUPoint3D(isect.isectPoint));
				if (props().isValidDoor())
					return;
			}
			props().setP1(MerlinUtil.getUPoint3D(getP1().referenceSnap));
		}
		finally
		{
			props().resume();
		}
	}

	private void createDoorTwoPoint()
	{
		props().pause();
		try
		{
			// The start snap is captured once, on the first press or drag, and is reused for the
			// rest of the drag.
			if (d_p1 == null)
				d_p1 = getP0();

			Collection<IsectInfo> startIsects = d_p1.snaps;
			Collection<IsectInfo> endIsects = getP1().snaps;
			// Pairs are tried start-major, and the first valid pair wins. On fallback, P1 becomes
			// the current reference snap while P2 keeps the last end hit tried, if any.
			for (IsectInfo startIsect: startIsects)
			{
				props().setP1(MerlinUtil.getUPoint3D(startIsect.isectPoint));
				for (IsectInfo endIsect: endIsects)
				{
					props().setP2(MerlinUtil.getUPoint3D(endIsect.isectPoint));
					if (props().isValidDoor())
						return;
				}
			}
			props().setP1(MerlinUtil.getUPoint3D(getP1().referenceSnap));
		}
		finally
		{
			props().resume();
		}
	}

	protected static class Func extends AToolFunction<NewDoorTool>
	{
		@Override
		public Cursor getCursor(NewDoorTool tool)
		{
			return null;
		}

		@Override
		public void mouseMoved(NewDoorTool tool, MouseEvent e)
		{
			if (!tool.isDragging())
				tool.createDoorOnePoint();
		}

		@Override
		public void mouseDragged(NewDoorTool tool, MouseEvent e)
		{
			tool.createDoorTwoPoint();
		}

		@Override
		public void mousePressed(NewDoorTool tool, MouseEvent e)
		{
			tool.createDoorTwoPoint();
		}

		@Override
		public void mouseReleased(NewDoorTool tool, MouseEvent e)
		{
			tool.props().pause();
			// A release that has not moved past the drag tolerance is treated as a click, so the
			// two-point preview is replaced by a one-point door.
			if (!tool.aboveTolerance(0))
				tool.createDoorOnePoint();
			if (tool.props().isValidDoor())
				tool.props().addDoor(e.getComponent());
			tool.props().resume();
			// The tool finishes even when no door was added, so its data is always cleared.
			tool.finish();
		}
	}
}
