/*
 * Builds the option panel for the move transform. A single location editor holds the move vector,
 * between a separator and the completion panel. The editor refreshes from the TranslateManip on
 * its TRANSFORM_CHANGED, CANCELLED and OBJS_TRANSFORMED changes.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.manip.TranslateManip;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitPoint3D;

public class TranslatePanel extends ATransformPanel<TranslateManip>
{
	private static final long serialVersionUID = 5852514131150857287L;

	private final MoveVecPanel d_moveVecPanel = new MoveVecPanel();

	public TranslatePanel(MerlinData data)
	{
		super(data, Integer.MAX_VALUE);

		addSeparator();
		addSection(d_moveVecPanel);
		addCompletionPanel();
	}

	@Override
	protected String getXformName()
	{
		return Intl.intl("Move");
	}

	/**
	 * Uses the location editor for a displacement, so the three values are offsets rather than a
	 * position.
	 */
	private static class MoveVecPanel extends LocationPanel<TranslateManip>
	{
		private static final long serialVersionUID = -5114545946641091222L;

		public MoveVecPanel()
		{
			super(Intl.intl("Move X"), Intl.intl("Move Y"), Intl.intl("Move Z"),
				TranslateManip.TRANSFORM_CHANGED, TranslateManip.CANCELLED,
				TranslateManip.OBJS_TRANSFORMED);
		}

		@Override
		protected void updateFromProps(TranslateManip props)
		{
			UnitPoint3D moveVec = props.getMoveVec();
			// A manip with no move vector yet shows a zero move in meters, not the editor's
			// previous content.
			if (moveVec != null)
				setValue(moveVec);
			else
				setValue(new UnitPoint3D(0, 0, 0, SI.METER));
		}

		@Override
		protected void updateToProps(TranslateManip props)
		{
			props.setMoveVec(getValue_2());
		}
	}
}
