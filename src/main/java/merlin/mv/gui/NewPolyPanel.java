package merlin.mv.gui;

import javax.swing.JButton;

import merlin.Intl;
import merlin.builders.PlanarGeomBuilder;
import merlin.builders.PolyBuilder;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;

/**
 * Panel of the polygon tool: the height of the working plane, and the buttons that take back the
 * last point and close the polygon.
 */
public class NewPolyPanel extends APropEditPanel<PolyBuilder> {
	private static final long serialVersionUID = 1L;

	/**
	 * @param columns width of the height field, in characters
	 */
	public NewPolyPanel(MerlinData md, int columns) {
		super();
		addSection(new ZPanel<PolyBuilder>(columns));
		addSeparator();
		addSection(new PointsPanel());
	}

	/** The height of the working plane the shape is drawn on. */
	public static class ZPanel<T extends PlanarGeomBuilder> extends APropEditPanel<T> {
		private static final long serialVersionUID = 1L;
		private final guiUnitDoubleField d_z = initValueField(new MerlinUDF(0));

		public ZPanel(int columns) {
			super(PlanarGeomBuilder.Z_LOC);
			d_z.setColumns(columns);
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[] { Intl.intl("Z:"), d_z });
		}

		@Override
		protected void updateFromProps(T props) {
			d_z.setValue(props.getZLoc());
		}

		@Override
		protected void updateToProps(T props) {
			props.setZLoc((UnitDouble)d_z.getValue());
		}
	}

	private static class PointsPanel extends APropEditPanel<PolyBuilder> {
		private static final long serialVersionUID = 1L;
		private final JButton d_undoBtn = new JButton(Intl.intl("Remove Last Point"));
		private final JButton d_closeBtn = new JButton(Intl.intl("Close Polygon"));

		public PointsPanel() {
			super(PolyBuilder.POINTS_CHANGED, PolyBuilder.COMPLETED, PolyBuilder.CANCELLED);
			d_undoBtn.addActionListener(e -> props().undo());
			d_closeBtn.addActionListener(e -> props().closePoly(d_closeBtn));
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[] { d_undoBtn });
			gb.addRow(new Object[] { d_closeBtn });
		}

		@Override
		protected void updateFromProps(PolyBuilder props) {
			d_undoBtn.setEnabled(props.isUndoAvailable());
			d_closeBtn.setEnabled(props.canClosePoly());
		}
	}
}
