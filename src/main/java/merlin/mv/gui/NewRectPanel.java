package merlin.mv.gui;

import javax.swing.JButton;
import javax.vecmath.Point2d;

import merlin.Intl;
import merlin.builders.RectBuilder;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;

/**
 * Panel of the rectangle tools: the height of the working plane, the two corners and a button that
 * creates the rectangle they give.
 */
public class NewRectPanel extends APropEditPanel<RectBuilder> {
	private static final long serialVersionUID = 1L;

	public NewRectPanel(MerlinData md) {
		super();
		addSection(new NewPolyPanel.ZPanel<RectBuilder>(6));
		addSeparator();
		addSection(new CornersPanel());
		addSeparator();
		addSection(new CreatePanel());
	}

	private static class CornersPanel extends APropEditPanel<RectBuilder> {
		private static final long serialVersionUID = 1L;
		private final guiUnitDoubleField d_x1 = initValueField(new MerlinUDF(0));
		private final guiUnitDoubleField d_y1 = initValueField(new MerlinUDF(0));
		private final guiUnitDoubleField d_x2 = initValueField(new MerlinUDF(0));
		private final guiUnitDoubleField d_y2 = initValueField(new MerlinUDF(0));

		public CornersPanel() {
			super(RectBuilder.POINT_SET);
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[] { Intl.intl("X1:"), d_x1, Intl.intl("Y1:"), d_y1 });
			gb.addRow(new Object[] { Intl.intl("X2:"), d_x2, Intl.intl("Y2:"), d_y2 });
		}

		private static double len(guiUnitDoubleField f) {
			return ((UnitDouble)f.getValue()).getValue(Geometry.LENGTH_UNIT);
		}

		private static void set(guiUnitDoubleField x, guiUnitDoubleField y, Point2d p) {
			if (p == null)
				return;
			x.setValue(new UnitDouble(p.x, Geometry.LENGTH_UNIT));
			y.setValue(new UnitDouble(p.y, Geometry.LENGTH_UNIT));
		}

		@Override
		protected void updateFromProps(RectBuilder props) {
			set(d_x1, d_y1, props.getPoint1());
			set(d_x2, d_y2, props.getPoint2());
		}

		@Override
		protected void updateToProps(RectBuilder props) {
			props.setPoint1(new Point2d(len(d_x1), len(d_y1)));
			props.setPoint2(new Point2d(len(d_x2), len(d_y2)));
		}
	}

	private static class CreatePanel extends APropEditPanel<RectBuilder> {
		private static final long serialVersionUID = 1L;
		private final JButton d_createBtn = new JButton(Intl.intl("Create"));

		public CreatePanel() {
			super(RectBuilder.POINT_SET, RectBuilder.COMPLETED, RectBuilder.CANCELLED);
			d_createBtn.addActionListener(e -> props().finish(d_createBtn));
			add(d_createBtn);
		}

		@Override
		protected void updateFromProps(RectBuilder props) {
			d_createBtn.setEnabled(props.isValid());
		}
	}
}
