/*
 * Drives a handle manipulation owned by a ManipMgr from a side panel. A location section mirrors
 * the manip's current point and sends typed coordinates back as modifications, and a button
 * section commits or cancels it. Both sections read all their state from d_manipMgr, not from the
 * placeholder MerlinProps they are given. update() refreshes both sections by passing null props,
 * which works because neither reads them. The render component is repainted after a modify or a
 * cancel.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.util.Collection;
import java.util.concurrent.Semaphore;

import javax.swing.JButton;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.util.MerlinProps;

import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.scene3d.manip.ManipMgr;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitPoint3D;

/**
 * A gui that shows and edits the location of the current manipulation and commits or cancels it.
 */
public class HandleManipPanel extends APropEditPanel<MerlinProps> {

	private static final long serialVersionUID = -8253549904926373509L;
	private final Component d_renderComponent;
	private final ManipMgr d_manipMgr;
	private LocPanel d_locPanel;
	private CreateBtPanel d_createPanel;
	
	private class LocPanel extends LocationPanel<MerlinProps> {
		private static final long serialVersionUID = -6077636088698020673L;
		/**
		 * A one-permit semaphore used without blocking: while either method holds it, any nested
		 * or concurrent call to either method on this panel returns at once.
		 */
		private final Semaphore d_lock = new Semaphore(1);
		
		@Override
		protected void updateFromProps(MerlinProps props) {
			if (!d_lock.tryAcquire()) return;
			try {
				// Returning here still passes through the finally block, so the permit is always
				// released.
				if (!d_manipMgr.isManipulating()) return;
				
				Point3d p = d_manipMgr.getManipLast();
				// Prefers the latest manipulated point and falls back to the start point; if both
				// are null, the fields keep their old values.
				if (p == null) p = d_manipMgr.getManipBegin();
				if (p != null) {
					setValue(new UnitPoint3D(p, Geometry.LENGTH_UNIT));
				}
			} finally { 
				d_lock.release(); 
			}
		}

		@Override
		protected void updateToProps(MerlinProps props) {
			if (!d_lock.tryAcquire()) return;
			try {
				if (!d_manipMgr.isManipulating()) return;
				
				Point3d p = getValue_2().getPoint3dValue(Geometry.LENGTH_UNIT);
				ISnapConstraint constraint = d_manipMgr.getManipConstraint();
				// With a snap constraint, the typed point is replaced by the first intersection
				// that snapPoint returns. An empty result sets p to null, so this edit makes no
				// modification.
				if (constraint != null) {
					Collection<IsectInfo> ii = constraint.snapPoint(()->{}, p);
					if (!ii.isEmpty()) {
						p = ii.iterator().next().isectPoint;
					} else {
						p = null;
					}
				}
				if (p != null) {
					d_manipMgr.modify(p);
					d_renderComponent.repaint();
				}
			} catch (ManipException e) {
			} catch (Throwable e) {
				// A ManipException is ignored, and any other Throwable is printed; neither is
				// rethrown.
				e.printStackTrace();
			} finally {
				d_lock.release();
			}
		}
	}

	private class CreateBtPanel extends APropEditPanel<MerlinProps> {
		private static final long serialVersionUID = 8098179489673551372L;
		private final JButton d_commitBtn;
		private final JButton d_cancelBtn;
		
		public CreateBtPanel() {
			super();
			d_commitBtn = initButton(new JButton(Intl.intl("Commit")), new IPropEditCommand() {
				@Override public void updateProp(Component c, boolean hardValidate) {
					// Commit requires both this panel and the location fields to validate, so an
					// invalid coordinate blocks end(true).
					if (validateData(hardValidate, hardValidate) &&
						d_locPanel.validateData(hardValidate, hardValidate)) {
						d_manipMgr.end(true);
					}
				}
			});
			d_cancelBtn = initButton(new JButton(Intl.intl("Cancel")), new IPropEditCommand() {
				@Override public void updateProp(Component c, boolean hardValidate) {
					// Cancel validates only this panel, not the location fields, before ending
					// without committing.
					if (!validateData(hardValidate, hardValidate)) return;
					d_manipMgr.end(false);
					d_renderComponent.repaint();
				}
			});

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(d_commitBtn);
			gb.addRow(d_cancelBtn);
		}
		
		@Override protected void updateFromProps(MerlinProps props) {
			// Commit needs an active, modified manipulation; Cancel needs only an active one.
			d_commitBtn.setEnabled(d_manipMgr.isManipulating() && d_manipMgr.isModified());
			d_cancelBtn.setEnabled(d_manipMgr.isManipulating());
		}

		@Override protected void updateToProps(MerlinProps props) { }
	}
	
	
	public HandleManipPanel(ManipMgr manipMgr, Component renderComp) {
		super();
		d_manipMgr = manipMgr;
		d_renderComponent = renderComp; 
		d_locPanel = new LocPanel();
		d_createPanel = new CreateBtPanel();
		// Each section gets its own empty MerlinProps, whose contents this class never reads.
		d_locPanel.setProps(new MerlinProps());
		d_createPanel.setProps(new MerlinProps());
		addSection(d_locPanel);
		addSeparator();
		addSection(d_createPanel);
	}

	public void update() {
		d_locPanel.updateFromProps(null);
		d_createPanel.updateFromProps(null);
	}
	
	@Override
	public boolean requestFocusInWindow() {
		// Focus goes to the X coordinate field.
		return d_locPanel.getXFld().requestFocusInWindow();
	}
}
