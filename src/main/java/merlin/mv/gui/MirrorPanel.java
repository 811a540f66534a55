/*
 * Builds the editor for a mirror transform on top of the shared transform panel: a separator, a
 * section for the mirror plane, then the completion controls. The nested plane section fills its
 * plane editor from the manip's getPlane() and writes the edited plane back through setPlane().
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.manip.MirrorManip;

import thunderheadeng.geometry.Plane3d;

public class MirrorPanel extends ATransformPanel<MirrorManip>
{
	private static final long serialVersionUID = -4931067610013373121L;
	private final PlanePnl d_planePnl = new PlanePnl();
	
	public MirrorPanel(MerlinData data)
	{
		super(data, 1);
		
		addSeparator();
		addSection(d_planePnl);
		addCompletionPanel();
	}

	@Override
	protected String getXformName()
	{
		return Intl.intl("Mirror");
	}
	
	private static class PlanePnl extends PlanePanel<MirrorManip>
	{
		private static final long serialVersionUID = 6567593447487510928L;
		public PlanePnl()
		{
			super(Intl.intl("Mirror Plane"), MirrorManip.TRANSFORM_CHANGED, MirrorManip.CANCELLED, MirrorManip.OBJS_TRANSFORMED);
		}

		@Override
		protected void updateFromProps(MirrorManip props)
		{
			Plane3d plane = props.getPlane();
			setValue(plane);
		}

		@Override
		protected void updateToProps(MirrorManip props)
		{
			props.setPlane(getValue_2());
		}
	}
}
