/*
 * Assembles the panel for creating a queue path from a queue-element section, a temporary-location
 * picker, a draw-direction choice and a create section. Two inner panels write to the
 * QueuePathBuilder. The location panel resolves the entered point to the room beneath it and
 * stores it as the temporary location. The direction panel maps its pair of radio buttons to
 * FROM_HEAD or FROM_TAIL and reads the builder's direction back into the buttons.
 */
package merlin.mv.gui.queues;

import javax.swing.AbstractButton;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.queues.QueuePathBuilder;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.mv.gui.LocationPanel;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitPoint3D;

public class NewQueuePathPnl extends APropEditPanel<QueuePathBuilder> {
	private static final long serialVersionUID = 6114736350988611227L;

	public NewQueuePathPnl() {
		super();

		guiPanel locPnl = new guiPanel();
		GridBagHelper gbh = new GridBagHelper(locPnl);
		// Unlike the node panel, the location row here has no text label.
		gbh.addRow(new Object[] { new NodeLocationPanel() });

		guiPanel newElemPnl = new guiPanel();
		gbh = new GridBagHelper(newElemPnl);
		gbh.addRow(new Object[] { new NewQueueElemPnl<QueuePathBuilder>() });

		guiPanel dirPnl = new guiPanel();
		gbh = new GridBagHelper(dirPnl);
		gbh.addRow(new Object[] { new PathDirectionPanel() });
		
		addSection(new NewQueueElemPnl<>());
		addSeparator();
		addSection(locPnl);
		addSeparator();
		addSection(dirPnl);
		addSeparator();
		addSection(new QueueElemCreatePnl<>());
	}

	//////////////////// inner classes ////////////////////
	
	private static class PathDirectionPanel extends APropEditPanel<QueuePathBuilder> {
		private static final long serialVersionUID = -6538841516650771350L;

		private guiRadioButton d_fromHeadBtn = new guiRadioButton(Intl.intl("Draw from Path Entry"));
		private guiRadioButton d_fromTailBtn = new guiRadioButton(Intl.intl("Draw from Path Exit"));

		public PathDirectionPanel() {
			super(QueuePathBuilder.DIRECTION_CHANGED);
			
			addDefaultListener(d_fromHeadBtn);
			addDefaultListener(d_fromTailBtn);

			new guiButtonGroup(new AbstractButton[] { d_fromHeadBtn, d_fromTailBtn });
			
			// Path Entry starts selected, so a new path draws from its head unless the user picks
			// Exit.
			d_fromHeadBtn.setSelected(true);
			
			final GridBagHelper gbh = new GridBagHelper(this, false);

			gbh.rowSpace = 6;
			gbh.addRow(new Object[] { d_fromHeadBtn });
			gbh.addRow(new Object[] { d_fromTailBtn });
		}

		@Override
		protected void updateToProps(final QueuePathBuilder props) {
			MerlinApp.getApp().getData();
			// Only two results are possible: FROM_HEAD when the entry button is selected, and
			// FROM_TAIL in every other state.
			final QueuePathBuilder.DRAW_DIRECTION dir = d_fromHeadBtn.isSelected() ? QueuePathBuilder.DRAW_DIRECTION.FROM_HEAD : QueuePathBuilder.DRAW_DIRECTION.FROM_TAIL;
			props.setDrawDirection(dir);
		}
		
		@Override
		protected void updateFromProps(final QueuePathBuilder props) {
			// Any direction other than FROM_HEAD selects the exit button. Both buttons are set
			// explicitly so they always show opposite states.
			final boolean fromHead = props.getDrawDirection().equals(QueuePathBuilder.DRAW_DIRECTION.FROM_HEAD);
			d_fromHeadBtn.setSelected(fromHead);
			d_fromTailBtn.setSelected(!fromHead);
		}
	}

	private static class NodeLocationPanel extends LocationPanel<QueuePathBuilder> {
		private static final long serialVersionUID = 3480110231025411926L;

		public NodeLocationPanel() {
			super(1, QueuePathBuilder.TEMP_LOC_CHANGED);
		}

		@Override
		protected void updateToProps(final QueuePathBuilder props) {
			final UnitPoint3D specPoint = getValue_2();
			final Point3d p1 = specPoint.getPoint3dValue(Geometry.LENGTH_UNIT);
			// The point is raised by 1e-06 so that a point lying on a floor still finds that floor
			// below it.
			p1.z += 1e-06;

			// search downward from the point to below the model for the room it lies in
			final AABox modelBounds = MerlinApp.getApp().getData().geomLocation.getBounds();
			// The segment reaches just below the model's lowest z, so it spans everything under
			// the point.
			final Point3d p2 = new Point3d(p1.x, p1.y, modelBounds.getMinZ() - 1e-06);
			final GeomUtil.FindResult findResult = GeomUtil.findRoom(MerlinApp.getApp().getData(), p1, p2, 1);

			// With no room found, the entered point is kept with a null room and a +Z normal.
			final IEgressOccupiable room = findResult != null ? findResult.room : null;
			final UnitPoint3D p = findResult != null ? new UnitPoint3D(findResult.p, Geometry.LENGTH_UNIT) : specPoint;
			final Vector3d norm = findResult != null ? findResult.faceNormal : GeomConstants.VEC3D_ZPOS;
			
			// The result is stored as the temporary location, not as a destination as the node
			// panel does.
			props.setTempLocation(p, room, norm);
		}
		
		@Override
		protected void updateFromProps(final QueuePathBuilder props) {
			// The field is loaded from the builder's temporary location.
			setValue(props.getTempLocation());
		}
	}
}
