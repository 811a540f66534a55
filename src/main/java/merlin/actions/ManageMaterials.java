/*
 * Opens the modal material database dialog over the active frame for the model's materials. Its
 * 16-pixel icon is loaded once when the class initializes and is shared with the UI hook.
 */
package merlin.actions;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.MaterialDlg;
import merlin.gui.guiUtil;

public class ManageMaterials extends AMerlinOp
{
	public static final Icon materialIcon = guiUtil.loadMerlinIcon("textures.png", 16);
	public static final UIHook UI_HOOK = new UIHook(new ManageMaterials(), Intl.intl("Manage Material Database..."), materialIcon);

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
      MaterialDlg dlg = new MaterialDlg(app.getActiveFrame(), md.materials, null, false);
      dlg.doModal();
	}
}
