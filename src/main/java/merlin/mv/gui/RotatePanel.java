/*
 * Builds the option panel for the rotate transform. It stacks three sections, base point, axis and
 * angle, separated by separators, with the completion panel last. Each section is an inner editor
 * bound to the same RotateManip and refreshed on that manip's CANCELLED, OBJS_TRANSFORMED and
 * TRANSFORM_CHANGED changes. Each one pushes its field to the manip in updateToProps and reads it
 * back in updateFromProps.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.manip.RotateManip;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.units.UnitDouble;

public class RotatePanel extends ATransformPanel<RotateManip>
{
	private static final long serialVersionUID = -7001468233547839179L;

	private final BasePanel d_locPanel = new BasePanel();
	private final AxisPnl d_axisPanel = new AxisPnl();
	private final AnglePanel d_anglePanel = new AnglePanel();

	public RotatePanel(MerlinData data)
	{
		super(data, Integer.MAX_VALUE);

		addSeparator();
		// Sections appear in the order they are added, so the base point comes first, then the
		// axis, then the angle.
		addSection(d_locPanel);
		addSeparator();
		addSection(d_axisPanel);
		addSeparator();
		addSection(d_anglePanel);
		addCompletionPanel();
	}

	@Override
	protected String getXformName()
	{
		return Intl.intl("Rotate");
	}

	/* ***************************************************************** */

	private class BasePanel extends LocationPanel<RotateManip>
	{
		private static final long serialVersionUID = -2727682185410657540L;

		public BasePanel()
		{
			super(Intl.intl("Rotate Base X"), Intl.intl("Rotate Base Y"), Intl.intl("Rotate Base Z"),
				RotateManip.CANCELLED, RotateManip.OBJS_TRANSFORMED, RotateManip.TRANSFORM_CHANGED);
		}

		@Override
		protected void updateToProps(RotateManip props)
		{
			// getValue_2 comes from LocationPanel, and its result goes to the manip unchanged.
			props.setBase(getValue_2());
		}

		@Override
		protected void updateFromProps(RotateManip props)
		{
			setValue(props.getBase());
		}
	}

	/* ***************************************************************** */

	private class AxisPnl extends VectorPanel<RotateManip>
	{
		private static final long serialVersionUID = -1221575794825770050L;

		public AxisPnl()
		{
			super(Intl.intl("Rotate Axis X"), Intl.intl("Rotate Axis Y"), Intl.intl("Rotate Axis Z"),
				RotateManip.CANCELLED, RotateManip.OBJS_TRANSFORMED, RotateManip.TRANSFORM_CHANGED);
		}

		@Override
		protected void updateToProps(RotateManip props)
		{
			props.setRotateAxis(getValue_2());
		}

		@Override
		protected void updateFromProps(RotateManip props)
		{
			// A null axis from the manip shows as (0, 0, 1), because VectorPanel.setValue
			// substitutes that value.
			setValue(props.getAxis());
		}
	}

	/* ***************************************************************** */

	private class AnglePanel extends APropEditPanel<RotateManip>
	{
		private static final long serialVersionUID = -8536934343446714244L;

		private final MerlinUDF d_angleFld = initValueField(new MerlinUDF(7));

		public AnglePanel()
		{
			super(RotateManip.CANCELLED, RotateManip.OBJS_TRANSFORMED, RotateManip.TRANSFORM_CHANGED);

			GridBagUtil.add(this, new guiLabel(Intl.intl("Angle:")), 0, 0, 1, 1, 0, 0, 0, 6, 0,
				0.0, 0.0, 17);
			GridBagUtil.add(this, d_angleFld, 1, 0, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, 17);
		}

		@Override
		protected void updateToProps(RotateManip props)
		{
			// The field's value is cast to UnitDouble and passed on unconverted, so the manip gets
			// the angle in whatever unit the field holds.
			props.setAngle((UnitDouble) d_angleFld.getValue());
		}

		@Override
		protected void updateFromProps(RotateManip props)
		{
			UnitDouble angle = props.getAngle();
			d_angleFld.setValue(angle);
		}
	}
}
