/*
 * Couples the 3D handle manipulator to the editing model: the constructor builds a ManipMgr whose
 * app hook routes searches, selection queries and reset checks to MerlinData, and registers this
 * object as its listener. Each manipulation then runs begin, updateHandles and end in response to
 * ManipMgr events. While a manipulation runs, the tool property panel shows the handle panel in
 * place of its previous editor. A committed result is applied later as one undoable edit that also
 * re-subtracts rooms and refreshes floor assignment.
 */
package merlin.mv.manip;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.FloorSortActions;
import merlin.actions.SubtractAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.gui.IPropEditor;
import merlin.gui.PropPanel;
import merlin.mv.ModelView;
import merlin.mv.displays.GlobalDisplayMgr;
import merlin.mv.displays.HandleDispMgr;
import merlin.mv.gui.HandleManipPanel;

import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.manip.HandleGroup;
import thunderheadeng.scene3d.manip.IManipListener;
import thunderheadeng.scene3d.manip.ManipEvent;
import thunderheadeng.scene3d.manip.ManipMgr;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;

public class ManipHook implements IManipListener {
	private final ModelView d_mv;
	private final ManipMgr d_manipMgr;
	/**
	 * Editor that was in the tool property panel when the manipulation started; begin saves it and
	 * end puts it back, so it is only meaningful between the two.
	 */
	private IPropEditor d_nullPanel;
	private final HandleManipPanel d_handleManipPanel;

	public ManipHook(MerlinData domain, ModelView mv, GlobalDisplayMgr dispMgr, ModelScene handleScene) {
		d_mv = mv;
		HandleDispMgr handleDispMgr = new HandleDispMgr(domain, handleScene);
		// The app hook lets the generic ManipMgr reach this model: search registration goes to
		// domain.geomLocation, selection comes from domain.selection, and either MODEL_RESET or
		// MODEL_LOADED counts as a reset.
		d_manipMgr = new ManipMgr(
			domain.getEvents(), 
			MerlinApp.getApp().getPrefs(), 
			dispMgr, 
			handleDispMgr,
			new ManipMgr.IAppHook() {
				@Override
				public void addSearch(IDisplayableGeomSrc obj) {
					domain.geomLocation.add(obj);
				}

				@Override
				public void removeSearch(IDisplayableGeomSrc obj) {
					domain.geomLocation.remove(obj);			
				}

				@Override
				public <T> Set<T> getSelected(Class<T> type) {
					return domain.selection.getSelected(type);
				}

				@Override
				public boolean isResetEvent(Events events) {
					IEventRecord<MerlinData> merlinEvts = events.getEvents(MerlinData.class);
					return merlinEvts.containsChange(MerlinData.MODEL_RESET) 
							|| merlinEvts.containsChange(MerlinData.MODEL_LOADED);
				}

				@Override
				public <T> boolean isSelectionEvent(IEventRecord<T> pevts) {
					return pevts.containsChange(MerlinData.SELECTION_CHANGED);
				}

				// The cast assumes the display manager handed back is the HandleDispMgr created
				// above.
				@Override
				public void updateVisibilityIfNeeded(Events events, IDisplayMgr<HandleGroup> handleDispMgr) {
					((HandleDispMgr)handleDispMgr).updateVisIfModified(events);
				}
			});
		d_handleManipPanel = new HandleManipPanel(d_manipMgr, d_mv.getRenderComp());
		// Registered last, after the handle panel exists, because manipChanged may call into it.
		d_manipMgr.addListener(this);
	}

	public ManipMgr getManager() {
		return d_manipMgr;
	}

	@Override
	public void manipChanged(ManipEvent evt) {
		ManipEvent.Type type = evt.getType();
		switch (type) {
		case MANIP_STARTED:
			begin();
			break;
		case HANDLES_MODIFIED:
			updateHandles();
			break;
		case MANIP_ENDED:
			end();
			// end runs before commit, so the tool panel is back to its prior editor before the
			// edit is queued; commit reads the manipulated object from the manager at this point.
			if (evt.isCommitted()) {
				commit(d_manipMgr.getCurrentManipObj(), evt.getNewNode());
			}
			break;
		}
	}

	protected void updateHandles() {
		// HANDLES_MODIFIED can arrive outside a manipulation; the panel is only refreshed while
		// one is active.
		if (d_manipMgr.isManipulating()) {
			d_handleManipPanel.update();
		}
	}

	protected void begin() {
		PropPanel toolPropsPanel = d_mv.getToolPropsPanel();
		// Save the current editor before replacing it so end can restore it.
		d_nullPanel = toolPropsPanel.getEditor();
		d_handleManipPanel.update();
		toolPropsPanel.setEditor(d_handleManipPanel);
	}

	protected void end() {
		PropPanel toolPropsPanel = d_mv.getToolPropsPanel();
		toolPropsPanel.setEditor(d_nullPanel);
	}

	protected void commit(IMutableGeomSrc src, IGeomNode newNode) {
		// The edit is not applied here; it is handed to UIHook as an AMerlinOp with no parent
		// component.
		UIHook.run((Component)null, "ManipListener.commit", new CommitTask(src, newNode), 0);
	}

	private static class CommitTask extends AMerlinOp {
		private final IMutableGeomSrc d_src;
		private final IGeomNode d_newNode;
		public CommitTask(IMutableGeomSrc src, IGeomNode newNode) {
			d_src = src;
			d_newNode = newNode;
		}
		
		@Override
		public void run(MerlinApp app, MerlinData md) {
			// The write lock covers the whole undo block, so the geometry change and its follow-up
			// updates are one edit.
			try (MerlinData.WriteLock lock = md.lockWrite()){
				Undo.begin(Intl.intl("Edit"));
				
				// The undo entry is recorded before setGeom so a restorable source can be returned
				// to its prior geometry; anything else breaks the undo chain instead.
				if (d_src instanceof IRestorable) {
					Undo.insertUndoEntry_restore(md, (IRestorable)d_src);
				} else {
					Undo.insertEntry_breakChain(md);
				}
				
				d_src.setGeom(d_newNode);
				
				List<EgressRoom> toClean = new ArrayList<>();
				// A reshaped room is subtracted against the others; rooms that end up needing
				// cleanup are collected through toClean::add.
				if (d_src instanceof EgressRoom) {
					SubtractAction.subtract(app, md, 0, toClean::add, (EgressRoom)d_src);
				}
				
				if (d_src instanceof IEgressComp) {
					FloorSortActions.updateComponentFloors(md, Arrays.asList(((IEgressComp)d_src)));
				}
				
				// Runs for every source, even when toClean stayed empty.
				EgressRoom.cleanup(md, toClean);
				
				Undo.end(md);
			}
		}
	}
}
