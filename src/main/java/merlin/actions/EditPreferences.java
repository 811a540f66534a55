/*
 * Shows the preferences dialog and commits its settings under the model's write lock when the
 * dialog returns 1. The dialog is created on the first run and reused afterwards. setNextTab lets
 * other code choose the tab for the next opening only.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.PreferencesDlg;

public class EditPreferences extends AMerlinOp {
	private PreferencesDlg d_dlg;
	public static final UIHook UI_HOOK = new UIHook(
			new EditPreferences(),
			Intl.intl("&Preferences...,-,Edit Preferences")
	);
	/**
	 * Static, so it is shared by all instances; run clears it at the end, so one request affects
	 * only the next showing.
	 */
	private static PreferencesDlg.Tabs d_nextTab;

	public static void setNextTab(final PreferencesDlg.Tabs tab) {
		d_nextTab = tab;
	}

	@Override
	public void run(final MerlinApp app, final MerlinData md) {
		// The suppliers query the model view only when the dialog calls them, not at construction.
		if (d_dlg == null)
			d_dlg = new PreferencesDlg(
					app.getMainFrame(),
					() -> app.getModelView().getRenderComp().getOpenGLInfo(),
					() -> app.getModelView().getDefaultPrefs(),
					() -> app.getModelView().getPreferredPrefs(),
					() -> app.getModelView().getCompatibilityPrefs());
		if (d_nextTab != null)
			d_dlg.setTab(d_nextTab);
		d_dlg.init(app);
		// Only a result of 1 commits; any other result leaves the settings unchanged.
		if (d_dlg.doModal() == 1) {
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				d_dlg.commit(app);
			}
		}
		d_nextTab = null;
	}
}
