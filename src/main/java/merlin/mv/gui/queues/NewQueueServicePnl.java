/*
 * Assembles the panel for creating a queue service from an element section, a location row, a
 * service-time row and a create section. The outer panel copies the wait time between its
 * distributed-value editor and the QueueServiceBuilder in both directions. The inner location
 * panel resolves the entered point to the room beneath it, by the same downward search the other
 * queue panels use, and stores the result as the destination.
 */
package merlin.mv.gui.queues;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.queues.QueueServiceBuilder;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.mv.gui.LocationPanel;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.stat.IDistributedVal;

public class NewQueueServicePnl extends APropEditPanel<QueueServiceBuilder> {
	private static final long serialVersionUID = 5736886265110217160L;

	/**
	 * The service-time editor is placed in the wait row and also has the panel's default listener
	 * attached.
	 */
	private final CompactDistributedValPnl d_waitEditor;

	public NewQueueServicePnl() {
		super(QueueServiceBuilder.WAIT_CHANGED);

		d_waitEditor = new CompactDistributedValPnl(Intl.intl("Service Time:"), 1);
		addDefaultListener(d_waitEditor);
		
		guiPanel locPnl = new guiPanel();
		GridBagHelper gbh = new GridBagHelper(locPnl);
		gbh.addRow(new Object[] {Intl.intl("Location:"), new ServiceLocationPanel()});

		guiPanel waitPnl = new guiPanel();
		gbh = new GridBagHelper(waitPnl);
		gbh.addRow(new Object[] {Intl.intl("Service Time:"), d_waitEditor, 1.0, 0});

		addSection(new NewQueueElemPnl<QueueServiceBuilder>());
		addSeparator();
		addSection(locPnl);
		addSeparator();
		addSection(waitPnl);
		addSeparator();
		addSection(new QueueElemCreatePnl<>());
	}
	
	@Override
	protected void updateFromProps(final QueueServiceBuilder props) {
		d_waitEditor.setValue(props.getWaitTime());
	}

	@Override
	protected void updateToProps(final QueueServiceBuilder props) {
		// The cast requires the editor's value to be an IDistributedVal.
		props.setWaitTime((IDistributedVal)d_waitEditor.getValue());
	}


	/////////////////////// inner classes ///////////////////////
	
	private static class ServiceLocationPanel extends LocationPanel<QueueServiceBuilder> {
		private static final long serialVersionUID = -5801878903293165771L;

		public ServiceLocationPanel() {
			super(1, QueueServiceBuilder.DEST_CHANGED);
		}

		@Override
		protected void updateToProps(final QueueServiceBuilder props) {
			final UnitPoint3D specPoint = getValue_2();
			final Point3d p1 = specPoint.getPoint3dValue(Geometry.LENGTH_UNIT);
			// The point is raised by 1e-06 so that a point lying exactly on a floor still starts
			// above it.
			p1.z += 1e-06;
			
			// search downward from the point to below the model for the room it lies in
			final AABox modelBounds = MerlinApp.getApp().getData().geomLocation.getBounds();
			// The search segment ends 1e-06 below the model's minimum z, so no floor under the
			// point is missed.
			final Point3d p2 = new Point3d(p1.x, p1.y, modelBounds.getMinZ() - 1e-06);
			final GeomUtil.FindResult findResult = GeomUtil.findRoom(MerlinApp.getApp().getData(), p1, p2, 1);

			// With no room found, the room is null, the normal is +Z and the typed point is kept.
			// With a room found, the hit point and face normal are used instead.
			final IEgressOccupiable room = findResult != null ? findResult.room : null;
			final Vector3d norm = findResult != null ? findResult.faceNormal : GeomConstants.VEC3D_ZPOS;
			final UnitPoint3D p = findResult != null ? new UnitPoint3D(findResult.p, Geometry.LENGTH_UNIT) : specPoint;
			
			props.setDestination(p, room, norm);
		}
		
		@Override
		protected void updateFromProps(final QueueServiceBuilder props) {
			// The field is loaded from the builder's stored destination.
			setValue(props.getDestination());
		}
	}
}
