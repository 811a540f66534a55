/*
 * Assembles the panel for creating a queue path node from a shared queue-element section, a
 * labelled location row and a create section, separated by dividers. The inner location panel
 * turns the entered point into the builder's destination by searching straight down for the room
 * under it. It also loads that destination back into the field.
 */
package merlin.mv.gui.queues;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.queues.QueuePathNodeBuilder;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.mv.gui.LocationPanel;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitPoint3D;

public class NewQueuePathNodePnl extends APropEditPanel<QueuePathNodeBuilder> {
	private static final long serialVersionUID = -1902059516605419702L;

	public NewQueuePathNodePnl() {
		super();

		guiPanel locPnl = new guiPanel();
		GridBagHelper gbh = new GridBagHelper(locPnl);
		gbh.addRow(new Object[] {Intl.intl("Location:"), new NodeLocationPanel()});
		
		addSection(new NewQueueElemPnl<QueuePathNodeBuilder>());
		addSeparator();
		addSection(locPnl);
		addSeparator();
		addSection(new QueueElemCreatePnl<>());
	}
	
	/////////////////////// inner classes ///////////////////////

	private static class NodeLocationPanel extends LocationPanel<QueuePathNodeBuilder> {
		private static final long serialVersionUID = -7409476599751834767L;

		public NodeLocationPanel() {
			super(1, QueuePathNodeBuilder.DEST_CHANGED);
		}

		@Override
		protected void updateToProps(final QueuePathNodeBuilder props) {
			final UnitPoint3D specPoint = getValue_2();
			final Point3d p1 = specPoint.getPoint3dValue(Geometry.LENGTH_UNIT);
			// The start point is raised by 1e-06 length units so that a point lying exactly on a
			// floor still begins above it.
			p1.z += 1e-06;
			
			// search downward from the point to below the model for the room it lies in
			final AABox modelBounds = MerlinApp.getApp().getData().geomLocation.getBounds();
			// The segment ends 1e-06 below the model's lowest z, so the search covers the whole
			// height beneath the point.
			final Point3d p2 = new Point3d(p1.x, p1.y, modelBounds.getMinZ() - 1e-06);
			final GeomUtil.FindResult findResult = GeomUtil.findRoom(MerlinApp.getApp().getData(), p1, p2, 1);

			// If no room is found, the typed point is used with a null room and a +Z normal. For
			// example, a point outside every room gives a destination equal to the entered point,
			// a null room and the normal (0, 0, 1).
			final IEgressOccupiable room = findResult != null ? findResult.room : null;
			final UnitPoint3D p = findResult != null ? new UnitPoint3D(findResult.p, Geometry.LENGTH_UNIT) : specPoint;
			final Vector3d norm = findResult != null ? findResult.faceNormal : GeomConstants.VEC3D_ZPOS;
			
			props.setDestination(p, room, norm);
		}
		
		@Override
		protected void updateFromProps(final QueuePathNodeBuilder props) {
			// The field is loaded from the destination last stored on the builder.
			setValue(props.getDestination());
		}
	}
}
