/*
 * Opens the modal license activation dialog over the app's active frame, bound to the license
 * manager instance returned by getInstance.
 */
package merlin.actions;

import common.PathfinderLM;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.ActivationDlg;

public class License extends AMerlinOp
{
   public static final UIHook UI_HOOK = new UIHook(
      new License(), Intl.intl("&License...,-,Pathfinder License,Edit license settings"), 0);

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
      ActivationDlg dlg = new ActivationDlg(app.getActiveFrame(), PathfinderLM.getInstance());
      if (dlg.doModal() == 1)
      {
      }
	}
}
