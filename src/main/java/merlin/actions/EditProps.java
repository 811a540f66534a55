/*
 * Properties action that dispatches on the kind of the current selection. It is registered for any
 * selection change, and update enables it only when the selection is exclusively one supported
 * kind: a single background image, profiles, vehicle shapes, assisted-evacuation teams, group
 * templates, agents, or animations. run tests these kinds in a fixed order and opens the matching
 * editor. Most editors go through EditObjects.editObject, with the first selected item as the
 * initial one. Background images and agents use their own dialogs and commit under the write lock
 * inside an undo step.
 */
package merlin.actions;

import java.util.Optional;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.NamedMerlinObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.animation.Animation;
import merlin.data.animation.AnimationDB;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.image.BGImage;
import merlin.gui.AnimationsDlg;
import merlin.gui.AssistedEvacTeamsDlg;
import merlin.gui.EditOccGroupDlg;
import merlin.gui.OccGroupTypesDlg;
import merlin.gui.ProfilesDlg;
import merlin.gui.VehicleShapesDlg;

import thunderheadeng.scene3d.IntermediateGraphicsXfer;
import thunderheadeng.scene3d.gui.BGImageDlg;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class EditProps extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(
			new EditProps(),
			Intl.intl("Properties...")
	);

	/**
	 * Private, so UI_HOOK holds the only instance.
	 */
	private EditProps() {
		SelectionObserver.add(this, Object.class);
		update(null);
	}

	@Override
	public void update(final Events events) {
		final MerlinApp app = MerlinApp.getApp();
		final MerlinData md = app.getData();
		final MerlinSelectionModel sel = md.selection;
		// && binds tighter than ||, so the single-item requirement applies only to background
		// images; each other test pairs an item class with its matching container class.
		boolean enabled = sel.isExclusive(BGImage.class) && sel.getSelectionCount() == 1 ||
				sel.isExclusive(OccProfile.class, OccProfileComp.class) ||
				sel.isExclusive(VehicleShape.class, VehicleShapeComp.class) ||
				sel.isExclusive(AssistedEvacTeam.class, AssistedEvacTeamComp.class) ||
				sel.isExclusive(OccGroupTypeObj.class, OccGroupTypeObj.OccGroupTypeComp.class) ||
				sel.isExclusive(EgressAgent.class, EgressAgentComp.class) ||
				sel.isExclusive(Animation.class, AnimationDB.class);
		setEnabled(enabled);
	}

	@Override
	public void run(final MerlinApp app, final MerlinData md) {
		MerlinSelectionModel sel = md.selection;

		// run tests images without the count check. If no kind matches, nothing happens.
		if (sel.isExclusive(BGImage.class))
			editBGImage(app, md);
		else if (sel.isExclusive(OccProfile.class, OccProfileComp.class))
			editProfiles(app, md);
		else if (sel.isExclusive(VehicleShape.class, VehicleShapeComp.class))
			editVehicleShapes(app, md, Optional.empty());
		else if (sel.isExclusive(AssistedEvacTeam.class, AssistedEvacTeamComp.class))
			editAssistedEvacTeams(app, md);
		else if (sel.isExclusive(OccGroupTypeObj.class, OccGroupTypeObj.OccGroupTypeComp.class))
			editOccupantGroupTypes(app, md);
		else if (sel.isExclusive(Animation.class, AnimationDB.class))
			editAnimations(app, md);
		else if (sel.isExclusive(EgressAgent.class, EgressAgentComp.class))
			editSelectedOccs(app, md);
	}

	private static void editProfiles(final MerlinApp app, final MerlinData md) {
		Set<OccProfile> profs = md.selection.getSelected(OccProfile.class);
		// Takes the first item in the set's iteration order. When the selection holds only the
		// container, the set is empty and null means no initial item.
		OccProfile iniSel = !profs.isEmpty() ? profs.iterator().next() : null;
		EditObjects.editObject(app, md, iniSel, OccProfile.PROP_NAME, md.profiles,
				(mgr, obj) -> {
					ProfilesDlg dlg = new ProfilesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
					dlg.init(MerlinApp.getApp().getData(), mgr, obj);
					dlg.doModal();
				},
				OccProfile.class);
	}

	/**
	 * An explicit selectedObj wins over the selection. For example, Optional.of(s) opens on s even
	 * if other shapes are selected, while Optional.empty() with no shape selected gives null.
	 */
	public static void editVehicleShapes(final MerlinApp app, final MerlinData md, final Optional<VehicleShape> selectedObj) {
		Set<VehicleShape> vehicleShapes = md.selection.getSelected(VehicleShape.class);
		VehicleShape iniSel = selectedObj.orElse(!vehicleShapes.isEmpty() ? vehicleShapes.iterator().next() : null);
		EditObjects.editObject(app, md, iniSel, VehicleShape.PROP_NAME, md.vehicleShapes,
				(mgr, obj) -> {
					// The constructor uses the app and md passed in, not MerlinApp.getApp().
					VehicleShapesDlg dlg = new VehicleShapesDlg(app.getMainFrame(), md, app.getUnitSystem());
					dlg.init(MerlinApp.getApp().getData(), mgr, obj);
					dlg.doModal();
				},
				VehicleShape.class);
	}

	private static void editAssistedEvacTeams(final MerlinApp app, final MerlinData md) {
		Set<AssistedEvacTeam> assistedEvacTeams = md.selection.getSelected(AssistedEvacTeam.class);
		AssistedEvacTeam iniSel = !assistedEvacTeams.isEmpty() ? assistedEvacTeams.iterator().next() : null;
		EditObjects.editObject(app, md, iniSel, AssistedEvacTeam.PROP_NAME, md.assistedEvacTeams,
				(mgr, obj) -> {
					AssistedEvacTeamsDlg dlg = new AssistedEvacTeamsDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
					dlg.init(MerlinApp.getApp().getData(), mgr, obj);
					dlg.doModal();
				},
				AssistedEvacTeam.class);
	}

	private void editOccupantGroupTypes(final MerlinApp app, final MerlinData md) {
		Set<OccGroupTypeObj> occGroups = md.selection.getSelected(OccGroupTypeObj.class);
		OccGroupTypeObj iniSel = !occGroups.isEmpty() ? occGroups.iterator().next() : null;
		EditObjects.editObject(app, md, iniSel, OccGroupTypeObj.PROP_NAME, md.occGroupTypes,
				(mgr, obj) -> {
					OccGroupTypesDlg dlg = new OccGroupTypesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
					dlg.init(MerlinApp.getApp().getData(), mgr, obj);
					dlg.doModal();
				},
				OccGroupTypeObj.class);
	}

	private static void editBGImage(final MerlinApp app, final MerlinData md) {
		Set<BGImage> images = md.selection.getSelected(BGImage.class);
		if (images.isEmpty())
			return;
		BGImage i = images.iterator().next();
		// Released in finally, so cleanup happens whether the dialog returns null, returns a
		// result, or throws.
		IntermediateGraphicsXfer<String> igx = new IntermediateGraphicsXfer<>();
		try {
			// A null result returns before any lock or undo step, leaving the image untouched.
			BGImageDlg.ImageInfo result = md.ui(() -> AddBGImage.editBGImage(app.getActiveFrame(), i, igx));
			if (result == null)
				return;
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				Undo.begin(Intl.intl("Edit Image"));
				// The restore entry is recorded before applyBGInfo changes the image, so undo
				// returns it to its prior state.
				Undo.insertUndoEntry_restore(md, i);
				AddBGImage.applyBGInfo(i, result);
				Undo.end(md);
			}
		} finally {
			igx.release();
		}
	}

	private static void editAnimations(final MerlinApp app, final MerlinData md) {
		Set<Animation> profs = md.selection.getSelected(Animation.class);
		Animation iniSel = !profs.isEmpty() ? profs.iterator().next() : null;
		EditObjects.editObject(app, md, iniSel, NamedMerlinObj.NAME, md.animations,
					(mgr, obj) -> {
						AnimationsDlg dlg = new AnimationsDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
						dlg.init(MerlinApp.getApp().getData(), mgr, obj);
						dlg.doModal();
					},
					Animation.class);
	}

	private static void editSelectedOccs(final MerlinApp app, final MerlinData md) {
		Set<EgressAgent> agents = md.selection.getSelected(EgressAgent.class);
		Set<EgressAgentComp> groups = md.selection.getSelected(EgressAgentComp.class);
		// Agents inside selected agent groups are added to the directly selected ones; set
		// semantics keep an agent reached both ways from appearing twice.
		for (EgressAgentComp group : groups)
			agents.addAll(group.flatten(EgressAgent.class));

		EditOccGroupDlg dlg = new EditOccGroupDlg(app.getActiveFrame(), MerlinApp.getApp().getData());
		dlg.loadAgents(agents);
		// Only a result of 1 saves, and save runs inside one undo step while holding the write
		// lock.
		if (dlg.doModal() == 1)
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				Undo.begin(Intl.intl("Edit Distribution"));
				dlg.save();
				Undo.end(md);
			}
	}
}
