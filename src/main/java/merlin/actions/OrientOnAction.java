/*
 * Points the deep-selected orientable objects toward a target point. run collects the objects,
 * shows a modeless dialog with X and Y fields, and starts point picking in the model view; each
 * picked point fills the fields. OK, Cancel and Close all stop picking. Only OK builds the target
 * from the fields in meters with z = 0 and applies it through a separate operation run via UIHook,
 * under the write lock, as one undoable step. The action is enabled while the deep selection
 * contains any IOrientable.
 */
package merlin.actions;

import java.util.Set;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IOrientable;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.MerlinUDF;
import merlin.mv.ModelView;
import merlin.mv.tools.IPointPickListener;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.AbstractDlgListener;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class OrientOnAction extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(new OrientOnAction(),
			Intl.intl("Orient on Point...,-,Orients the selected occupants or occupant targets so they face toward a specific location."),
			0);

	public OrientOnAction() {
		SelectionObserver.add(this, IOrientable.class);
		update(null);
	}

	@Override
	public void run(MerlinApp app, MerlinData md) {
		ModelView mv = app.getModelView();
		// The objects are captured once when run starts, so selection changes while the dialog is
		// open do not change which objects OK orients.
		final Set<IOrientable> agents = md.selection.getDeepSelected(IOrientable.class);

		mv.getRenderComp().requestFocus();

		guiDialog dlg = new guiDialog(app.getMainFrame(), Intl.intl("Choose Target Point"), 9);
		guiPanel panel = dlg.getDialogPane();
		GridBagHelper gb = new GridBagHelper(panel);

		guiPanel pointPnl = new guiPanel();
		GridBagHelper gb2 = new GridBagHelper(pointPnl);
		final MerlinUDF xFld = new MerlinUDF(0);
		final MerlinUDF yFld = new MerlinUDF(0);
		gb2.addRow(Intl.intl("X:"), xFld);
		gb2.addRow(Intl.intl("Y:"), yFld);
		gb2.finalizeRows();

		gb.addRow("<html>" + Intl.intl("Enter a target point or select one <br>by clicking on the navigation mesh.")
				+ "</html>");
		gb.addIdentRow(pointPnl);
		gb.finalizeRows();

		dlg.addDlgListener(new AbstractDlgListener() {
			public void okPressed() {
				mv.stopChoosingPoints();

				UnitDouble x = (UnitDouble) xFld.getValue();
				UnitDouble y = (UnitDouble) yFld.getValue();
				// Both fields are converted to meters, and z is fixed at 0.
				Point3d target = new Point3d(x.getValue(SI.METER), y.getValue(SI.METER), 0.);
				orientAgentsOn(app, md, agents, target);
			}

			public void cancelPressed() {
				mv.stopChoosingPoints();
			}

			public void closePressed() {
				mv.stopChoosingPoints();
			}
		});

		IPointPickListener listener = new IPointPickListener() {
			@Override
			public void pointPicked(IMerlinGeomSrc source, UnitPoint3D p) {
				// A null pick leaves the fields unchanged. Otherwise the picked x and y are
				// written with their units into the fields.
				if (p != null) {
					xFld.setValue(p.xu());
					yFld.setValue(p.yu());
				}
			}

			@Override
			public void stopPicking() {
			}

			@Override
			public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool) {
				// Snaps to any geometry, with no intersection filter.
				return new Pair<SnapMode, IIsectFilter>(SnapMode.ANY, null);
			}

			@Override
			public boolean allowPickFromFloorZ() {
				return true;
			}
		};

		// The dialog is modeless, so the user can click in the model view while it stays open;
		// picking starts once it is shown.
		dlg.doModeless();
		mv.startChoosingPoints(listener);
	}

	/**
	 * Wraps the change in its own AMerlinOp and runs it through UIHook.run with the main frame,
	 * instead of changing data directly in the dialog listener.
	 */
	private static void orientAgentsOn(MerlinApp app, MerlinData md, final Set<? extends IOrientable> objs,
			final Point3d target) {
		AMerlinOp op = new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData md) {
				try (MerlinData.WriteLock lock = md.lockWrite()) {
					Undo.begin(Intl.intl("Orient on Point"));

					// A restore entry covers the objects that are also IRestorable, captured
					// before any target is set.
					Undo.insertUndoEntry_restore(md, theUtil.filter(objs, IRestorable.class));
					for (IOrientable obj : objs) {
						obj.setOrientTarget(target);
					}
					Undo.insertUndoEntry_restoreSelection(md);
					// The old selection is saved for undo, then the oriented objects become the
					// selection.
					md.selection.selectAll(objs);
					Undo.end(md);
				}
			}
		};
		UIHook.run(app.getMainFrame(), "OrientOnAction.run", op, 0);
	}

	@Override
	public void update(Events events) {
		MerlinApp app = MerlinApp.getApp();
		MerlinData data = app.getData();
		MerlinSelectionModel sel = data.selection;
		// Uses the same deep query style as getDeepSelected in run, so the action is enabled when
		// run would find objects.
		setEnabled(!sel.isDeepEmpty(IOrientable.class));
	}
}
