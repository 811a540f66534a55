/*
 * Adds a new named view whose state is copied from the model view's perspective camera, as one
 * undoable step. The camera state is captured through md.ui before the write lock is taken. The
 * locked section then creates the data camera, inserts it into a selected CameraList (context
 * instance) or into md.cameras, and selects it. Only the context instance observes the selection,
 * enabling itself when md.selection.isExclusive(CameraList.class) holds.
 */
package merlin.actions;

import java.util.Set;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.camera.CameraList;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class NewViewFromCamera extends AMerlinOp implements IEventObserver {
	public static final UIHook MENU_HOOK = new UIHook(new NewViewFromCamera(true),
			Intl.intl("New View,-,Add a view initialized to the current perspective view."),
			EntryPointFactory.cameraIcon);
	public static final UIHook CONTEXT_HOOK = new UIHook(new NewViewFromCamera(false),
			Intl.intl("New View,-,Add a view initialized to the current perspective view."),
			EntryPointFactory.cameraIcon);

	/**
	 * True for the main-menu instance, which skips selection observation and always adds to
	 * md.cameras.
	 */
	private final boolean d_mainMenu;

	public NewViewFromCamera(boolean mainMenu) {
		d_mainMenu = mainMenu;
		if (!d_mainMenu) {
			SelectionObserver.add(this, CameraList.class);
			update(null);
		}
	}

	@Override
	public void update(Events events) {
		MerlinData md = MerlinApp.getApp().getData();
		setEnabled(md.selection.isExclusive(CameraList.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData md) {
		// The camera state is captured into a CameraRecord here, before the write lock, and later
		// applied to the new camera.
		CameraRecord state = md.ui(() -> {
			ModelView mv = app.getModelView();
			// predefined camera 3 is the perspective view
			Camera mvcam = mv.getPredefCamera(3);
			return mvcam.capture();
		});

		try (MerlinData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Add View"));
			CameraList group = null;
			if (!d_mainMenu) {
				// If several lists are selected, the first one the set's iterator yields receives
				// the view.
				Set<CameraList> selCamGroups = md.selection.getSelected(CameraList.class);
				if (!selCamGroups.isEmpty()) {
					group = selCamGroups.iterator().next();
				}
			}
			if (group == null) {
				group = md.cameras;
			}
			// This name is fully qualified because the imported Camera is the scene camera, not
			// the model's data camera.
			merlin.data.camera.Camera newCamera = new merlin.data.camera.Camera(md.cameraNameGen.getCurrentName());
			md.cameraNameGen.nextName();
			newCamera.setCameraState(state);
			// The delete entry is recorded before the insert, so undo removes the camera from the
			// same list.
			Undo.insertUndoEntry_delete(md, group, newCamera);
			group.add(newCamera);
			Undo.insertUndoEntry_restoreSelection(md);
			md.selection.set(newCamera);
			Undo.end(md);
		}
	}

}
