package merlin.mv.gui;

import merlin.Intl;
import merlin.builders.WallSubBuilder;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;

/**
 * Panel of the thick wall tool: the height of the working plane and the wall thickness (the side
 * of the line the wall lies on is kept; Shift puts it on the other side while drawing).
 */
public class NewWallPanel extends APropEditPanel<WallSubBuilder> {
	private static final long serialVersionUID = 1L;

	public NewWallPanel(MerlinData md) {
		super();
		addSection(new NewPolyPanel.ZPanel<WallSubBuilder>(6));
		addSeparator();
		addSection(new WidthPanel());
	}

	private static class WidthPanel extends APropEditPanel<WallSubBuilder> {
		private static final long serialVersionUID = 1L;
		private final guiUnitDoubleField d_width = initValueField(new MerlinUDF(0));

		public WidthPanel() {
			super(WallSubBuilder.WIDTH_CHANGED);
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[] { Intl.intl("Thickness:"), d_width });
		}

		@Override
		protected void updateFromProps(WallSubBuilder props) {
			d_width.setValue(new UnitDouble(Math.abs(props.getWidth()), Geometry.LENGTH_UNIT));
		}

		@Override
		protected void updateToProps(WallSubBuilder props) {
			double w = Math.abs(((UnitDouble)d_width.getValue()).getValue(Geometry.LENGTH_UNIT));
			props.setWidth(props.getWidth() < 0 ? -w : w);
		}
	}
}
